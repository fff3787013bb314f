/*
 * Creates and reuses one instance each of three dialogs for a MainActivity. Each show method calls
 * its init method, which builds the dialog only when the field is still null, and then pushes the
 * current paper into it. Constructor arguments such as listeners are taken only when a dialog is
 * first built, so later calls cannot change them. Dismiss methods close existing dialogs but keep
 * the instances, so the next show reuses the same dialog.
 */
package com.elvenia.revise.dialog;

import android.app.Dialog;

import com.elvenia.revise.activity.MainActivity;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.callback.IndexCallback;
import com.elvenia.revise.model.PaperData;

import kotlin.jvm.internal.Intrinsics;

public final class DialogManager {
  /**
   * Holds a ReviewNavigatorDialog, while reviewDialog holds a PaperNavigatorDialog; each field
   * stays null until its init method first runs.
   */
  private ReviewNavigatorDialog navigatorDialog;
  private ResultsDialog resultsDialog;
  private PaperNavigatorDialog reviewDialog;
  private MainActivity activity;

  /**
   * Closes the review and results dialogs if they exist; the navigator dialog is left as it is.
   */
  public final void dismissDialogs() {
    Dialog dialog = this.reviewDialog;
    if (dialog != null) {
      dialog.dismiss();
    }

    dialog = this.resultsDialog;
    if (dialog != null) {
      dialog.dismiss();
    }

  }

  public final void dismissReviewDialog() {
    Dialog dialog = this.reviewDialog;
    if (dialog != null) {
      dialog.dismiss();
    }

  }

  /**
   * Only the navigator dialog is closed; the review and results dialogs stay as they are.
   */
  public final void dismissNavigatorDialog() {
    Dialog dialog = this.navigatorDialog;
    if (dialog != null) {
      dialog.dismiss();
    }

  }

  /**
   * Builds the dialog only on the first call; later calls return without touching the existing
   * instance, even with a different paper or listeners, so the first call's listeners stay in
   * effect.
   */
  public final void initReviewDialog(PaperData paper, int scrollTo, DoneCallback submitListener, DoneCallback quitListener, IndexCallback navigationListener) {
    Intrinsics.checkParameterIsNotNull(paper, "paper");
    if (this.reviewDialog == null) {
      this.reviewDialog = new PaperNavigatorDialog(this.activity, paper, scrollTo, submitListener, quitListener, navigationListener);
    }

  }

  public final void initResultsDialog() {
    if (this.resultsDialog == null) {
      this.resultsDialog = new ResultsDialog(this.activity);
    }

  }

  /**
   * Same once-only creation as initReviewDialog, so listeners passed after the first call are
   * ignored.
   */
  public final void initNavigatorDialog(PaperData paper, DoneCallback submitListener, DoneCallback quitListener, IndexCallback navigationListener) {
    Intrinsics.checkParameterIsNotNull(paper, "paper");
    if (this.navigatorDialog == null) {
      this.navigatorDialog = new ReviewNavigatorDialog(this.activity, paper, submitListener, quitListener, navigationListener);
    }

  }

  /**
   * The paper and scroll position reach the dialog on every call through updatePaper, which is how
   * a reused dialog picks up new data; the listeners do not.
   */
  public final void showReviewDialog(PaperData paper, int scrollTo, DoneCallback submitListener, DoneCallback quitListener, IndexCallback navigationListener) {
    Intrinsics.checkParameterIsNotNull(paper, "paper");
    this.initReviewDialog(paper, scrollTo, submitListener, quitListener, navigationListener);
    PaperNavigatorDialog dialog = this.reviewDialog;
    if (dialog != null) {
      dialog.updatePaper(paper, scrollTo);
    }

  }

  /**
   * populateAndShow stores the action, refills every label and shows the dialog, so one instance
   * serves every result.
   */
  public final void showResultsDialog(int score, int max, PaperData paper, DoneCallback action) {
    Intrinsics.checkParameterIsNotNull(paper, "paper");
    Intrinsics.checkParameterIsNotNull(action, "action");
    this.initResultsDialog();
    ResultsDialog dialog = this.resultsDialog;
    if (dialog != null) {
      dialog.populateAndShow(score, max, paper, action);
    }

  }

  /**
   * ReviewNavigatorDialog.updatePaper refreshes the grid and texts and then calls show, so this
   * call both updates and displays the dialog.
   */
  public final void showNavigatorDialog(PaperData paper, DoneCallback submitCallback, DoneCallback quitCallback, IndexCallback navigationCallback) {
    Intrinsics.checkParameterIsNotNull(paper, "paper");
    this.initNavigatorDialog(paper, submitCallback, quitCallback, navigationCallback);
    ReviewNavigatorDialog dialog = this.navigatorDialog;
    if (dialog != null) {
      dialog.updatePaper(paper);
    }

  }

  /**
   * Every dialog is built with this activity as its context, so all three are tied to it.
   */
  public DialogManager(MainActivity context) {
    Intrinsics.checkParameterIsNotNull(context, "context");
    this.activity = context;
  }
}
