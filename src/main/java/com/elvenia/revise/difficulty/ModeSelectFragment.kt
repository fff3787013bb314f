/*
 * Shows the screen where the user picks one of three study modes for a subject and grade, then
 * passes that subject and grade on to the next screen. onCreateView reads both from the fragment
 * arguments, binds the views and their click listeners, sets the fonts, fills the sub-header and
 * gives the mode buttons a subject-specific background. Each click builds a new Bundle with grade
 * and subject, plus a mode string for assessment and time attack. It then asks MainActivity's
 * shared instance to swap in the next fragment.
 */
package com.elvenia.revise.difficulty

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.dialog3.LoadingDialog
import com.elvenia.revise.dialog3.SearchableListDialog
import com.elvenia.revise.model.ExamMode
import com.elvenia.revise.model.Subject
import com.elvenia.revise.paper.BaseFragment
import com.elvenia.revise.support.AppConfig

class ModeSelectFragment : BaseFragment() {

    private lateinit var backButton: ImageView

    private lateinit var headerLabel: TextView
    private lateinit var subHeaderLabel: TextView

    private lateinit var revisionLayout: RelativeLayout
    private lateinit var revisionImageButton: Button
    private lateinit var revisionTitleLabel: TextView
    private lateinit var revisionTextLabel: TextView

    private lateinit var assessmentLayout: RelativeLayout
    private lateinit var assessmentImageButton: Button
    private lateinit var assessmentTitleLabel: TextView
    private lateinit var assessmentTextLabel: TextView

    private lateinit var timeLayout: RelativeLayout
    private lateinit var timeImageButton: Button
    private lateinit var timeTitleLabel: TextView
    private lateinit var timeTextLabel: TextView

