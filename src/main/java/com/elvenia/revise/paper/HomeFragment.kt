/*
 * Builds the home screen: a grid of subjects for one grade, topped by an inflated header that
 * holds a horizontal grade picker and a notifications block for pending assignments. On resume it
 * refreshes the user details and reads grade, avatar and membership from the profile. It then
 * chains calls: subjects load, then assignments, then the loading flag is cleared and the
 * notifications block is laid out. Each network reply comes back through a callback that first
 * checks the fragment is still added, and a token error refreshes the session and repeats the same
 * fetch. Tapping a subject or the assignments row hands the screen to another fragment through the
 * main activity.
 */
package com.elvenia.revise.paper

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.elvenia.revise.R
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.adapter.SubjectAdapter
import com.elvenia.revise.api.PaperApi
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.errors.ErrorResponse
import com.elvenia.revise.errors.ResponseObject
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.callback.DoneCallback
import com.elvenia.revise.callback.IndexCallback
import com.elvenia.revise.model.PaperData
import com.elvenia.revise.model.Subject
import com.elvenia.revise.difficulty.ModeSelectFragment
import com.elvenia.revise.support.AppConfig
import com.elvenia.revise.dialog3.LoadingDialog
import `in`.srain.cube.views.GridViewWithHeaderAndFooter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class HomeFragment : BaseFragment() {
    /**
     * Grade whose subjects are shown. onResume overwrites it from the profile, mapping -1 back to
     * 5, and selectGrade sets it before each subjects request reads it.
     */
    private var grade: Int = 5 // default to 5
    private lateinit var displayMetrics: DisplayMetrics
    private lateinit var blockerLayout: FrameLayout
    private lateinit var gridContent: GridViewWithHeaderAndFooter
    private lateinit var adapter: SubjectAdapter
    /**
     * After a successful subjects reply this is the same list object the adapter holds.
     * openModeSelect indexes into it with positions reported by the adapter.
     */
    private lateinit var subjectList: ArrayList<Subject>
    /**
     * Filled in bindViews with keys 5 down to 2, each mapped to the label from
     * MainActivity.grades.
     */
    private lateinit var selectableGrades: HashMap<Int, String>
    private lateinit var gradeScrollView: HorizontalScrollView
    private lateinit var gradeSelectHolder: LinearLayout
    /**
     * One button per grade key. selectGrade walks all of them to restyle the picker.
     */
    private lateinit var gradeViews: HashMap<Int, TextView>
    // views
    private lateinit var headerLabel: TextView
    private lateinit var trialLabel: TextView
    private lateinit var upgradeLabel: TextView
    private lateinit var avatarImage: ImageView
    private lateinit var menuButton: ImageView
    // notifications
    private lateinit var notificationsLayout: LinearLayout
    private lateinit var assignmentsLayout: RelativeLayout
    private lateinit var assignmentsLabel: TextView
    private lateinit var assignmentsSubjectFrame: FrameLayout
    private lateinit var assignmentsSubjectImage: ImageView
    private lateinit var assignmentsHeaderLabel: TextView
    private lateinit var assignmentsSubtitleLabel: TextView
    private lateinit var assignmentsMoreLabel: TextView
    private lateinit var recommendationsLayout: RelativeLayout
    private lateinit var recommendationsLabel: TextView
    private lateinit var recommendationsSubjectFrame: FrameLayout
    private lateinit var recommendationsSubjectImage: ImageView
    private lateinit var recommendationsHeaderLabel: TextView
    private lateinit var recommendationsSubtitleLabel: TextView
    /**
     * Size of the last assignments array, or 0 after any failed or unparsable reply.
     * updateSections uses it to pick rows, and updateAssignmentHeader uses it for the "+n" label.
     */
    private var assignmentCount = 0
    /**
     * First assignment of the last successful reply. updateAssignmentHeader and applySubjectImage
     * dereference it with !!, so they may run only after a reply has set it.
     */
    private var currentAssignment: PaperData? = null
    /**
     * Read by updateSections to choose which rows to show. finishAssignmentsLoad clears it just
     * before updateSections runs in the resume chain.
     */
    private var assignmentsLoading = false

    /**
     * Stateless listeners kept as objects, so one instance serves every bind. Each uses a safe
     * call on MainActivity.instance, so a click does nothing while no instance is set.
     */
    private object MenuClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            MainActivity.instance?.openDrawer()
        }
    }

    private object UpgradeClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            MainActivity.instance?.openUpgrade()
        }
    }

    private object AvatarClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            MainActivity.instance?.showMyAccount()
        }
    }

    /**
     * Picks the circle background and icon for the assignments row from the first assignment's
     * subject label. The label is upper-cased with Locale.ROOT, so "Mathematics" and "mathematics"
     * both match MATHEMATICS regardless of device locale. Any other label, including an empty one,
     * gets the default pair. Needs currentAssignment and its subject to be non-null.
     */
    fun applySubjectImage() {
        when (currentAssignment!!.subject!!.label.uppercase(Locale.ROOT)) {
            "MATHEMATICS" -> {
                assignmentsSubjectFrame.setBackgroundResource(R.drawable.circle_asset_math)
                assignmentsSubjectImage.setImageResource(R.drawable.subject_icon_math)
            }
            "ENGLISH" -> {
                assignmentsSubjectFrame.setBackgroundResource(R.drawable.circle_asset_english)
                assignmentsSubjectImage.setImageResource(R.drawable.subject_icon_english)
            }
            "SCIENCE" -> {
                assignmentsSubjectFrame.setBackgroundResource(R.drawable.circle_asset_science)
                assignmentsSubjectImage.setImageResource(R.drawable.subject_icon_science)
            }
            else -> {
                assignmentsSubjectFrame.setBackgroundResource(R.drawable.circle_asset_default)
                assignmentsSubjectImage.setImageResource(R.drawable.subject_icon_default)
            }
        }
    }

    /**
     * Maps the profile icon index to a drawable: 1 gives avatar2, 2 gives avatar3 and 3 gives
     * avatar4. 0, negative values and anything above 3 fall back to avatar1.
     */
    fun setAvatar(index: Int) {
        val drawableId = when (index) {
            1 -> R.drawable.avatar2
            2 -> R.drawable.avatar3
            3 -> R.drawable.avatar4
            else -> R.drawable.avatar1
        }
        avatarImage.setImageResource(drawableId)
    }

    /**
     * Creates three typefaces from the app's assets and assigns them to the labels. Must run after
     * bindViews has set the lateinit labels, and while a context is attached, because of the !!
     * calls.
     */
    fun applyFonts() {
        val fontBold = Typeface.createFromAsset(context!!.assets, "Montserrat-Bold.otf")
        headerLabel.typeface = fontBold
        assignmentsHeaderLabel.typeface = fontBold
        recommendationsHeaderLabel.typeface = fontBold
        val fontRegular = Typeface.createFromAsset(context!!.assets, "Montserrat-Regular.otf")
        assignmentsSubtitleLabel.typeface = fontRegular
        recommendationsSubtitleLabel.typeface = fontRegular
        val fontSemiBold = Typeface.createFromAsset(context!!.assets, "Montserrat-SemiBold.otf")
        trialLabel.typeface = fontSemiBold
        upgradeLabel.typeface = fontSemiBold
        assignmentsLabel.typeface = fontSemiBold
        assignmentsMoreLabel.typeface = fontSemiBold
        recommendationsLabel.typeface = fontSemiBold
    }

    /**
     * Stores the grade, styles the matching button black and bold and every other button in the
     * primary colour and regular weight, then reloads the subjects for that grade. A value with no
     * button leaves every button unselected but still triggers the fetch.
     */
    fun selectGrade(selected: Int) {
        grade = selected
        for (index in gradeViews.keys) {
            val button = gradeViews[index]
            if (index == selected) {
                button!!.setTextColor(ContextCompat.getColor(context!!, R.color.black))
                button.typeface = Typeface.createFromAsset(context!!.assets, "Montserrat-Bold.otf")
                // Posted so the scroll runs after layout, when button.right holds its measured
                // value. Example: widthPixels 1080 gives 1080 / 1.83 = 590.2, truncated to 590. A
                // button whose right edge is at 900 then scrolls to x 310, which puts that edge
                // 590 px from the left edge of the view.
                gradeScrollView.post(Runnable {
                    val diff = button.right
                    gradeScrollView.smoothScrollTo(
                        diff - (displayMetrics.widthPixels / 1.83).toInt(),
                        0
                    )
                })
            } else {
                button!!.setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
                button.typeface = Typeface.createFromAsset(context!!.assets, "Montserrat-Regular.otf")
            }
        }
        // fetchSubjects empties the grid before the request, so the old grade's subjects disappear
        // at once.
        fetchSubjects()
    }

    /**
     * The index comes from the adapter's callback, so it refers to the list the adapter currently
     * shows. The next screen receives the current grade and the Serializable Subject under the two
     * bundle keys.
     */
    fun openModeSelect(index: Int) {
        val subject = subjectList[index]
        val modeSelectFragment = ModeSelectFragment()

        // build args for mode select page
        val modeSelectFragmentArgs = Bundle()
        modeSelectFragmentArgs.putInt("bundle_grade", grade)
        modeSelectFragmentArgs.putSerializable(
            "bundle_subject",
            subject
        )
        modeSelectFragment.setArguments(modeSelectFragmentArgs)
        MainActivity.Companion.instance!!.replaceFragmentAndClose(
            modeSelectFragment,
            "ModeSelect", true
        )
    }

    /**
     * Asks for the signed-in member's assignments, using the member's uid and access token and the
     * fixed values 60 and 0. The reply is routed to handleAssignmentsResponse with the same done
     * callback.
     */
    fun fetchAssignments(done: DoneCallback?) {
        PaperApi.INSTANCE.getAssignments(
            context!!, MainActivity.member.uid, MainActivity.member.accessToken,
            60, 0,
            object : DataCallback {
                override fun onData(request: ApiRequest): Void? {
                    handleAssignmentsResponse(request, done)
                    return null
                }
            }
        )
    }

    /**
     * Outcomes of the reply. A 200 with an array parses the first element into currentAssignment
     * and sets the count to the array length. A null array, an empty array or a parse error lands
     * in the catch and sets the count to 0, leaving currentAssignment as it was. A token error
     * refreshes the session and fetches again, passing done along. Any other error, or no
     * response, sets the count to 0. done runs once in every path except the token retry, which
     * defers it, and the not-added exit.
     */
    fun handleAssignmentsResponse(request: ApiRequest, done: DoneCallback?) {
        // A reply to a Home already left is dropped; Home loads again when it resumes.
        if (!isAdded) return
        val response: ResponseObject? = request.response
        if (response != null) {
            if (response.responseCode == 200) {
                val array: JSONArray? = response.jsonArray
                try {
                    // Parsed before the count is set, so a throw here leaves the count at 0, never
                    // at the length of an array whose first item failed to parse.
                    currentAssignment = PaperData.companion.parse(array!!.getJSONObject(0))
                    assignmentCount = array.length()
                } catch (e: Exception) {
                    assignmentCount = 0
                }
            } else {
                val errorObject: JSONObject = ErrorResponse.Companion.errorOf(response.jsonResult)
                val error = ErrorResponse.Companion.parse(errorObject)
                if (error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired") {
                    BaseFragment.companion.activity!!.refreshSession(object : DoneCallback {
                        override fun onDone(): Void? {
                            fetchAssignments(done)
                            return null
                        }
                    })
                    // Returning here keeps done from firing twice: the retried fetch calls it once
                    // its own reply arrives.
                    return
                } else assignmentCount = 0
            }
        } else {
            assignmentCount = 0
        }
        done?.onDone()
    }

    /**
     * In the resume chain this runs right before updateSections, so the layout sees the loading
     * flag cleared.
     */
    fun finishAssignmentsLoad(done: DoneCallback?) {
        assignmentsLoading = false
        done?.onDone()
    }

    /**
     * Needs displayMetrics and the adapter to be set first; onCreateView does this before calling
     * it. The header is inflated without a parent and joins the grid as its header view before the
     * adapter is set.
     */
    fun bindViews(view: View, inflater: LayoutInflater) {
        // main views
        menuButton = view.findViewById(R.id.btnMenu)
        menuButton.setOnClickListener(MenuClickListener)
        blockerLayout = view.findViewById(R.id.layoutBlocker)
        gridContent = view.findViewById(R.id.gridContent)
        headerLabel = view.findViewById(R.id.lblHeader)
        trialLabel = view.findViewById(R.id.lblTrial)
        upgradeLabel = view.findViewById(R.id.lblUpgrade)
        upgradeLabel.setOnClickListener(UpgradeClickListener)
        avatarImage = view.findViewById(R.id.imgAvatar)
        avatarImage.setOnClickListener(AvatarClickListener)

        // notifications
        val headerView: View = inflater.inflate(R.layout.subfragment_homepageheader, null)
        notificationsLayout = headerView.findViewById(R.id.layoutNotifications)
        notificationsLayout.setVisibility(View.GONE)
        assignmentsLayout = headerView.findViewById(R.id.layoutAssignments)
        assignmentsLayout.setOnClickListener(View.OnClickListener { openAssignments() })
        assignmentsLabel = headerView.findViewById(R.id.lblAssignments)
        assignmentsSubjectFrame = headerView.findViewById(R.id.frameImgAssignmentsSubject)
        assignmentsSubjectImage = headerView.findViewById(R.id.imgAssignmentsSubject)
        assignmentsHeaderLabel = headerView.findViewById(R.id.lblAssignmentsHeader)
        assignmentsSubtitleLabel = headerView.findViewById(R.id.lblAssignmentsSubtitle)
        assignmentsMoreLabel = headerView.findViewById(R.id.lblAssignmentsMore)
        recommendationsLayout = headerView.findViewById(R.id.layoutRecommendations)
        recommendationsLabel = headerView.findViewById(R.id.lblRecommendations)
        recommendationsSubjectFrame = headerView.findViewById(R.id.frameImgRecommendationsSubject)
        recommendationsSubjectImage = headerView.findViewById(R.id.imgRecommendationsSubject)
        recommendationsHeaderLabel = headerView.findViewById(R.id.lblRecommendationsHeader)
        recommendationsSubtitleLabel = headerView.findViewById(R.id.lblRecommendationsSubtitle)
        // grades
        gradeScrollView = headerView.findViewById(R.id.horizontalScrollGradeSelect)
        gradeSelectHolder = headerView.findViewById(R.id.layoutGradeSelectHolder)
        // Both ends get the same padding, giving scroll room so the first and last grade can move
        // in from the edges. Example: 1080 / 2.14 = 504.7, truncated to 504; with root padding of
        // 16 on each side this gives 472 px.
        val padWidth =
            (displayMetrics.widthPixels / 2.14).toInt() - (view.getPaddingLeft() + view.getPaddingRight())
        val existingPadding = gradeSelectHolder.paddingTop
        val trailingPadWidth =
            (displayMetrics.widthPixels / 2.14).toInt() - (view.getPaddingLeft() + view.getPaddingRight())
        gradeSelectHolder.setPadding(
            padWidth, existingPadding, trailingPadWidth,
            gradeSelectHolder.paddingBottom
        )
        selectableGrades = HashMap()
        gradeViews = HashMap()
        // Counting down creates the buttons left to right as 5, 4, 3, 2. Each click listener
        // captures its own index.
        for (index in 5 downTo 2) {
            // register grade key
            selectableGrades[index] = MainActivity.grades.get(index)

            // create view
            val button = TextView(context)
            gradeSelectHolder.addView(button)
            button.text = MainActivity.grades.get(index)

            // set view props
            button.setOnClickListener { selectGrade(index) }
            button.setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
            button.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context!!.resources.getDimension(R.dimen.headers)
            )
            button.typeface = Typeface.createFromAsset(context!!.assets, "Montserrat-Regular.otf")
            val verticalPadding =
                context!!.resources.getDimension(R.dimen.header_text_padding).toInt()
            val horizontalPadding =
                context!!.resources.getDimension(R.dimen.button_padding_horizontal_spaced).toInt()
            button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)

            // initial state is not selected
            gradeViews[index] = button
        }

        // populate subjects grid
        gridContent.addHeaderView(headerView)
        gridContent.setAdapter(adapter)
        // do the first render immediately after setup
        adapter.notifyDataSetChanged()
        applyFonts()
    }

    /**
     * Four cases. No assignments and not loading hides the whole block. Assignments and not
     * loading shows only the assignments row and fills it. No assignments while loading shows only
     * the recommendations row and returns before the header is filled. Assignments while loading
     * shows both rows. updateAssignmentHeader is reached only with a count above 0, which the
     * reply handler sets only after currentAssignment was parsed.
     */
    fun updateSections() {
        if (assignmentCount <= 0 && !assignmentsLoading) {
            // Hide if no papers or no pending to be loaded
            notificationsLayout.visibility = View.GONE
        } else {
            notificationsLayout.visibility = View.VISIBLE
            if (assignmentCount > 0 && !assignmentsLoading) {
                // Only one row
                val params: LinearLayout.LayoutParams =
                    assignmentsLayout.getLayoutParams() as LinearLayout.LayoutParams
                assignmentsLayout.setLayoutParams(params)
                assignmentsLayout.visibility = View.VISIBLE
                recommendationsLayout.visibility = View.GONE
            } else if (assignmentCount <= 0 && assignmentsLoading) {
                // Only one row
                val params: LinearLayout.LayoutParams =
                    recommendationsLayout.getLayoutParams() as LinearLayout.LayoutParams
                recommendationsLayout.setLayoutParams(params)
                recommendationsLayout.visibility = View.VISIBLE
                assignmentsLayout.visibility = View.GONE
                return
            } else {
                assignmentsLayout.visibility = View.VISIBLE
                recommendationsLayout.visibility = View.VISIBLE
            }
            updateAssignmentHeader()
        }
    }

    /**
     * Empties the adapter's list and redraws, so the grid is blank while the request is out. After
     * a successful load that list is subjectList itself, so it is emptied too. The reply goes to
     * handleSubjectsResponse with the same done.
     */
    fun fetchSubjects(done: DoneCallback? = null) {
        // clear data container
        adapter.arrayList.clear()
        adapter.notifyDataSetChanged()
        PaperApi.INSTANCE.getSubjects(
            context!!, MainActivity.member.uid, MainActivity.member.accessToken,
            grade.toString(), object : DataCallback {
                override fun onData(request: ApiRequest): Void? {
                    handleSubjectsResponse(request, done)
                    return null
                }
            }
        )
    }

    /**
     * Hides the blocker on the first reply of any kind. A 200 installs the parsed list as both
     * subjectList and the adapter's data, then calls done. A token error refreshes the session and
     * fetches again with the same done. A null response or any other error falls through to the
     * toast, and done is not called, so the resume chain stops there.
     */
    fun handleSubjectsResponse(request: ApiRequest, done: DoneCallback?) {
        // A reply to a Home already left is dropped; Home loads again when it resumes.
        if (!isAdded) return
        // hide blocker
        if (blockerLayout.visibility != View.GONE) blockerLayout.setVisibility(View.GONE)
        // handle response
        val response: ResponseObject? = request.response
        if (response != null) {
            if (response.responseCode == 200) {
                // extract and populate
                val array: JSONArray = response.jsonArray!!
                subjectList = (Subject.Companion as Subject.Companion).parseList(array)
                if (subjectList == null) subjectList = ArrayList()
                adapter.arrayList = subjectList
                adapter.notifyDataSetChanged()
                done?.onDone()
                return
            } else {
                val errorObject: JSONObject = ErrorResponse.Companion.errorOf(response.jsonResult)
                val error = ErrorResponse.Companion.parse(errorObject)
                if (error.errorCode == "access-token-invalid" || error.errorCode == "access-token-expired") {
                    BaseFragment.companion.activity!!.refreshSession(object : DoneCallback {
                        override fun onDone(): Void? {
                            fetchSubjects(done)
                            return null
                        }
                    })
                    return
                }
            }
        }
        // unhandled
        Toast.makeText(
            context,
            getString(R.string.error_unexpected),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The adapter must exist before bindViews gives it to the grid. Its index callback sends taps
     * to openModeSelect.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // load prerequisites
        val view = inflater.inflate(R.layout.fragment_homepage, container, false)
        displayMetrics = context!!.resources.displayMetrics
        context!!.getSharedPreferences(AppConfig.accessor.prefsName, Context.MODE_PRIVATE)
        subjectList = ArrayList()
        adapter = SubjectAdapter(
            BaseFragment.companion.activity!!,
            subjectList,
            object : IndexCallback {
                override fun onIndex(index: Int): Void? {
                    openModeSelect(index)
                    return null
                }
            }
        )

        // loading dialog
        LoadingDialog(context!!, "Please wait..")

        // populate main UI
        bindViews(view, inflater)

        // all done
        return view
    }

    /**
     * After the user details refresh, the isAdded guard stops work for a Home already left.
     * selectGrade starts one subjects request, and the chain at the end starts another whose reply
     * drives the assignments load.
     */
    override fun onResume() {
        super.onResume()
        MainActivity.Companion.refreshUserDetails(object : DoneCallback {
            override fun onDone(): Void? {
                // A Home already left shows nothing; it loads again when it resumes.
                if (!isAdded) return null
                // use grade from profile
                val session = MainActivity.member
                grade = session.userProfile.grade
                if (grade == -1) grade = 5
                selectGrade(grade)
                // avatar icon
                setAvatar(session.userProfile.profileIcon)
                // show trial or free if member status
                val memberStatus = session.userProfile.activeMembership
                if (memberStatus != null) {
                    // Membership type -1 hides both labels. Types 0 and 1 show the trial label
                    // with the student or family text and hide the upgrade label. Any other type
                    // hides the trial label and shows the upgrade label. With no membership the
                    // trial label is hidden.
                    when (memberStatus.type) {
                        -1 -> {
                            trialLabel.visibility = View.GONE
                            upgradeLabel.visibility = View.GONE
                        }
                        0 -> {
                            trialLabel.visibility = View.VISIBLE
                            trialLabel.setText(getString(R.string.acc_student))
                            if (memberStatus.paymentMethod == "apple") {
                                upgradeLabel.visibility = View.GONE
                            } else {
                                upgradeLabel.visibility = View.GONE
                            }
                        }
                        1 -> {
                            trialLabel.visibility = View.VISIBLE
                            trialLabel.setText(getString(R.string.acc_family))
                            upgradeLabel.visibility = View.GONE
                        }
                        else -> {
                            trialLabel.visibility = View.GONE
                            upgradeLabel.setVisibility(View.VISIBLE)
                        }
                    }
                } else {
                    trialLabel.visibility = View.GONE
                    upgradeLabel.visibility
                }
                // populate rest
                fetchSubjects(object : DoneCallback {
                    override fun onDone(): Void? {
                        fetchAssignments(object : DoneCallback {
                            override fun onDone(): Void? {
                                finishAssignmentsLoad(object : DoneCallback {
                                    override fun onDone(): Void? {
                                        updateSections()
                                        return null
                                    }
                                })
                                return null
                            }
                        })
                        return null
                    }
                })
                return null
            }
        })
    }

    /**
     * Hands the screen to the assignments list through the activity, under the tag "eAssignments".
     */
    fun openAssignments() {
        val assignmentsFragment = EAssignmentsFragment()
        MainActivity.Companion.instance!!.replaceFragmentAndClose(
            assignmentsFragment,
            "eAssignments", true
        )
    }

    /**
     * Fills the assignments row from currentAssignment. The more label shows the extra count, so a
     * count of 3 gives "+2" and a count of 1 gives an empty string. The title is the time attack
     * text for type "timeAttack", otherwise the revision text plus " - " and the topic label for
     * mode "topic", otherwise the assessment text. A grade from 0 to 10 inclusive is looked up in
     * MainActivity.grades, and any other grade leaves the label empty. The subtitle joins the
     * grade label and the subject label with two spaces, then the subject image is set.
     */
    fun updateAssignmentHeader() {
        assignmentsMoreLabel.text = if (assignmentCount > 1) "+" + (assignmentCount - 1) else ""
        assignmentsHeaderLabel.text =
            if (currentAssignment!!.type == "timeAttack") context!!.getString(R.string.timeattack) else if (currentAssignment!!.mode == "topic") context!!.getString(
                R.string.revision
            ) + " - " + currentAssignment!!.topic!!.label else context!!.getString(R.string.assessment)
        var gradeLabel = ""
        if (currentAssignment!!.grade >= 0 && currentAssignment!!.grade <= 10) gradeLabel =
            MainActivity.grades.get(currentAssignment!!.grade)
        assignmentsSubtitleLabel.text = "$gradeLabel  ${currentAssignment!!.subject!!.label}"
        applySubjectImage()
    }
}
