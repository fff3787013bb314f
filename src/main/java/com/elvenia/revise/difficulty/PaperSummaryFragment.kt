/*
 * Shows a summary screen for an exam paper and starts it when the user taps Start. onCreateView
 * reads the mode and either a complete PaperData or separate subject, topic, grade and difficulty
 * values from the arguments, then binds views, sets fonts and fills the labels. Start goes one of
 * two ways. If a paper was passed in, its id is submitted through PaperApi; otherwise a custom
 * paper is created from the per-mode settings. Both requests show the loading dialog, dismiss it
 * in the callback and open the returned paper in MainActivity on a 200 response. On an
 * access-token error they refresh the session and rerun the same request, and on any other failure
 * they show a toast.
 */
package com.elvenia.revise.difficulty

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.api.PaperApi
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.errors.ErrorResponse
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.callback.DoneCallback
import com.elvenia.revise.model.ExamMode
import com.elvenia.revise.model.PaperData
import com.elvenia.revise.model.Subject
import com.elvenia.revise.model.Topic
import com.elvenia.revise.paper.BaseFragment
import com.elvenia.revise.support.AppConfig
import com.elvenia.revise.dialog3.LoadingDialog

import java.util.Locale

class PaperSummaryFragment : BaseFragment() {

    /**
     * True only when the arguments held a PaperData. The Start button uses it to choose between
     * submitting that paper and generating a new one.
     */
    private var hasPaperData = false

    private lateinit var progressDialog: LoadingDialog
    /**
     * Always set whenever hasPaperData is true, which lets startExistingPaper dereference it with
     * !! without checking.
     */
    private var paperData: PaperData? = null

    /**
     * Must be set before updateLabels or generatePaper runs, because both dereference it with !!.
     */
    private var subject: Subject? = null
    /**
     * Only needed in Revision mode, where generatePaper links the paper to the topic id and
     * updateLabels shows the topic label.
     */
    private var topic: Topic? = null
    private var mode = ExamMode.Assessment
    /**
     * Expected range is 0 to 3, meaning random, easy, medium and hard in updateLabels. The value
     * is sent unchanged to createCustomPaper.
     */
    private var difficulty = 0
    private var grade = 5

    private lateinit var backButton : ImageView
    private lateinit var headerLabel : TextView
    private lateinit var subHeaderLabel : TextView
    private lateinit var subjectFrame : FrameLayout
    private lateinit var subjectImage : ImageView
    private lateinit var subjectLabel : TextView
    private lateinit var topicLayout : LinearLayout
    private lateinit var topicTitleLabel : TextView
    private lateinit var topicValue : TextView
    private lateinit var difficultyLayout : LinearLayout
    private lateinit var difficultyTitleLabel : TextView
    private lateinit var difficultyValue : TextView
    private lateinit var questionsLayout: LinearLayout
    private lateinit var questionsTitleLabel : TextView
    private lateinit var questionsValue :TextView
    private lateinit var timeLayout : LinearLayout
    private lateinit var timeTitleLabel : TextView
    private lateinit var timeValue : TextView
    private lateinit var lastAttemptedLayout : LinearLayout
    private lateinit var lastAttemptedTitleLabel : TextView
    private lateinit var lastAttemptedValue : TextView
    private lateinit var startButton : Button

