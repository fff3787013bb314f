/*
 * Shows a full-screen grid of a paper's questions so the user can jump to one. The constructor
 * stores the paper, listeners and activity, sets up the window and layout, then runs bindViews.
 * bindViews wires the quit button, builds a five-column grid whose adapter reads the stored
 * question list, and applies fonts. Tapping a cell passes its index to the navigation listener and
 * closes the dialog, while quit runs the stored action. updatePaper swaps in a new paper,
 * refreshes the grid, rebuilds the sub-header and score text, and shows the dialog.
 */
package com.elvenia.revise.dialog;

import android.app.Dialog;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvenia.revise.R;
import com.elvenia.revise.activity.MainActivity;
import com.elvenia.revise.adapter.PaperNavigationAdapter;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.callback.IndexCallback;
import com.elvenia.revise.model.PaperData;
import com.elvenia.revise.model.Question;
import com.elvenia.revise.model.Subject;
import com.elvenia.revise.model.Topic;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;

public final class ReviewNavigatorDialog extends Dialog {
  /**
   * Both listeners may be null: the getters return them as they are, and the click handlers throw
   * NullPointerException when one is null.
   */
  private IndexCallback navigationListener;
  private DoneCallback action;
  private PaperData paper;
  /**
   * The list the adapter is built with in bindViews, so it must be assigned before bindViews runs;
   * updatePaper replaces it.
   */
  private ArrayList<Question> navItems;
  public TextView headerLabel;
  public TextView subHeaderLabel;
  public TextView scoreLabel;
  public RecyclerView navGrid;
  private PaperNavigationAdapter adapter;
  public Button quitButton;
  private MainActivity activity;

