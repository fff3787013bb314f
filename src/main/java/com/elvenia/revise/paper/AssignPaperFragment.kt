/*
 * Assigns a paper to a child account: the screen collects grade, subject, exam mode, difficulty
 * and, in Revision mode, a topic, then sends them through PaperApi.createPaper on behalf of
 * MainActivity.member. onCreateView reads the child session from the arguments, binds and styles
 * the views, and populateViews fills in defaults and starts the first subject fetch. Each picker
 * dialog writes one selection field and clears the choices that depend on it: subjects are
 * reloaded for each grade and topics for each subject. updateStartButton checks again after every
 * change. Every response handler dismisses the shared loading dialog, repeats its request after
 * refreshSession on access-token errors, and otherwise shows a generic toast.
 */
package com.elvenia.revise.paper

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.callback.DoneCallback
import com.elvenia.revise.callback.IndexCallback
import com.elvenia.revise.model.ExamMode
import com.elvenia.revise.model.AuthSession
import com.elvenia.revise.model.Subject
import com.elvenia.revise.model.Topic
import com.elvenia.revise.api.PaperApi
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.errors.ErrorResponse
import com.elvenia.revise.support.AppConfig
import com.elvenia.revise.dialog3.LoadingDialog
import com.elvenia.revise.dialog3.SearchableListDialog

class AssignPaperFragment : BaseFragment() {
    private lateinit var btnBack: ImageView
    private lateinit var lblHeader: TextView
    private lateinit var lblAssignee: TextView
    private lateinit var lblAssigneeValue: TextView
    private lateinit var lblGrade: TextView
    private lateinit var textGrade: TextView
    private lateinit var lblSubject: TextView
    private lateinit var textSubject: TextView

    private lateinit var lblMode: TextView
    private lateinit var textMode: TextView

    private lateinit var lblDifficulty: TextView
    private lateinit var textDifficulty: TextView

    private lateinit var lblTopic: TextView
    private lateinit var textTopic: TextView

    private lateinit var btnStart: Button
    private lateinit var progressDialog: LoadingDialog
    private lateinit var child: AuthSession

    /**
     * Difficulty code sent to the API as is: 0 random, 1 easy, 2 medium, 3 hard, matching the
     * picker's entry order.
     */
    private var selectedDifficulty : Int = 0
    private var selectedTopic: Topic? = null
    private var selectedSubject: Subject? = null