    /**
     * Declared as an object, so it holds no reference to the fragment. It relies on
     * MainActivity.instance being non-null when clicked.
     */
    private object BackButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            val activity: MainActivity = MainActivity.instance!!
            activity.onBackPressed()
        }
    }

    /**
     * The dialog is shown here and dismissed in onPaperFetched. A session-refresh retry calls this
     * method again, which reads MainActivity.member afresh so the refreshed token is sent.
     */
    private fun startExistingPaper() {
        progressDialog.show()
        PaperApi.INSTANCE.submitAssignment(requireContext(), MainActivity.member.uid, MainActivity.member.accessToken, paperData!!.paperId, object : DataCallback {
            override fun onData(request: ApiRequest): Void? {
                onPaperFetched(request)
                return null
            }
        })
    }

    /**
     * Only two paths return early: a 200 response that opens the paper, and a token error that
     * triggers a retry. A null response, any other error code or any other status falls through to
     * the toast.
     */
    private fun onPaperFetched (request: ApiRequest) {
        progressDialog.dismiss()
        if (request.response != null) {
            if (request.response!!.responseCode == 200) {
                val paperData = PaperData.companion.parse(request.response!!.jsonResult!!)
                val activity: MainActivity = MainActivity.instance!!
                activity.openPaperNoResume(paperData)
                return
            } else {
                // check for invalid token
                val error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.response!!.jsonResult))
                if (error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired") {
                    // After the session refresh, the whole request is rerun from scratch, so the
                    // dialog is shown again.
                    BaseFragment.companion.activity!!.refreshSession(object : DoneCallback {
                        override fun onDone(): Void? {
                            startExistingPaper()
                            return null
                        }
                    })
                    return
                }
            }
        }
        Toast.makeText(requireContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds the request from the mode. For example, TimeAttack sends mode "timeAttack", 15
     * minutes, 15 questions and linkType "subject" with a null linkId. Revision links to the topic
     * instead, sending 90 minutes and 10 questions. Assessment sends 45 minutes and 30 questions.
     * Any other mode sends 90 minutes and 45 questions, always with "normal".
     */
    private fun generatePaper () {
        progressDialog.show()
        val subjectId = subject!!.subjectId
        var linkType: String? = "subject"
        var linkId: String? = null
        var totalMinutes = 0
        var questionCount = 0
        var modeString = "normal"
        when(mode) {
            ExamMode.Revision -> {
                totalMinutes = 90
                questionCount = 10
                linkType = "topic"
                linkId = topic!!.id
            }
            ExamMode.Assessment -> {
                totalMinutes = 45
                questionCount = 30
            }
            ExamMode.TimeAttack -> {
                modeString = "timeAttack"
                totalMinutes = 15
                questionCount = 15
            }
            else -> {
                totalMinutes = 90
                questionCount = 45
            }
        }
        // The arguments are positional, so their order must match createCustomPaper's parameter
        // order.
        PaperApi.INSTANCE.createCustomPaper(requireContext(), MainActivity.member.uid, MainActivity.member.accessToken, linkType,
                             difficulty, grade, totalMinutes, questionCount, modeString, subjectId, linkId, object : DataCallback {
            override fun onData(request: ApiRequest): Void? {
                onPaperGenerated(request)
                return null
            }
        })
    }

    /**
     * Follows the same success, retry and toast logic as onPaperFetched, but its token-error retry
     * reruns generatePaper.
     */
    private fun onPaperGenerated (request: ApiRequest) {
        progressDialog.dismiss()
        if (request.response != null) {
            if (request.response!!.responseCode == 200) {
                val paperData = PaperData.companion.parse(request.response!!.jsonResult!!)
                val activity: MainActivity = MainActivity.instance!!
                activity.openPaperNoResume(paperData)
                return
            } else {
                // check for invalid token
                val error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.response!!.jsonResult))
                if (error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired") {
                    BaseFragment.companion.activity!!.refreshSession(object : DoneCallback {
                        override fun onDone(): Void? {
                            generatePaper()
                            return null
                        }
                    })
                    return
                }
            }
        }
        Toast.makeText(requireContext(), getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
    }

    /**
     * Must run before applyTypefaces and updateLabels, because both touch these lateinit views.
     */
    private fun bindViews(view: View) {
        backButton = view.findViewById(R.id.btnBack)
        backButton.setOnClickListener(BackButtonListener)

        headerLabel = view.findViewById(R.id.lblHeader)
        subHeaderLabel = view.findViewById(R.id.lblSubHeader)
        subjectFrame = view.findViewById(R.id.frameSubject)
        subjectImage = view.findViewById(R.id.imgSubject)
        subjectLabel = view.findViewById(R.id.lblSubject)

        topicLayout = view.findViewById(R.id.layoutTopic)
        topicTitleLabel = view.findViewById(R.id.lblTopic)
        topicValue = view.findViewById(R.id.lblTopicValue)

        difficultyLayout = view.findViewById(R.id.layoutDifficulty)
        difficultyTitleLabel = view.findViewById(R.id.lblDifficulty)
        difficultyValue = view.findViewById(R.id.lblDifficultyValue)

        questionsLayout = view.findViewById(R.id.layoutQuestions)
        questionsTitleLabel = view.findViewById(R.id.lblQuestions)
        questionsValue = view.findViewById(R.id.lblQuestionsValue)

        timeLayout = view.findViewById(R.id.layoutTime)
        timeTitleLabel = view.findViewById(R.id.lblTime)
        timeValue = view.findViewById(R.id.lblTimeValue)

        lastAttemptedLayout = view.findViewById(R.id.layoutLastAttempted)
        lastAttemptedTitleLabel = view.findViewById(R.id.lblLastAttempted)
        lastAttemptedValue = view.findViewById(R.id.lblLastAttemptedValue)

        startButton = view.findViewById(R.id.btnStart)
        startButton.setOnClickListener {
            if (hasPaperData) {
                startExistingPaper()
            } else {
                generatePaper()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // set the view accordingly
        val view = inflater.inflate(R.layout.fragment_papersummary, container, false)

        requireContext().getSharedPreferences(AppConfig.accessor.prefsName, Context.MODE_PRIVATE)

        val bundle = requireArguments()
        // The string must exactly match an ExamMode constant name. A missing key fails on the !!,
        // and an unknown name makes valueOf throw.
        mode = ExamMode.valueOf(bundle.getString("bundle_mode")!!)

        // When a paper is supplied, grade, topic, subject and difficulty all come from it, and the
        // separate bundle values are not read.
        if (bundle.containsKey("bundle_paperdata")) {
            paperData = bundle.getSerializable("bundle_paperdata") as PaperData
            hasPaperData = true

            grade = paperData!!.grade
            topic = paperData!!.topic
            subject = paperData!!.subject
            difficulty = paperData!!.difficulty
        } else {
            // Falls back to the member's profile grade when no grade argument is given.
            grade = bundle.getInt("bundle_grade", MainActivity.member.userProfile.grade)
            if (bundle.containsKey("bundle_topic")) {
                topic = bundle.getSerializable("bundle_topic") as Topic
            }
            subject = bundle.getSerializable("bundle_subject") as Subject
            difficulty = bundle.getInt("bundle_difficulty")
        }

        // bind controls
        bindViews(view)

        // Created before the view is returned, so it already exists by the time the Start button
        // can be tapped.
        progressDialog = LoadingDialog(requireContext(), "Please wait..")
        applyTypefaces()
        updateLabels()
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun updateLabels() {
        // Shows the enum constant's name as the header.
        headerLabel.text = mode.toString()

        // grades is indexed by grade, so grade must be a valid index into that list. It
        // defaults to 5 until onCreateView sets it.
        subjectLabel.text = MainActivity.grades[grade] + " " + subject!!.label

        // The name is upper-cased in the root locale before comparison. Subjects not listed
        // here get the default circle and icon.
        when (subject!!.label.uppercase(Locale.ROOT)) {
            "MATHEMATICS" -> {
                subjectFrame.setBackgroundResource(R.drawable.circle_asset_math)
                subjectImage.setImageResource(R.drawable.subject_icon_math)
            }
            "SCIENCE" -> {
                subjectFrame.setBackgroundResource(R.drawable.circle_asset_science)
                subjectImage.setImageResource(R.drawable.subject_icon_science)
            }
            "ENGLISH" -> {
                subjectFrame.setBackgroundResource(R.drawable.circle_asset_english)
                subjectImage.setImageResource(R.drawable.subject_icon_english)
            }
            else -> {
                subjectFrame.setBackgroundResource(R.drawable.circle_asset_default)
                subjectImage.setImageResource(R.drawable.subject_icon_default)
            }
        }

        // These counts mirror the values generatePaper sends. For example, TimeAttack's "1 min/
        // qn" times 15 questions gives the 15 minutes it requests. Revision hides the time row.
        // Modes not listed here leave the rows as the layout defines them.
        when (mode) {
            ExamMode.Revision -> {
                // show topic
                topicLayout.visibility = View.VISIBLE
                topicValue.text = topic!!.label

                questionsValue.text = "10"
                timeLayout.visibility = View.GONE
            }
            ExamMode.Assessment -> {
                // hide topic
                topicLayout.visibility = View.GONE
                timeLayout.visibility = View.VISIBLE

                questionsValue.text = "30"
                timeValue.text = "45 mins"
            }
            ExamMode.TimeAttack -> {
                // hide topic
                topicLayout.visibility = View.GONE
                timeLayout.visibility = View.VISIBLE

                questionsValue.text = "15"
                timeValue.text = "1 min/ qn"
            }
            else -> { }
        }

        // Difficulty values outside 0 to 3 leave the value label with its layout text.
        when (difficulty) {
            0 -> difficultyValue.text = getString(R.string.random)
            1 -> difficultyValue.text = getString(R.string.easy)
            2 -> difficultyValue.text = getString(R.string.medium)
            3 -> difficultyValue.text = getString(R.string.hard)
            else -> { }
        }

        // The last-attempted row is hidden on every call.
        lastAttemptedLayout.visibility = View.GONE
    }

    /**
     * Loads three weights from the app assets on each call: bold for headings and the button,
     * semibold for values, and regular for row titles.
     */
    private fun applyTypefaces() {
        val headingFont = Typeface.createFromAsset(requireContext().assets, "Montserrat-Bold.otf")
        headerLabel.typeface = headingFont
        subjectLabel.typeface = headingFont
        startButton.typeface = headingFont

        val valueFont = Typeface.createFromAsset(requireContext().assets, "Montserrat-SemiBold.otf")
        subHeaderLabel.typeface = valueFont
        topicValue.typeface = valueFont
        difficultyValue.typeface = valueFont
        questionsValue.typeface = valueFont
        timeValue.typeface = valueFont
        lastAttemptedValue.typeface = valueFont

        val labelFont = Typeface.createFromAsset(requireContext().assets, "Montserrat-Regular.otf")
        topicTitleLabel.typeface = labelFont
        difficultyTitleLabel.typeface = labelFont
        questionsTitleLabel.typeface = labelFont
        timeTitleLabel.typeface = labelFont
        lastAttemptedTitleLabel.typeface = labelFont
    }

}
