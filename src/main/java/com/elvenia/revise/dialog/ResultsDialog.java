/*
 * Shows a full-screen score summary for a finished paper. The constructor sets up the window and
 * layout and then calls bindViews, which looks up the views, wires the two buttons and applies
 * fonts. populateAndShow fills a sub-header from the paper's grade, subject and mode, plus a count
 * line, a truncated percentage and a progress bar coloured by that percentage, and then shows the
 * dialog. The review button runs the stored action and closes the dialog, while quit only closes
 * it.
 */
package com.elvenia.revise.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elvenia.revise.R;
import com.elvenia.revise.activity.MainActivity;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.model.PaperData;
import com.elvenia.revise.model.Subject;
import com.elvenia.revise.model.Topic;

import kotlin.jvm.internal.Intrinsics;

public final class ResultsDialog extends Dialog {
  /**
   * View fields start null and are set by bindViews during construction; each later read checks
   * for null and throws UninitializedPropertyAccessException if binding never happened.
   */
  public TextView headerLabel;
  public TextView subHeaderLabel;
  public ProgressBar progressBar;
  public TextView percentCorrectValueLabel;
  public TextView percentCorrectLabel;
  public TextView scoreTextLabel;
  public Button reviewButton;
  public Button quitButton;
  /**
   * Run by the review button; getAction throws while this is still null, so populateAndShow must
   * run before that button is pressed.
   */
  public DoneCallback action;

