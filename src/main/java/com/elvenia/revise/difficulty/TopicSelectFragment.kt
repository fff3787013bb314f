package com.elvenia.revise.difficulty

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.adapter.TopicAdapter
import com.elvenia.revise.api.PaperApi
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.callback.DoneCallback
import com.elvenia.revise.callback.IndexCallback
import com.elvenia.revise.dialog3.LoadingDialog
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.errors.ErrorResponse
import com.elvenia.revise.model.ExamMode
import com.elvenia.revise.model.Subject
import com.elvenia.revise.model.Topic
import com.elvenia.revise.paper.BaseFragment
import com.elvenia.revise.support.AppConfig
import java.util.ArrayList

/***
 * A fragment that displays the topics that must be revised
 */
class TopicSelectFragment : BaseFragment() {
    private lateinit var btnBack: ImageView // The back button
    private lateinit var lblHeader: TextView // The header label
    private lateinit var lblSubHeader: TextView // Label displayed below the header
    private lateinit var adapter: TopicAdapter // The adapter for the topics list
    private lateinit var gridContent: GridView // Grid containing the topics
    private lateinit var selectedSubject: Subject // The subject for which topics are being displayed
    /**
     * A value of -1 means no grade; the sub-header then shows only the subject label.
     */
    private var grade = 5 // The selected grade
    private var panelDrawable = R.drawable.panel_corner // The panel background
    /**
     * The adapter is built with this same list, but each successful load replaces it with a new
     * list and passes that to the adapter through its arrayList.
     */
    private var availableTopics = ArrayList<Topic>() // The available topics for the subject and grade

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the view
        val view = inflater.inflate(R.layout.fragment_topicselect, container, false)

        // Open the shared preferences
        val preferences = context!!.getSharedPreferences(AppConfig.accessor.prefsName, Context.MODE_PRIVATE)

        // Determine the selected grade. If it is not passed, try to use the grade selected for the
        // logged-in user
        grade = arguments!!.getInt("bundle_grade", MainActivity.member.userProfile.grade)

        // Retrieve the selected subject
        selectedSubject = arguments!!.getSerializable("bundle_subject") as Subject

        // Compute the panel background for the subject
        when (selectedSubject.label.uppercase()) {
            "SCIENCE" -> panelDrawable = R.drawable.panel_corner_science
            "MATHEMATICS" -> panelDrawable = R.drawable.panel_corner_math
            "ENGLISH" -> panelDrawable = R.drawable.panel_corner_english
            else -> panelDrawable = R.drawable.panel_corner
        }

        // Bind the views
        bindViews(view)

        // Set the typefaces
        applyTypefaces()

        // Create the loading dialog
        LoadingDialog(context!!, "Please wait..")

        /***
         * Display the grade and subject label
         */
        val subHeader = if (grade != -1) {
            "${MainActivity.grades[grade]} ${selectedSubject.label}"
        } else {
            selectedSubject.label
        }
        lblSubHeader.text = subHeader

        // Load the topics and return the view
        loadTopics()
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /***
     * Gets the topics from the backend
     */
    fun loadTopics() {
        // The grade is sent as a string. A grade of -1 is sent as "-1".
        PaperApi.INSTANCE.getTopics(
            context!!, MainActivity.member.uid, MainActivity.member.accessToken,
            selectedSubject.subjectId, grade.toString(),
            object : DataCallback {
                override fun onData(request: ApiRequest): Void? {
                    handleTopicsResponse(request)
                    return null
                }
            })
    }

    /***
     * Handles the response from the server. If the access token is invalid or expired, the session
     * is refreshed and the request retried; otherwise an error is reported.
     */
    fun handleTopicsResponse(request: ApiRequest) {
        // A missing response object skips every branch and falls through to the generic error
        // toast.
        if (request.response != null) {
            if (request.response!!.responseCode == 200) {
                // On status 200 the body is expected to be a JSON array; the !! throws if it is
                // absent.
                val jsonArray = request.response!!.jsonArray!!
                // The topic list is replaced, not appended to, so a repeated load never duplicates
                // topics.
                availableTopics = Topic.factory.listFromJson(jsonArray)
                adapter.arrayList = availableTopics
                adapter.notifyDataSetChanged()
                return
            }

            val error = ErrorResponse.Companion.parse(ErrorResponse.Companion.errorOf(request.response!!.jsonResult))
            // Only these two error codes lead to a retry. Any other error code falls through to
            // the toast.
            if (error.errorCode == "access-token-invalid"
                || error.errorCode == "access-token-expired") {
                // After the session is refreshed, the whole request is issued again. It retries
                // again each time the server keeps reporting an invalid or expired token.
                BaseFragment.companion.activity!!.refreshSession(object : DoneCallback {
                    override fun onDone(): Void? {
                        loadTopics()
                        return null
                    }
                })
                return
            }
        }

        Toast.makeText(context, getString(R.string.error_unexpected), Toast.LENGTH_SHORT)
            .show()
    }

    /***
     * Binds the views from the XML to the fragment for easy access
     */
    fun bindViews(view: View) {
        btnBack = view.findViewById<View>(R.id.btnBack) as ImageView
        btnBack.setOnClickListener(BackClickListener)
        lblHeader = view.findViewById<View>(R.id.lblHeader) as TextView
        lblSubHeader = view.findViewById<View>(R.id.lblSubHeader) as TextView
        gridContent = view.findViewById<View>(R.id.gridContent) as GridView

        // The adapter needs panelDrawable, so onCreateView must compute it before bindViews is
        // called.
        adapter = TopicAdapter(BaseFragment.companion.activity!!, availableTopics, panelDrawable,
            object : IndexCallback {
                override fun onIndex(index: Int): Void? {
                    openDifficulty(index)
                    return null
                }
            })

        gridContent.adapter = adapter
    }

    /***
     * Goes to the difficulty select screen
     */
    fun openDifficulty(index: Int) {
        // The index comes from the adapter callback and points into availableTopics, which holds
        // the same items the adapter was last given.
        val topic = availableTopics[index]

        val fragment = DifficultySelectFragment()
        val bundle = Bundle()
        // Topics opened from this screen always start in revision mode.
        bundle.putString("bundle_mode", ExamMode.Revision.toString())
        // The grade is forwarded unchanged, including -1.
        bundle.putInt("bundle_grade", grade)
        bundle.putSerializable("bundle_topic", topic)
        bundle.putSerializable("bundle_subject", selectedSubject)
        fragment.arguments = bundle
        // The final true is passed to replaceFragmentAndClose along with the "Difficulty"
        // tag.
        MainActivity.instance!!.replaceFragmentAndClose(fragment, "Difficulty", true)
    }

    /***
     * Applies the fonts to the UI elements
     */
    fun applyTypefaces() {
        var typeface = Typeface.createFromAsset(context!!.assets, "Montserrat-Bold.otf")
        lblHeader.typeface = typeface
        typeface = Typeface.createFromAsset(context!!.assets, "Montserrat-Regular.otf")
        typeface = Typeface.createFromAsset(context!!.assets, "Montserrat-SemiBold.otf")
        lblSubHeader.typeface = typeface
    }

    /***
     * The handler invoked when the back button is clicked
     */
    private object BackClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            MainActivity.instance!!.onBackPressed()
        }
    }
}
