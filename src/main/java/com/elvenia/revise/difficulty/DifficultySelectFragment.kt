package com.elvenia.revise.difficulty

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.paper.BaseFragment

/**
 * Lets the user pick random, easy, medium or hard for the mode, grade, subject and topic it was
 * opened with, then opens the paper summary with that choice added to the same arguments.
 */
class DifficultySelectFragment : BaseFragment() {

    private lateinit var backButton: ImageView

    private lateinit var headerLabel: TextView

    private lateinit var randomButton: Button
    private lateinit var easyButton: Button
    private lateinit var mediumButton: Button
    private lateinit var hardButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_difficultyselect, container, false)

        bindViews(view)
        // applyFonts sets headerLabel's typeface, so it has to run after bindViews has found that
        // view.
        applyFonts()

        return view
    }

    fun bindViews(view: View) {
        backButton = view.findViewById(R.id.btnBack)
        // MainActivity.instance is read when the button is tapped. The !! throws if no activity
        // instance is set then.
        backButton.setOnClickListener { MainActivity.instance!!.onBackPressed() }

        headerLabel = view.findViewById(R.id.lblHeader)

        // The values are the ones PaperSummaryFragment reads: 0 random, 1 easy, 2 medium, 3 hard.
        randomButton = view.findViewById(R.id.btnRandom)
        randomButton.setOnClickListener { openSummary(0) }
        easyButton = view.findViewById(R.id.btnEasy)
        easyButton.setOnClickListener { openSummary(1) }
        mediumButton = view.findViewById(R.id.btnMedium)
        mediumButton.setOnClickListener { openSummary(2) }
        hardButton = view.findViewById(R.id.btnHard)
        hardButton.setOnClickListener { openSummary(3) }
    }

    fun applyFonts() {
        // context!! throws when the fragment is not attached, so this must only run while it is.
        val bold = Typeface.createFromAsset(context!!.assets, "Montserrat-Bold.otf")
        headerLabel.typeface = bold
    }

    fun openSummary(difficulty: Int) {
        val fragment = PaperSummaryFragment()

        // "bundle_mode", "bundle_grade", "bundle_subject" and "bundle_topic" go on unchanged.
        val bundle = Bundle(arguments)
        // Each tap builds a new copy from arguments, so a second choice never sees the first one's
        // difficulty.
        bundle.putInt("bundle_difficulty", difficulty)

        fragment.arguments = bundle

        val mainActivity = MainActivity.instance!!
        mainActivity.replaceFragmentAndClose(fragment, "PaperSummary", true)
    }
}