  private final void bindViews() {
    // Window lookups find views only after setContentView has run, and each check throws if the
    // layout lacks the id.
    View view = this.getWindow().findViewById(R.id.lblHeader);
    Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblHeader)");
    this.headerLabel = (TextView)view;
    view = this.getWindow().findViewById(R.id.lblSubHeader);
    Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblSubHeader)");
    this.subHeaderLabel = (TextView)view;
    view = this.getWindow().findViewById(R.id.progressSubscription);
    Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.progressSubscription)");
    this.progressBar = (ProgressBar)view;
    view = this.getWindow().findViewById(R.id.lblPercentCorrectValue);
    Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblPercentCorrectValue)");
    this.percentCorrectValueLabel = (TextView)view;
    view = this.getWindow().findViewById(R.id.lblPercentCorrect);
    Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblPercentCorrect)");
    this.percentCorrectLabel = (TextView)view;
    view = this.getWindow().findViewById(R.id.lblScoreText);
    Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblScoreText)");
    this.scoreTextLabel = (TextView)view;
    view = this.getWindow().findViewById(R.id.btnReview);
    Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById<Button>(R.id.btnReview)");
    Button button = (Button)view;
    this.reviewButton = button;
    if (button == null) {
      Intrinsics.throwUninitializedPropertyAccessException("btnReview");
    }

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        // Runs the stored action first and closes the dialog afterwards; getAction throws rather
        // than returning null if no action has been set.
        DoneCallback callback = ResultsDialog.this.getAction();
        if (callback != null) {
          callback.onDone();
        }

        ResultsDialog.this.dismiss();
      }
    });
    view = this.getWindow().findViewById(R.id.btnQuit);
    Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById<Button>(R.id.btnQuit)");
    button = (Button)view;
    this.quitButton = button;
    if (button == null) {
      Intrinsics.throwUninitializedPropertyAccessException("btnQuit");
    }

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        // Quit closes the dialog without running any callback.
        ResultsDialog.this.dismiss();
      }
    });
    // Fonts are applied last because applyTypefaces reads the label and button fields assigned
    // just above.
    this.applyTypefaces();
  }

  private final void applyTypefaces() {
    Context context = this.getContext();
    Intrinsics.checkExpressionValueIsNotNull(context, "context");
    // createFromAsset throws if the font file is missing from assets. The bold face goes to the
    // header and both buttons, and all three fonts are loaded again each time this runs.
    Typeface tfb = Typeface.createFromAsset(context.getAssets(), "Montserrat-Bold.otf");
    TextView label = this.headerLabel;
    if (label == null) {
      Intrinsics.throwUninitializedPropertyAccessException("lblHeader");
    }

    label.setTypeface(tfb);
    Button button = this.reviewButton;
    if (button == null) {
      Intrinsics.throwUninitializedPropertyAccessException("btnReview");
    }

    button.setTypeface(tfb);
    button = this.quitButton;
    if (button == null) {
      Intrinsics.throwUninitializedPropertyAccessException("btnQuit");
    }

    button.setTypeface(tfb);
    context = this.getContext();
    Intrinsics.checkExpressionValueIsNotNull(context, "context");
    // The semi-bold face goes to the sub-header and both percentage labels; the regular face below
    // is for the score line only.
    Typeface tfsb = Typeface.createFromAsset(context.getAssets(), "Montserrat-SemiBold.otf");
    label = this.subHeaderLabel;
    if (label == null) {
      Intrinsics.throwUninitializedPropertyAccessException("lblSubHeader");
    }

    label.setTypeface(tfsb);
    label = this.percentCorrectLabel;
    if (label == null) {
      Intrinsics.throwUninitializedPropertyAccessException("lblPercentCorrect");
    }

    label.setTypeface(tfsb);
    label = this.percentCorrectValueLabel;
    if (label == null) {
      Intrinsics.throwUninitializedPropertyAccessException("lblPercentCorrectValue");
    }

    label.setTypeface(tfsb);
    context = this.getContext();
    Intrinsics.checkExpressionValueIsNotNull(context, "context");
    Typeface tf = Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.otf");
    label = this.scoreTextLabel;
    if (label == null) {
      Intrinsics.throwUninitializedPropertyAccessException("lblScoreText");
    }

    label.setTypeface(tf);
  }

  public final void populateAndShow(int score, int max, PaperData paperData, DoneCallback action) {
    Intrinsics.checkParameterIsNotNull(paperData, "paperData");
    Intrinsics.checkParameterIsNotNull(action, "action");
    this.action = action;
    double dScore = score;
    double dMax = max;
    // Double division, so score 7 and max 10 give 70.0. With max 0 it does not throw: it yields
    // Infinity, or NaN when score is also 0.
    double pCorrect = dScore / dMax * 100.0D;
    String paperType = "";
    // Grades 0 to 10 pick the same index of MainActivity's grade array; any other grade leaves
    // paperType empty, so the sub-header then starts with a space.
    switch(paperData.getGrade()) {
    case 0:
      paperType = MainActivity.Companion.getGrades()[0];
      break;
    case 1:
      paperType = MainActivity.Companion.getGrades()[1];
      break;
    case 2:
      paperType = MainActivity.Companion.getGrades()[2];
      break;
    case 3:
      paperType = MainActivity.Companion.getGrades()[3];
      break;
    case 4:
      paperType = MainActivity.Companion.getGrades()[4];
      break;
    case 5:
      paperType = MainActivity.Companion.getGrades()[5];
      break;
    case 6:
      paperType = MainActivity.Companion.getGrades()[6];
      break;
    case 7:
      paperType = MainActivity.Companion.getGrades()[7];
      break;
    case 8:
      paperType = MainActivity.Companion.getGrades()[8];
      break;
    case 9:
      paperType = MainActivity.Companion.getGrades()[9];
      break;
    case 10:
      paperType = MainActivity.Companion.getGrades()[10];
      break;
    default:
      break;
    }

    StringBuilder builder;
    String suffix;
    // Type "timeAttack" is tested before mode, so a time-attack paper gets the time-attack suffix
    // even when its mode is "topic". Each branch throws NullPointerException for a null subject,
    // and the topic branch also for a null topic.
    if (Intrinsics.areEqual(paperData.getType(), "timeAttack")) {
      builder = new StringBuilder();
      builder.append(paperType);
      builder.append(" ");
      Subject subject = paperData.getSubject();
      if (subject == null) {
        Intrinsics.throwNpe();
      }

      builder.append(subject.getLabel());
      builder.append(" - ");
      suffix = this.getContext().getString(R.string.timeattack);
    } else if (Intrinsics.areEqual(paperData.getMode(), "topic")) {
      builder = new StringBuilder();
      builder.append(paperType);
      builder.append(" ");
      Subject subject = paperData.getSubject();
      if (subject == null) {
        Intrinsics.throwNpe();
      }

      builder.append(subject.getLabel());
      builder.append(" - ");
      Topic topic = paperData.getTopic();
      if (topic == null) {
        Intrinsics.throwNpe();
      }

      suffix = topic.getLabel();
    } else {
      builder = new StringBuilder();
      builder.append(paperType);
      builder.append(" ");
      Subject subject = paperData.getSubject();
      if (subject == null) {
        Intrinsics.throwNpe();
      }

      builder.append(subject.getLabel());
      builder.append(" - ");
      suffix = this.getContext().getString(R.string.assessment);
    }

    // Gives grade text, a space, the subject label, " - " and the suffix.
    String subHeader = builder.append(suffix).toString();
    TextView label = this.subHeaderLabel;
    if (label == null) {
      Intrinsics.throwUninitializedPropertyAccessException("lblSubHeader");
    }

    label.setText(subHeader);
    // The count line uses the sizes of the paper's correctly-answered and question lists rather
    // than the score and max arguments, so 3 of 4 lists read "3 out of 4 Correct" whatever numbers
    // were passed.
    String correctCount = String.valueOf(paperData.getCorrectlyAnswered().size());
    String questionCount = String.valueOf(paperData.getQuestions().size());
    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    SpannableString scoreText = new SpannableString(correctCount + " out of " + questionCount + " Correct");
    // The bold span covers the whole text.
    scoreText.setSpan(boldSpan, 0, scoreText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    label = this.scoreTextLabel;
    if (label == null) {
      Intrinsics.throwUninitializedPropertyAccessException("lblScoreText");
    }

    label.setText(scoreText);
    label = this.percentCorrectValueLabel;
    if (label == null) {
      Intrinsics.throwUninitializedPropertyAccessException("lblPercentCorrectValue");
    }

    // The int cast truncates: 2 of 3 gives 66.66… and shows "66%". NaN becomes 0% and Infinity
    // becomes Integer.MAX_VALUE.
    label.setText(String.valueOf((int)pCorrect) + "%");
    ProgressBar bar = this.progressBar;
    if (bar == null) {
      Intrinsics.throwUninitializedPropertyAccessException("progressSubscription");
    }

    // Max is set before progress because ProgressBar clamps progress to the current max; the bar
    // uses the raw score and max, not the percentage.
    bar.setMax(max);
    bar = this.progressBar;
    if (bar == null) {
      Intrinsics.throwUninitializedPropertyAccessException("progressSubscription");
    }

    bar.setProgress(score);
    Context drawableContext;
    int drawableId;
    // Below 50 is red, 50 up to just under 75 is yellow, and 75 or more is green, so exactly 50 is
    // yellow and exactly 75 green. NaN fails both tests and falls to green.
    if (pCorrect < 50) {
      bar = this.progressBar;
      if (bar == null) {
        Intrinsics.throwUninitializedPropertyAccessException("progressSubscription");
      }

      drawableContext = this.getContext();
      if (drawableContext == null) {
        Intrinsics.throwNpe();
      }

      drawableId = R.drawable.progress_indicator_red;
    } else {
      bar = this.progressBar;
      if (pCorrect < 75) {
        if (bar == null) {
          Intrinsics.throwUninitializedPropertyAccessException("progressSubscription");
        }

        drawableContext = this.getContext();
        if (drawableContext == null) {
          Intrinsics.throwNpe();
        }

        drawableId = R.drawable.progress_indicator_yellow;
      } else {
        if (bar == null) {
          Intrinsics.throwUninitializedPropertyAccessException("progressSubscription");
        }

        drawableContext = this.getContext();
        if (drawableContext == null) {
          Intrinsics.throwNpe();
        }

        drawableId = R.drawable.progress_indicator_green;
      }
    }

    // The drawable is replaced on every call, so a reused dialog recolours its bar for the new
    // score.
    bar.setProgressDrawable(ContextCompat.getDrawable(drawableContext, drawableId));
    this.action = action;
    this.show();
  }

  /**
   * Throws instead of returning null while no action has been set.
   */
  public final DoneCallback getAction() {
    DoneCallback callback = this.action;
    if (callback == null) {
      Intrinsics.throwUninitializedPropertyAccessException("action");
    }

    return callback;
  }

  public ResultsDialog(Context context) {
    // Window setup and setContentView must come before bindViews, because the views only exist
    // once the layout is set.
    super(context, R.style.AppTheme);
    Intrinsics.checkParameterIsNotNull(context, "context");
    // FEATURE_NO_TITLE must be requested before setContentView.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.popup_results);
    // MATCH_PARENT both ways makes the window fill the screen.
    this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    this.getWindow().setBackgroundDrawableResource(R.color.translucentblack);
    // Touches outside are ignored, but back still cancels, which closes the dialog without running
    // the action.
    this.setCanceledOnTouchOutside(false);
    this.setCancelable(true);
    // Uses DialogStyle animations, whereas the navigator dialog slides with SlideStyle.
    this.getWindow().setWindowAnimations(R.style.DialogStyle);
    this.bindViews();
  }
}