  private final void bindViews() {
    View view = this.getWindow().findViewById(R.id.btnQuit);
    Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById<Button>(R.id.btnQuit)");
    Button button = (Button)view;
    this.quitButton = button;
    if (button == null) {
      Intrinsics.throwUninitializedPropertyAccessException("btnQuit");
    }

    // Quit runs the action but does not dismiss the dialog here.
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        DoneCallback callback = ReviewNavigatorDialog.this.getAction();
        if (callback == null) {
          Intrinsics.throwNpe();
        }

        callback.onDone();
      }
    });
    view = this.getWindow().findViewById(R.id.lblHeader);
    Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblHeader)");
    this.headerLabel = (TextView)view;
    view = this.getWindow().findViewById(R.id.lblSubHeader);
    Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblSubHeader)");
    this.subHeaderLabel = (TextView)view;
    view = this.getWindow().findViewById(R.id.lblScore);
    Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.lblScore)");
    this.scoreLabel = (TextView)view;
    view = this.getWindow().findViewById(R.id.gridNav);
    Intrinsics.checkExpressionValueIsNotNull(view, "window.findViewById(R.id.gridNav)");
    RecyclerView grid = (RecyclerView)view;
    this.navGrid = grid;
    if (grid == null) {
      Intrinsics.throwUninitializedPropertyAccessException("gridNav");
    }

    // Five columns, so 12 questions fill two full rows and two cells of a third.
    grid.setLayoutManager(new GridLayoutManager(this.activity, 5));
    // A tap forwards the index the adapter reports to the navigation listener and then closes the
    // dialog; it returns null because onIndex is typed to return Void.
    PaperNavigationAdapter navAdapter = this.adapter = new PaperNavigationAdapter(this.activity, this.navItems, new IndexCallback() {
      @Override
      public Void onIndex(int index) {
        IndexCallback listener = ReviewNavigatorDialog.this.getNavigationListener();
        if (listener == null) {
          Intrinsics.throwNpe();
        }

        listener.onIndex(index);
        ReviewNavigatorDialog.this.dismiss();
        return null;
      }
    });
    grid = this.navGrid;
    if (grid == null) {
      Intrinsics.throwUninitializedPropertyAccessException("gridNav");
    }

    grid.setAdapter(navAdapter);
    this.applyTypefaces();
  }

  private final void applyTypefaces() {
    // Fonts come from the activity's assets: bold for the quit button and header, semi-bold for
    // the sub-header and regular for the score line.
    Typeface tfb = Typeface.createFromAsset(this.activity.getAssets(), "Montserrat-Bold.otf");
    Button button = this.quitButton;
    if (button == null) {
      Intrinsics.throwUninitializedPropertyAccessException("btnQuit");
    }

    button.setTypeface(tfb);
    TextView label = this.headerLabel;
    if (label == null) {
      Intrinsics.throwUninitializedPropertyAccessException("lblHeader");
    }

    label.setTypeface(tfb);
    Typeface tfsb = Typeface.createFromAsset(this.activity.getAssets(), "Montserrat-SemiBold.otf");
    label = this.subHeaderLabel;
    if (label == null) {
      Intrinsics.throwUninitializedPropertyAccessException("lblSubHeader");
    }

    label.setTypeface(tfsb);
    Typeface tf = Typeface.createFromAsset(this.activity.getAssets(), "Montserrat-Regular.otf");
    label = this.scoreLabel;
    if (label == null) {
      Intrinsics.throwUninitializedPropertyAccessException("lblScore");
    }

    label.setTypeface(tf);
  }

  /**
   * The grid, header and score text all show the paper passed in.
   */
  public final void updatePaper(PaperData paper) {
    Intrinsics.checkParameterIsNotNull(paper, "paper");
    this.paper = paper;
    // The new question list replaces navItems and goes to the adapter, and notifyDataSetChanged
    // redraws every cell because no finer change events are sent.
    ArrayList<Question> questions = this.navItems = paper.getQuestions();
    PaperNavigationAdapter navAdapter = this.adapter;
    if (navAdapter == null) {
      Intrinsics.throwNpe();
    }

    navAdapter.setItems(questions);
    RecyclerView.Adapter recyclerAdapter = this.adapter;
    if (recyclerAdapter == null) {
      Intrinsics.throwNpe();
    }

    recyclerAdapter.notifyDataSetChanged();
    PaperData current = this.paper;
    if (current == null) {
      Intrinsics.throwNpe();
    }

    String paperType = "";
    // Grades 0 to 10 map to the same index of MainActivity's grade array; any other grade leaves
    // paperType empty.
    switch(current.getGrade()) {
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

    current = this.paper;
    if (current == null) {
      Intrinsics.throwNpe();
    }

    StringBuilder builder;
    String suffix;
    // The "timeAttack" type wins over a "topic" mode. Each branch throws NullPointerException for
    // a null subject, and the topic branch also for a null topic.
    if (Intrinsics.areEqual(current.getType(), "timeAttack")) {
      builder = new StringBuilder();
      builder.append(paperType);
      builder.append(" ");
      current = this.paper;
      if (current == null) {
        Intrinsics.throwNpe();
      }

      Subject subject = current.getSubject();
      if (subject == null) {
        Intrinsics.throwNpe();
      }

      builder.append(subject.getLabel());
      builder.append(" - ");
      suffix = this.activity.getString(R.string.timeattack);
    } else {
      current = this.paper;
      if (current == null) {
        Intrinsics.throwNpe();
      }

      if (Intrinsics.areEqual(current.getMode(), "topic")) {
        builder = new StringBuilder();
        builder.append(paperType);
        builder.append(" ");
        current = this.paper;
        if (current == null) {
          Intrinsics.throwNpe();
        }

        Subject subject = current.getSubject();
        if (subject == null) {
          Intrinsics.throwNpe();
        }

        builder.append(subject.getLabel());
        builder.append(" - ");
        current = this.paper;
        if (current == null) {
          Intrinsics.throwNpe();
        }

        Topic topic = current.getTopic();
        if (topic == null) {
          Intrinsics.throwNpe();
        }

        suffix = topic.getLabel();
      } else {
        builder = new StringBuilder();
        builder.append(paperType);
        builder.append(" ");
        current = this.paper;
        if (current == null) {
          Intrinsics.throwNpe();
        }

        Subject subject = current.getSubject();
        if (subject == null) {
          Intrinsics.throwNpe();
        }

        builder.append(subject.getLabel());
        builder.append(" - ");
        suffix = this.activity.getString(R.string.assessment);
      }
    }

    String subHeader = builder.append(suffix).toString();
    TextView label = this.subHeaderLabel;
    if (label == null) {
      Intrinsics.throwUninitializedPropertyAccessException("lblSubHeader");
    }

    label.setText(subHeader);
    // Counts come from the paper's correctly-answered and question lists, so 3 of 4 reads "3 out
    // of 4 Correct".
    String correctCount = String.valueOf(this.paper.getCorrectlyAnswered().size());
    String questionCount = String.valueOf(this.paper.getQuestions().size());
    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    SpannableString scoreText = new SpannableString(correctCount + " out of " + questionCount + " Correct");
    // The whole score text is bold.
    scoreText.setSpan(boldSpan, 0, scoreText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    label = this.scoreLabel;
    if (label == null) {
      Intrinsics.throwUninitializedPropertyAccessException("lblScore");
    }

    label.setText(scoreText);
    // Ends by showing the dialog, so each update also displays it.
    this.show();
  }

  /**
   * May return null when the constructor was given null.
   */
  public final IndexCallback getNavigationListener() {
    return this.navigationListener;
  }

  public final DoneCallback getAction() {
    return this.action;
  }

  public ReviewNavigatorDialog(MainActivity context, PaperData paper, DoneCallback backClick, DoneCallback action, IndexCallback navigationListener) {
    super(context, R.style.AppTheme);
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(paper, "paper");
    // Result is discarded.
    DateTimeFormat.forPattern("dd-MM-yyyy HH:mm");
    // Fields are assigned before bindViews, because the adapter reads navItems and activity and
    // the fonts load from activity's assets.
    this.navigationListener = navigationListener;
    this.action = action;
    this.paper = paper;
    this.navItems = paper.getQuestions();
    this.activity = context;
    // FEATURE_NO_TITLE must come before setContentView.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.popup_review_navigator);
    this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    this.getWindow().setBackgroundDrawableResource(R.color.translucentblack);
    // Outside touches are ignored, but back still cancels the dialog without running any listener.
    this.setCanceledOnTouchOutside(false);
    this.setCancelable(true);
    // Slides in with SlideStyle, unlike the results dialog's DialogStyle.
    this.getWindow().setWindowAnimations(R.style.SlideStyle);
    this.bindViews();
  }
}