    private lateinit var selectedSubject: Subject
    /**
     * Overwritten in onCreateView before any click can read it. The value -1 means no grade, and
     * the sub-header then shows only the subject label.
     */
    private var grade = 5

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_modeselect, container, false)

        val prefs = context!!.getSharedPreferences(AppConfig.accessor.prefsName, Context.MODE_PRIVATE)

        // When the arguments have no "bundle_grade", the grade from the current user profile is
        // used instead. A null arguments Bundle throws here.
        grade = arguments!!.getInt("bundle_grade", MainActivity.member.userProfile.grade)
        // The subject is required: if it is missing or is not a Subject, the cast throws.
        selectedSubject = arguments!!.getSerializable("bundle_subject") as Subject

        // bindViews must run before applyFonts and before any label text is set, because both use
        // the lateinit fields it assigns.
        bindViews(view)
        applyFonts()

        val loadingDialog = LoadingDialog(context!!, "Please wait..")
        val searchableList = SearchableListDialog(context!!)

        // For grade 5 and a subject labelled Science, the text is the gradeShort entry for 5, then
        // a space, then Science.
        if (grade != -1) {
            subHeaderLabel.text = MainActivity.gradeShort.get(grade) + " " + selectedSubject.label
        } else subHeaderLabel.text = selectedSubject.label

        // Uppercasing makes the match case-insensitive, so "Mathematics" and "mathematics" both
        // pick the math panel. Any other label gets the plain panel.
        val buttonBackgroundResourceId = when (selectedSubject.label.uppercase()) {
            "MATHEMATICS" -> R.drawable.panel_corner_math
            "ENGLISH" -> R.drawable.panel_corner_english
            "SCIENCE" -> R.drawable.panel_corner_science
            else -> R.drawable.panel_corner
        }

        // All three mode buttons share the same subject background.
        assessmentImageButton.setBackgroundResource(buttonBackgroundResourceId)
        revisionImageButton.setBackgroundResource(buttonBackgroundResourceId)
        timeImageButton.setBackgroundResource(buttonBackgroundResourceId)

        return view
    }

    fun bindViews(view: View) {
        backButton = view.findViewById(R.id.btnBack)
        // Back is handed to the activity's shared instance. The !! throws if that instance is
        // null.
        backButton.setOnClickListener { MainActivity.instance!!.onBackPressed() }

        headerLabel = view.findViewById(R.id.lblHeader)
        subHeaderLabel = view.findViewById(R.id.lblSubHeader)

        revisionLayout = view.findViewById(R.id.btnRevision)
        revisionImageButton = view.findViewById(R.id.imagebtnRevision)
        revisionImageButton.setOnClickListener { openRevision() }
        revisionTitleLabel = view.findViewById(R.id.lblRevisionTitle)
        revisionTextLabel = view.findViewById(R.id.lblRevisionText)

        assessmentLayout = view.findViewById(R.id.btnAssessment)
        assessmentImageButton = view.findViewById(R.id.imagebtnAssessment)
        assessmentImageButton.setOnClickListener { openAssessment() }
        assessmentTitleLabel = view.findViewById(R.id.lblAssessmentTitle)
        assessmentTextLabel = view.findViewById(R.id.lblAssessmentText)

        timeLayout = view.findViewById(R.id.btnTime)
        timeImageButton = view.findViewById(R.id.imagebtnTime)
        timeImageButton.setOnClickListener { openTimeAttack() }
        timeTextLabel = view.findViewById(R.id.lblTimeText)
        timeTitleLabel = view.findViewById(R.id.lblTimeTitle)
    }

    /**
     * Loads three font files from the app assets on every call. The header is bold, descriptions
     * are regular, and titles and the sub-header are semi-bold.
     */
    fun applyFonts() {
        val bold = Typeface.createFromAsset(context!!.assets, "Montserrat-Bold.otf")
        headerLabel.typeface = bold

        val regular = Typeface.createFromAsset(context!!.assets, "Montserrat-Regular.otf")
        revisionTextLabel.typeface = regular
        assessmentTextLabel.typeface = regular
        timeTextLabel.typeface = regular

        val semiBold = Typeface.createFromAsset(context!!.assets, "Montserrat-SemiBold.otf")
        subHeaderLabel.typeface = semiBold
        revisionTitleLabel.typeface = semiBold
        assessmentTitleLabel.typeface = semiBold
        timeTitleLabel.typeface = semiBold
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Opens difficulty selection in assessment mode, passing on the grade as read in onCreateView,
     * including -1.
     */
    fun openAssessment() {
        val fragment = DifficultySelectFragment()

        val bundle = Bundle()
        // The mode travels as the enum's toString text, so the receiving fragment must read it as
        // a String, not as a Serializable.
        bundle.putString("bundle_mode", ExamMode.Assessment.toString())
        bundle.putInt("bundle_grade", grade)
        bundle.putSerializable("bundle_subject", selectedSubject)

        fragment.arguments = bundle

        val mainActivity = MainActivity.instance!!
        // Every mode button uses the same "Difficulty" tag and true flag, including revision,
        // which opens the topic list.
        mainActivity.replaceFragmentAndClose(fragment, "Difficulty", true)
    }

    /**
     * Revision opens the topic list first and passes no "bundle_mode", only grade and subject.
     */
    fun openRevision() {
        val fragment = TopicSelectFragment()

        val bundle = Bundle()
        bundle.putInt("bundle_grade", grade)
        bundle.putSerializable("bundle_subject", selectedSubject)

        fragment.arguments = bundle

        val mainActivity = MainActivity.instance!!
        mainActivity.replaceFragmentAndClose(fragment, "Difficulty", true)
    }

    /**
     * Same as openAssessment except for the mode value, so the two stay interchangeable for the
     * receiving fragment apart from "bundle_mode".
     */
    fun openTimeAttack() {
        val fragment = DifficultySelectFragment()

        val bundle = Bundle()
        bundle.putString("bundle_mode", ExamMode.TimeAttack.toString())
        bundle.putInt("bundle_grade", grade)
        bundle.putSerializable("bundle_subject", selectedSubject)

        fragment.arguments = bundle

        val mainActivity = MainActivity.instance!!
        mainActivity.replaceFragmentAndClose(fragment, "Difficulty", true)
    }

}