    /**
     * Starts in Revision, so the start button also needs a topic until another mode is picked.
     */
    private var mode = ExamMode.Revision
    /**
     * Replaced by the child's own grade in onCreateView before any view shows it.
     */
    private var grade = 5
    /**
     * Grade ids in the same order as the grade picker's entries, so a picker index maps straight
     * to a grade, e.g. index 0 gives grade 2 and index 3 gives grade 5.
     */
    private var availableGrades = ArrayList<Int>()
    private var subjects: ArrayList<Subject> = ArrayList()
    private var topics: ArrayList<Topic> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_assignpaper, container, false)

        // Reads the app preferences by the configured name; the result is not kept.
        context!!.getSharedPreferences(AppConfig.accessor.prefsName, Context.MODE_PRIVATE)

        // Arguments must be set and must hold an AuthSession under "bundle_childmember", or these
        // casts and the !! throw; this session is the child who receives the paper.
        val args = arguments!!
        child = args.getSerializable("bundle_childmember") as AuthSession
        grade = child.userProfile.grade

        // Must run before applyTypefaces and populateViews, because both touch lateinit views that
        // only bindViews assigns.
        bindViews(view)

        // Created before populateViews because loadSubjects shows it at once; the subject, topic
        // and assignment requests all share this one dialog.
        progressDialog = LoadingDialog(context!!, "Please wait..")
        applyTypefaces()

        populateViews()

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun bindViews(view: View) {
        btnBack = view.findViewById(R.id.btnBack)
        btnBack.setOnClickListener(BackButtonListener)

        lblHeader = view.findViewById(R.id.lblHeader)
        lblAssignee = view.findViewById(R.id.lblAssignee)
        lblAssigneeValue = view.findViewById(R.id.lblAssigneeValue)

        lblGrade = view.findViewById(R.id.lblGrade)
        textGrade = view.findViewById(R.id.textGrade)

        lblSubject = view.findViewById(R.id.lblSubject)
        textSubject = view.findViewById(R.id.textSubject)

        lblMode = view.findViewById(R.id.lblMode)
        textMode = view.findViewById(R.id.textMode)

        lblDifficulty = view.findViewById(R.id.lblDifficulty)
        textDifficulty = view.findViewById(R.id.textDifficulty)

        lblTopic = view.findViewById(R.id.lblTopic)
        textTopic = view.findViewById(R.id.textTopic)

        btnStart = view.findViewById(R.id.btnStart)
        // Only reachable while updateStartButton has enabled the button, which is what lets
        // submitAssignment use selectedSubject and, in Revision, selectedTopic with !!.
        btnStart.setOnClickListener { submitAssignment() }
    }

    fun populateViews() {
        // Grades 2 to 5 can be chosen
        for (gradeId in 2..5) {
            availableGrades.add(gradeId)
        }

        lblAssigneeValue.text = child.userProfile.name

        // grades is indexed by grade id, so the child's grade must be a valid index into
        // it.
        textGrade.text = MainActivity.grades[grade]
        textGrade.setOnClickListener { showGradePicker() }

        // Shows the label for the starting difficulty, 0, which is Random.
        when (selectedDifficulty) {
            0 -> textDifficulty.text = getString(R.string.random)
            1 -> textDifficulty.text = getString(R.string.easy)
            2 -> textDifficulty.text = getString(R.string.medium)
            3 -> textDifficulty.text = getString(R.string.hard)
        }
        textDifficulty.setOnClickListener { showDifficultyPicker() }

        textMode.text = mode.toString()
        textMode.setOnClickListener { showModePicker() }

        textSubject.setOnClickListener { showSubjectPicker() }

        textTopic.setOnClickListener { showTopicPicker() }

        // Starts disabled, since no subject is chosen yet.
        updateStartButton(false)

        // Fetches subjects for the child's grade so the subject picker has entries.
        loadSubjects()
    }

    fun submitAssignment() {
        // Shown here and dismissed in onAssignResponse, including when a token refresh sends the
        // request again.
        progressDialog.show()
        val subjectId = selectedSubject!!.subjectId
        var scope: String = "subject"
        var paperMode: String = "normal"
        var duration : Int = 90
        var questionCount = 45
        var topicId = -1
        // Every branch sets all five values, so the defaults above never reach the request.
        // Assessment asks for 30 questions in 45, TimeAttack for 15 in 15 with paper mode
        // "timeAttack", and Revision for 10 in 90 scoped to the chosen topic; topicId stays -1 for
        // the whole-subject modes.
        when (mode) {
            ExamMode.Assessment -> {
                scope = "subject"
                paperMode = "normal"
                duration = 45
                questionCount = 30
                topicId = -1
            }
            ExamMode.TimeAttack -> {
                scope = "subject"
                paperMode = "timeAttack"
                duration = 15
                questionCount = 15
                topicId = -1
            }
            ExamMode.Revision -> {
                // Revision is the only mode that needs a topic; its id is converted to Int for the
                // request.
                topicId = Integer.valueOf(selectedTopic!!.id)
                scope = "topic"
                paperMode = "normal"
                duration = 90
                questionCount = 10
            }
        }
        val context = context!!
        // The paper is created with the logged-in member's uid and token as owner and child.uid as
        // assignee.
        val ownerUid = MainActivity.member.uid
        val ownerToken = MainActivity.member.accessToken

        PaperApi.INSTANCE.createPaper(context, ownerUid, ownerToken, child.uid, subjectId, scope, selectedDifficulty, grade, duration, questionCount, paperMode, topicId, object: DataCallback {
            override fun onData(request: ApiRequest): Void? {
                onAssignResponse(selectedDifficulty, request)
                return null
            }
        })

    }

    fun onAssignResponse(difficulty: Int, request: ApiRequest) {
        progressDialog.dismiss()
        var response = request.response
        if (response == null) {
            Toast.makeText(context, getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
            return
        }
        // On success the message template's placeholders are filled in, e.g. grade, subject label
        // and child name, then the screen is closed.
        if (response.responseCode == 200) {
            var message = getString(R.string.msg_paperassigned)
            message = message.replace("_#GRADE#_", MainActivity.grades[grade])
            message = message.replace("_#SUBJECT#_", selectedSubject!!.label)
            message = message.replace("_#NAME#_", child.userProfile.name)
            // The mode placeholder shows the topic label when a topic is selected, and the mode
            // name otherwise, e.g. Assessment.
            val scope = if (selectedTopic != null) selectedTopic!!.label else mode.toString()
            message = message.replace("_#MODE#_", scope)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            MainActivity.instance!!.onBackPressed()
        }
        else {
            // Non-200 responses are expected to carry an "error" object; a body without one
            // reads as an empty error and ends in the generic toast.
            var jsonError = ErrorResponse.Companion.errorOf(response.jsonResult)
            var errorResponse = ErrorResponse.Companion.parse(jsonError)
            when (errorResponse.errorCode) {
                "access-token-invalid", "access-token-expired" -> {
                    // After the session is refreshed, the whole submission is rebuilt from the
                    // current selections and sent again.
                    BaseFragment.companion.activity!!.refreshSession(object: DoneCallback {
                        override fun onDone(): Void? {
                            submitAssignment()
                            return null
                        }
                    })
                }
                else -> {
                    Toast.makeText(context, getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Enables start only when every needed choice is set: grade, difficulty and subject always,
     * plus a topic in Revision. For example, Assessment with a subject gives enabled, and Revision
     * with a subject but no topic gives disabled.
     */
    fun updateStartButton(force: Boolean) {
        //set enabled whether all selections have been made or not
        var enable = (grade != -1)
                && (selectedDifficulty != -1)
                && (selectedSubject != null)
                && (mode != ExamMode.Revision || selectedTopic != null)
        btnStart.isEnabled = enable == true;
    }

    fun showDifficultyPicker() {
        // Builds the four entries in code order so the returned index equals the difficulty code.
        var dlg = SearchableListDialog(context!!)
        var choices = ArrayList<String>()
        for (difficulty in 0..3) {
            when (difficulty) {
                0 -> choices.add(getString(R.string.random))
                1 -> choices.add(getString(R.string.easy))
                2 -> choices.add(getString(R.string.medium))
                3 -> choices.add(getString(R.string.hard))
            }
        }
        dlg.showList(choices, object: IndexCallback {
            override fun onIndex(index: Int): Void? {
                selectedDifficulty = index
                when (selectedDifficulty) {
                    0 -> textDifficulty.text = getString(R.string.random)
                    1 -> textDifficulty.text = getString(R.string.easy)
                    2 -> textDifficulty.text = getString(R.string.medium)
                    3 -> textDifficulty.text = getString(R.string.hard)
                }
                updateStartButton(false)
                return null
            }
        }, getString(R.string.choosedifficulty))
    }

    fun showGradePicker() {
        var dlg = SearchableListDialog(context!!)
        var choices = ArrayList<String>()
        // Same 2..5 range as availableGrades, so each entry's position lines up with its grade id.
        for (userGradeId in 2..5) {
            choices.add(MainActivity.grades[userGradeId])
        }
        dlg.showList(choices, object: IndexCallback {
            override fun onIndex(value: Int): Void? {
                // The chosen position is turned back into a grade id through availableGrades.
                grade = availableGrades[value]
                textGrade.text = MainActivity.grades[grade]
                // Subject and topic belong to a grade, so both are cleared and subjects are
                // reloaded; the start button then waits for a new subject.
                selectedSubject = null
                textSubject.text = ""
                loadSubjects()
                selectedTopic = null
                textTopic.text = ""
                updateStartButton(false)
                return null
            }
        }, getString(R.string.choosegrade))
    }

    /**
     * Loads available subjects for the current grade
     */
    fun loadSubjects(callback: DoneCallback? = null) {
        progressDialog.show()
        // The grade is sent as a string; the response is handled in onSubjectsLoaded.
        PaperApi.INSTANCE.getSubjects(context!!, MainActivity.member.uid, MainActivity.member.accessToken, grade.toString(), object: DataCallback {
            override fun onData(request: ApiRequest): Void? {
                onSubjectsLoaded(request, callback)
                return null
            }
        })
    }

    fun onSubjectsLoaded(request: ApiRequest, callback: DoneCallback?) {
        // Dismissed first so no path below leaves the dialog open.
        progressDialog.dismiss()
        var response = request.response
        if (response == null) {
            Toast.makeText(context, getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
            return
        }
        if (response.responseCode == 200) {
            // A 200 response is expected to carry a JSON array; a list that parses to null becomes
            // empty, so the subject picker then shows the unavailable message.
            val jsonArray = response.jsonArray!!
            subjects = (Subject.Companion as Subject.Companion).parseList(jsonArray) ?: ArrayList()
            callback?.onDone()
        }
        else {
            var jsonError = ErrorResponse.Companion.errorOf(response.jsonResult)
            var errorResponse = ErrorResponse.Companion.parse(jsonError)
            when (errorResponse.errorCode) {
                "access-token-invalid", "access-token-expired" -> {
                    BaseFragment.companion.activity!!.refreshSession(object: DoneCallback {
                        override fun onDone(): Void? {
                            // The same callback is kept, so whoever waits on the subjects is still
                            // told once the request succeeds.
                            loadSubjects(callback)
                            return null
                        }
                    })
                }
                else -> {
                    Toast.makeText(context, getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun showModePicker() {
        var dlg = SearchableListDialog(context!!)
        var choices = ArrayList<String>()
        // Entry order sets the index meaning used below: 0 Revision, 1 Assessment, 2 TimeAttack.
        for (examMode in 0..2) {
            when (examMode) {
                0 -> choices.add(getString(R.string.revision))
                1 -> choices.add(getString(R.string.assessment))
                2 -> choices.add(getString(R.string.timeattack))
            }
        }
        dlg.showList(choices, object: IndexCallback {
            override fun onIndex(index: Int): Void? {
                when (index) {
                    // Revision shows the topic row again; a topic must still be picked before
                    // start is enabled.
                    0 -> {
                        mode = ExamMode.Revision
                        lblTopic.visibility = View.VISIBLE
                        textTopic.visibility = View.VISIBLE
                    }
                    // Modes other than Revision are not scoped to a topic, so any topic is cleared
                    // and its row hidden.
                    1 -> {
                        mode = ExamMode.Assessment
                        selectedTopic = null
                        textTopic.text = ""
                        lblTopic.visibility = View.GONE
                        textTopic.visibility = View.GONE
                    }
                    2 -> {
                        mode = ExamMode.TimeAttack
                        selectedTopic = null
                        textTopic.text = ""
                        lblTopic.visibility = View.GONE
                        textTopic.visibility = View.GONE
                    }
                }
                textMode.text = mode.toString()
                updateStartButton(false)
                return null
            }
        }, getString(R.string.choosemode))
    }

    fun showSubjectPicker() {
        // With no subjects loaded, for example when the grade has none or the fetch failed, a
        // toast is shown instead of an empty dialog.
        if (subjects.count() <= 0) {
            Toast.makeText(context, getString(R.string.error_gradeunavailable), Toast.LENGTH_SHORT).show()
            return
        }
        var dlg = SearchableListDialog(context!!)
        var choices = ArrayList<String>()
        for (subject in subjects) {
            choices.add(subject.label)
        }
        dlg.showList(choices, object: IndexCallback {
            override fun onIndex(index: Int): Void? {
                // The index refers to subjects, since the entries were built from that list in
                // order.
                selectedSubject = subjects[index]
                textSubject.text = selectedSubject!!.label
                // Topics depend on the subject, so the old topic and topics are dropped and topics
                // are fetched again.
                selectedTopic = null
                textTopic.text = ""
                // Emptied at once so the topic picker cannot offer the previous subject's topics
                // while the new fetch is running.
                topics = ArrayList()
                loadTopics()
                updateStartButton(false)
                return null
            }
        }, getString(R.string.choosesubject))
    }

    fun showTopicPicker() {
        // Also covers the time before loadTopics returns, since topics is empty until then.
        if (topics.count() <= 0) {
            Toast.makeText(context, getString(R.string.error_gradeunavailable), Toast.LENGTH_SHORT).show()
            return
        }
        var dlg = SearchableListDialog(context!!)
        var choices = ArrayList<String>()
        for (topic in topics) {
            choices.add(topic.label)
        }
        dlg.showList(choices, object: IndexCallback {
            override fun onIndex(index: Int): Void? {
                selectedTopic = topics[index]
                textTopic.text = selectedTopic!!.label
                updateStartButton(false)
                return null
            }
        }, getString(R.string.choosetopic))
    }

    /**
     * Loads available topics for the current subject
     */
    fun loadTopics() {
        progressDialog.show()
        // Needs selectedSubject to be set; it is only called from the subject picker after a
        // subject is chosen. The grade is also sent, as a string.
        PaperApi.INSTANCE.getTopics(context!!, MainActivity.member.uid, MainActivity.member.accessToken, selectedSubject!!.subjectId, grade.toString(), object: DataCallback {
            override fun onData(request: ApiRequest): Void? {
                onTopicsLoaded(request)
                return null
            }
        })
    }

    /**
     * Unlike onSubjectsLoaded, it takes no callback: on success it only replaces topics, and the
     * user opens the topic picker themselves.
     */
    fun onTopicsLoaded(request: ApiRequest) {
        progressDialog.dismiss()
        var response = request.response
        if (response == null) {
            Toast.makeText(context, getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
            return
        }
        if (response.responseCode == 200) {
            val jsonArray = response.jsonArray!!
            // A list that parses to null becomes empty, so showTopicPicker then shows its
            // unavailable toast.
            topics = Topic.factory.listFromJson(jsonArray) ?: ArrayList()
        }
        else {
            var jsonError = ErrorResponse.Companion.errorOf(response.jsonResult)
            var errorResponse = ErrorResponse.Companion.parse(jsonError)
            when (errorResponse.errorCode) {
                "access-token-invalid", "access-token-expired" -> {
                    BaseFragment.companion.activity!!.refreshSession(object: DoneCallback {
                        override fun onDone(): Void? {
                            // Repeats the fetch for whatever subject is selected when the refresh
                            // completes.
                            loadTopics()
                            return null
                        }
                    })
                }
                else -> {
                    Toast.makeText(context, getString(R.string.error_unexpected), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Loads three weights of one font from assets: bold for the header, subject label, start
     * button and assignee name; semi-bold for the other labels; regular for the value fields and
     * the assignee label.
     */
    fun applyTypefaces() {
        var tfBold = Typeface.createFromAsset(context!!.assets, "Montserrat-Bold.otf")
        lblHeader.typeface = tfBold
        lblSubject.typeface = tfBold
        btnStart.typeface = tfBold
        lblAssigneeValue.typeface = tfBold

        var tfSemiBold = Typeface.createFromAsset(context!!.assets, "Montserrat-SemiBold.otf")
        lblTopic.typeface = tfSemiBold
        lblDifficulty.typeface = tfSemiBold
        lblGrade.typeface = tfSemiBold
        lblMode.typeface = tfSemiBold

        var tfRegular = Typeface.createFromAsset(context!!.assets, "Montserrat-Regular.otf")
        textTopic.typeface = tfRegular
        textDifficulty.typeface = tfRegular
        textGrade.typeface = tfRegular
        textSubject.typeface = tfRegular
        textMode.typeface = tfRegular
        lblAssignee.typeface = tfRegular
    }
}
