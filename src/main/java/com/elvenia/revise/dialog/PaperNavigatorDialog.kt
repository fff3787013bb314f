package com.elvenia.revise.dialog

import android.app.Dialog
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.adapter.NavigationAdapter
import com.elvenia.revise.callback.DoneCallback
import com.elvenia.revise.callback.IndexCallback
import com.elvenia.revise.model.PaperData
import com.elvenia.revise.model.Question
import org.joda.time.format.DateTimeFormat

/***
 * A dialog that allows the user to navigate questions in a paper.
 */
class PaperNavigatorDialog(private val activity: MainActivity, private var paper: PaperData,
                           private var answeredCount: Int, val submitListener: DoneCallback?,
                           val quitListener: DoneCallback?,
                           val questionListener: IndexCallback?)
    : Dialog(activity, R.style.AppTheme) {
    lateinit var btnClose: ImageButton // The close button
    lateinit var lblProgress: TextView // The progress label
    lateinit var lblProgressValue: TextView // The progress label for the percentage
    lateinit var progressBar: ProgressBar // The progress bar for the percentage of questions answered
    lateinit var gridNav: RecyclerView // The recycler view used to display the questions
    lateinit var btnSubmit: Button // The button to submit the paper
    lateinit var btnQuit: Button // The button to exit the paper
    private var navAdapter: NavigationAdapter? = null // The adapter for the navigation recycler view
    /**
     * This starts as the question list of the paper given to the constructor. updatePaper later
     * swaps it for the list of the paper passed in.
     */
    private var questions: ArrayList<Question> = paper.questions // The questions to display

    init {
        DateTimeFormat.forPattern("dd-MM-yyyy HH:mm")
        // The title feature has to be requested before setContentView, which is why this call
        // comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        this.setContentView(R.layout.popup_paper_navigator)
        // The window has to be sized after setContentView. MATCH_PARENT in both directions makes
        // the dialog full screen, over the translucent black background.
        this.window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        this.window.setBackgroundDrawableResource(R.color.translucentblack)
        // Touching outside does not close the dialog, but the back key still cancels it.
        this.setCanceledOnTouchOutside(false)
        this.setCancelable(true)
        this.window.setWindowAnimations(R.style.DialogStyle)

        // Bind the views
        bindViews()
    }

    /***
     * Binds the views from the XML to the dialog for easy access
     */
    private fun bindViews() {
        btnClose = window.findViewById<View>(R.id.btnClose) as ImageButton
        // Closing only dismisses the dialog and calls no listener.
        btnClose.setOnClickListener { this@PaperNavigatorDialog.dismiss() }
        btnSubmit = window.findViewById<Button>(R.id.btnSubmit)

        btnQuit = window.findViewById<Button>(R.id.btnExit)
        // Quit and submit assume their listeners were supplied; a null listener throws when the
        // button is tapped.
        btnQuit.setOnClickListener { quitListener!!.onDone() }
        lblProgress = window.findViewById(R.id.lblProgress)
        lblProgressValue = window.findViewById(R.id.lblProgressValue)
        progressBar = window.findViewById(R.id.progressBar)

        btnSubmit.setOnClickListener {
            submitListener!!.onDone()
        }

        btnSubmit.visibility = View.VISIBLE
        gridNav = window.findViewById(R.id.gridNav)
        // Questions are laid out five per row.
        gridNav.layoutManager = GridLayoutManager(activity, 5)

        navAdapter = NavigationAdapter(activity, questions,
            object: IndexCallback {
                override fun onIndex(index: Int): Void? {
                    questionListener!!.onIndex(index)
                    // The dialog is dismissed after the listener runs, so the listener sees the
                    // dialog still showing.
                    this@PaperNavigatorDialog.dismiss()
                    return null
                }
            })
        gridNav.adapter = navAdapter

        applyTypefaces()
    }

    /***
     * Applies the fonts to the UI elements contained in the dialog
     */
    private fun applyTypefaces() {
        var typeface = Typeface.createFromAsset(activity.assets, "Montserrat-Bold.otf")
        btnSubmit.typeface = typeface
        btnQuit.typeface = typeface
        lblProgress.typeface = typeface

        typeface = Typeface.createFromAsset(activity.assets, "Montserrat-SemiBold.otf")
        typeface = Typeface.createFromAsset(activity.assets, "Montserrat-Regular.otf")
        lblProgressValue.typeface = typeface
    }

    /**
     * Each call refreshes the grid and progress and then shows the dialog, so this call also opens
     * it.
     */
    fun updatePaper(paper: PaperData, answered: Int) {
        this.paper = paper
        answeredCount = answered
        this.questions = paper.questions
        navAdapter!!.setItems(questions)
        navAdapter!!.notifyDataSetChanged()

        // This is integer truncation of the ratio to the paper's size. For example, 7 of 12
        // answered gives 58.33, which becomes "58".
        var pctage = ((answeredCount.toDouble() / this@PaperNavigatorDialog.paper.questions.size) * 100.0).toInt().toString()
        pctage += "% Completed"

        val spannable = SpannableString(pctage)
        // The suffix "% Completed" is 11 characters, so only the number is bolded. For example, in
        // "58% Completed" only "58" is bold.
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length - 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The bar's maximum is the question count and its progress is the answered count, so the
        // bar and the label show the same ratio.
        progressBar.max = this@PaperNavigatorDialog.paper.questions.size
        progressBar.progress = answeredCount
        lblProgressValue.text = spannable

        // Once every question is answered, the indicator switches to the completed drawable.
        val drawable =
            if (answeredCount >= progressBar.max) R.drawable.question_completed_indicator
            else R.drawable.question_progress_indicator
        progressBar.progressDrawable = ContextCompat.getDrawable(activity, drawable)
        this.show()
    }
}
