/*
 * Each test starts from a verified Ann added in @Before, signs in as her or as Fay, launches the
 * app, and walks its screens by visible text and view ids. Every step waits through until for a
 * fragment, a dialog, a toast or data on the server. call, list, onServer and paperBy set up or
 * check the server's state directly through the API. family, annAsFaysChild and assignForm lead a
 * family owner to her child. Timers are run by advancing the main looper's clock, and server.clock
 * and server.outage change how the replacement answers.
 */
package com.elvenia.revise

import android.app.Dialog
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsSeekBar
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.WrapperListAdapter
import androidx.fragment.app.Fragment
import backend.BackendServer
import com.elvenia.revise.account.ManageAccountsFragment
import com.elvenia.revise.account2.ChildAccountsFragment
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.api.PaperApi
import com.elvenia.revise.api.UserApi
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.dialog.PaperNavigatorDialog
import com.elvenia.revise.dialog.ResultsDialog
import com.elvenia.revise.dialog.ReviewNavigatorDialog
import com.elvenia.revise.dialog3.ConfirmDialog
import com.elvenia.revise.dialog3.LoadingDialog
import com.elvenia.revise.dialog3.SearchableListDialog
import com.elvenia.revise.difficulty.DifficultySelectFragment
import com.elvenia.revise.difficulty.ModeSelectFragment
import com.elvenia.revise.difficulty.PaperSummaryFragment
import com.elvenia.revise.difficulty.TopicSelectFragment
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.model.AuthSession
import com.elvenia.revise.model.PaperData
import com.elvenia.revise.model.Question
import com.elvenia.revise.paper.AssignPaperFragment
import com.elvenia.revise.paper.ContactUsFragment
import com.elvenia.revise.paper.EAssignmentsFragment
import com.elvenia.revise.paper.HomeFragment
import com.elvenia.revise.paper.PaperFragment
import com.elvenia.revise.paper.PastPapersFragment
import com.elvenia.revise.paper.StudentPastPapersFragment
import com.elvenia.revise.paper.ReviewFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Clock
import java.time.Duration
import java.time.Instant

/** The papers' jobs as a pupil or a family owner reaches them from the home screen and the drawer, against the backend
 *  replacement: subjects (J9), a new paper (J10), answering (J12), submitting or quitting (J13), review (J14),
 *  e-assignments (J15), past papers (J16), assigning a paper (J17) and feedback (J29). */
@RunWith(RobolectricTestRunner::class)
class PaperJobsTest : JobTest() {
    /**
     * Reset for every test by addUser; family makes her Fay's child.
     */
    private lateinit var ann: BackendServer.User
    /**
     * Set by start; every helper that reads top() or dialogs relies on it.
     */
    private lateinit var main: MainActivity

    @Before
    fun addUser() {
        // Ann is at grade 5, which the screens show as Primary 6; in the same way, Primary 3 is
        // grade 2.
        ann = server.addUser("ann@example.com", null, "secret12", "Ann", 5).apply { emailVerified = true }
    }

    /** Signs in as [email], after [before] has used that session, and starts the program. */
    private fun start(email: String = "ann@example.com", before: (AuthSession) -> Unit = {}) {
        // before runs after sign-in but before launch, so whatever it creates on the server is
        // there when the app starts.
        before(saveLogin(email, "secret12"))
        main = launch() as MainActivity
        // Any fragment will do: this only waits until the first screen has a view.
        shown<Fragment>()
    }

    /** The fragment on top once it is a [T] with its view made. */
    private inline fun <reified T : Fragment> shown(): T {
        // Frames run on each round so fragment transitions finish; with no fragment yet,
        // lastOrNull gives null and the check stays false.
        until { frames(); main.supportFragmentManager.fragments.lastOrNull().let { it is T && it.view != null } }
        return main.supportFragmentManager.fragments.last() as T
    }

    /**
     * Fails if the top fragment has no view yet, which is why tests call shown first.
     */
    private fun top(): View = main.supportFragmentManager.fragments.last().view!!

    /** Lets 20 ms pass: the frames that lay lists out and end the fragments' slides. */
    private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Taps what shows [text] under [root] as a finger would: the first clickable view around it, or its item in a list. */
    private fun tap(text: String, root: View = top()) {
        // find is tried again until the text appears or until's limit passes; after that, error
        // names the missing text.
        until { frames(); find(root, text) != null }
        var v = find(root, text) ?: error("\"$text\" is not shown")
        // Text views inside list items are not clickable themselves, so the walk climbs parents
        // until it finds a clickable view or a list that handles item clicks.
        while (!v.isClickable) {
            val parent = v.parent
            if (parent is AdapterView<*> && parent.onItemClickListener != null) {
                // The item is clicked at the position the list gives for that view, with id 0, as
                // a finger's tap on the row would be.
                parent.performItemClick(v, parent.getPositionForView(v), 0)
                return
            }
            // Reaching the window's root without a clickable view fails this cast, ending the
            // test.
            v = parent as View
        }
        v.performClick()
    }

    /**
     * Depth first in child order, the first exact match wins; views not shown are skipped, so
     * copies on hidden pages are never tapped.
     */
    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text && v.isShown) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    /**
     * Seek bars are progress bars too, so they are excluded; any shown spinner in the subtree
     * counts.
     */
    private fun spinning(v: View): Boolean = v is ProgressBar && v !is AbsSeekBar && v.isShown || v is ViewGroup && (0 until v.childCount).any { spinning(v.getChildAt(it)) }

    private fun click(id: Int, root: View = top()) = root.findViewById<View>(id).performClick()

    private fun text(id: Int, root: View = top()) = root.findViewById<TextView>(id).text.toString()

    /** The dialog shown last once it is a [T]. */
    private inline fun <reified T : Dialog> dialog(): View {
        // Only the latest dialog is checked; the decor view it returns lets tap, click and text
        // search inside the dialog rather than the fragment.
        until { ShadowDialog.getLatestDialog().let { it is T && it.isShowing } }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /** From Home: Mathematics in the mode whose button is [mode] (on [topic], for revision), easy, started; the paper as the server gave it. */
    private fun startPaper(mode: Int, topic: String? = null): PaperData {
        // Assessment and time attack go from mode straight to difficulty; only a topic, given for
        // revision, adds the topic screen.
        tap("Mathematics")
        shown<ModeSelectFragment>()
        click(mode)
        if (topic != null) {
            shown<TopicSelectFragment>()
            tap(topic)
        }
        shown<DifficultySelectFragment>()
        click(R.id.btnEasy)
        shown<PaperSummaryFragment>()
        click(R.id.btnStart)
        // The paper is read back from the arguments that PaperFragment was opened with.
        return shown<PaperFragment>().requireArguments().getSerializable("bundle_paperdata") as PaperData
    }

    /**
     * The paper is fetched again with the member's current uid and token, so the answers and
     * bookmarks it shows are what the server stored.
     */
    private fun onServer(paper: PaperData) = PaperData.companion.parse(call {
        PaperApi.INSTANCE.getPaper(app, MainActivity.member.uid, MainActivity.member.accessToken, paper.paperId, it)
    })

    private fun list(send: (DataCallback) -> Unit): JSONArray {
        var done: ApiRequest? = null
        send(DataCallback { done = it; null })
        until { done != null }
        // The same wait as call, but for requests that answer with a JSON array.
        return done!!.response!!.jsonArray!!
    }

    /** A Mathematics paper that [s] starts through the API, answers its first question right if [answer], and submits if [submit]. */
    private fun paperBy(s: AuthSession, answer: Boolean = true, submit: Boolean = true) {
        // Each request waits for its reply through call, so the paper exists before its answer is
        // saved, and the answer before the paper is exited.
        val p = PaperData.companion.parse(call { PaperApi.INSTANCE.createCustomPaper(app, s.uid, s.accessToken, "subject", 1, 5, 45, 30, "normal", "1", null, it) })
        // The first listed correct answer is saved with a fixed timestamp, which makes the first
        // question count as right.
        if (answer) call { PaperApi.INSTANCE.saveAnswer(app, s.uid, s.accessToken, p.paperId, p.questions[0].questionId, "2020-07-16T10:20:30.000Z", arrayListOf(p.questions[0].correctAnswers[0]), false, it) }
        if (submit) call { PaperApi.INSTANCE.exitPaper(app, s.uid, s.accessToken, p.paperId, true, it) }
    }

    /** Fay, on a family plan, with Ann as her child. */
    private fun family() {
        val fay = server.addUser("fay@example.com", null, "secret12", "Fay", 5).apply { emailVerified = true }
        // The membership began a minute ago and ends a day from now, so it is active while the
        // test runs.
        fay.memberships += BackendServer.Membership(1, 3, Instant.now().minusSeconds(60), Instant.now().plusSeconds(86400), "card")
        // Linking Ann to Fay's uid is what puts Ann on Fay's Manage Accounts.
        ann.parent = fay.uid
    }

    /** Ann's screen, as Fay reaches it from Manage Accounts (where a family owner starts). */
    private fun annAsFaysChild() {
        start("fay@example.com")
        shown<ManageAccountsFragment>()
        tap("Ann")
        shown<ChildAccountsFragment>()
        // The child screen fills its name in after its view exists, so the wait is on the name
        // rather than on the fragment alone.
        until { text(R.id.lblName) == "Ann" }
    }

    /** Fay's assign form for Ann, from Ann's screen. */
    private fun assignForm() {
        family()
        annAsFaysChild()
        click(R.id.btnAssignPaper)
        shown<AssignPaperFragment>()
    }

    /** Picks [item] from the list that [field] opens, once the screen's loads are over. */
    private fun pick(field: Int, item: String) {
        until { ShadowDialog.getShownDialogs().none { it is LoadingDialog && it.isShowing } }
        click(field)
        // The list opens in a dialog outside the fragment's view, so the search starts at the
        // dialog's decor view.
        tap(item, dialog<SearchableListDialog>())
    }

    /**
     * The content text of the first correct answer, which is what tap looks for on screen.
     */
    private fun right(q: Question) = q.correctAnswers[0].content

    /** Main's lifecycle as the device drives it: launch() leaves its controller with its shadow only. */
    private fun lifecycle() = ReflectionHelpers.getField<ActivityController<*>>(shadowOf(main), "controller")

    /** The items that [grid] lists, its header and footer aside. */
    private fun listed(grid: GridView) = (grid.adapter as? WrapperListAdapter)?.wrappedAdapter?.count ?: 0

    /** [name]'s avatar in the past papers' strip of accounts. */
    private fun avatar(name: String) = (find(top(), name)!!.parent as View).findViewById<View>(R.id.layoutAvatar)

    /**
     * Advancing the looper's clock runs every task posted with a delay up to then, which is how
     * the paper timers fire.
     */
    private fun passMinutes(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    @Test
    fun homeListsTheSubjectsOfTheChosenGradeAndARevisionPaperStartsOnATopicOfIt() {
        start()
        until { frames(); find(top(), "Mathematics") != null } // Home has put the profile's grade first
        tap("Primary 3") // grade 2
        tap("Mathematics")
        shown<ModeSelectFragment>()
        assertEquals("P3 Mathematics", text(R.id.lblSubHeader))
        click(R.id.imagebtnRevision)
        shown<TopicSelectFragment>()
        tap("Fractions")
        shown<DifficultySelectFragment>()
        click(R.id.btnEasy)
        shown<PaperSummaryFragment>()
        click(R.id.btnStart)
        val paper = shown<PaperFragment>().requireArguments().getSerializable("bundle_paperdata") as PaperData
        // Revision is mode "topic" and easy is difficulty 1; grade 2 is the Primary 3 picked
        // above.
        assertEquals(listOf("topic", "Fractions", 1, 2), listOf(paper.mode, paper.topic!!.label, paper.difficulty, paper.grade))
        // A revision paper has no timer to show.
        assertEquals(View.GONE, top().findViewById<View>(R.id.lblTimer).visibility)
    }

    @Test
    fun answersAndBookmarksAreSavedAsGivenAndTheNavigatorGoesBackToAQuestion() {
        start()
        val paper = startPaper(R.id.imagebtnAssessment)
        // The first question is answered right, and the second is bookmarked, answered wrong and
        // then left for the third.
        tap(right(paper.questions[0]))
        click(R.id.btnNext)
        click(R.id.btnBookmark)
        tap(paper.questions[1].wrongAnswers[0].content)
        click(R.id.btnNext)
        click(R.id.btnNavigation)
        val navigator = dialog<PaperNavigatorDialog>()
        // Two of the four questions are answered, so 50%.
        assertEquals("50% Completed", text(R.id.lblProgressValue, navigator))
        // The navigator numbers its questions from 1, so "1" goes back to the first.
        tap("1", navigator)
        assertEquals("01 / 04", text(R.id.lblQnNo))
        assertTrue((find(top(), right(paper.questions[0])) as RadioButton).isChecked)
        // Answers reach the server on their own requests, so the wait lasts until the second one
        // is stored.
        until { onServer(paper).questions[1].chosenAnswer != null }
        val saved = onServer(paper)
        assertEquals(listOf(true, false), saved.questions.take(2).map { it.chosenAnswer!!.isAnsweredCorrectly })
        // The bookmark on the second question is stored as index 1.
        assertEquals(listOf(1), saved.bookmarkedQuestions)
    }

    @Test
    fun submittingMarksTheAnswersGivenAndTheResultsReviewButtonOpensTheirReview() {
        start()
        val paper = startPaper(R.id.imagebtnAssessment)
        tap(right(paper.questions[0]))
        click(R.id.btnNext)
        tap(right(paper.questions[1])) // still on screen when submitted
        click(R.id.btnNavigation)
        click(R.id.btnSubmit, dialog<PaperNavigatorDialog>())
        click(R.id.btn_ok, dialog<ConfirmDialog>())
        shown<HomeFragment>()
        val results = dialog<ResultsDialog>()
        // Both answers given were right, out of the four questions.
        assertEquals("2 out of 4 Correct", text(R.id.lblScoreText, results))
        click(R.id.btnReview, results)
        shown<ReviewFragment>()
        // The review's navigator repeats the score from the results.
        assertEquals("2 out of 4 Correct", text(R.id.lblScore, dialog<ReviewNavigatorDialog>()))
    }

    @Test
    fun aPaperOnShapesShowsItsPicturesZoomsOneAndMarksAndReviewsAPictureAnswer() {
        start()
        until { frames(); find(top(), "Mathematics") != null }
        tap("Primary 3") // grade 2
        val paper = startPaper(R.id.imagebtnRevision, "Shapes")
        val failed = app.getDrawable(R.drawable.loading_image)!!.intrinsicWidth // the error image's, unlike a served picture's
        // A picture counts as loaded only when it is shown as a bitmap whose width differs from
        // the error image's.
        fun loaded(id: Int, root: View = top()) = root.findViewById<ImageView?>(id)?.run { isShown && drawable is BitmapDrawable && drawable.intrinsicWidth != failed } == true
        // The answer grid gets its selection only after it has more than two items.
        fun scroll(to: (GridView) -> Int) = top().findViewById<GridView>(R.id.gridImageAnswers).run { until { frames(); count > 2 }; setSelection(to(this)) }
        // The clicks below take the paper's picture question to be either its first or its second;
        // the other question is the one answered with pictures.
        val pictured = paper.questions.indexOfFirst { it.questionImage != null }
        if (pictured == 1) click(R.id.btnNext)
        until { frames(); loaded(R.id.imageInstruction) && loaded(R.id.imageQuestion) }
        click(R.id.imageQuestion)
        until { frames(); top().findViewById<View>(R.id.layoutZoomView).isShown }
        assertTrue(top().findViewById<ImageView>(R.id.expandedImageView).drawable is BitmapDrawable)
        click(R.id.btnCloseZoom)
        tap(right(paper.questions[pictured]))
        // On to the other question, whose answers are pictures.
        click(if (pictured == 0) R.id.btnNext else R.id.btnBack)
        scroll { it.count - 1 } // to the pictures below the question
        until { frames(); find(top(), "Circle")?.let { loaded(R.id.imageAnswer, it.parent as View) } == true }
        (find(top(), "Circle")!!.parent as View).findViewById<View>(R.id.frameZoom).performClick() // its Zoom
        // Zooming into an answer's picture offers a button to select that answer.
        until { frames(); top().findViewById<View>(R.id.btnSelectAnswer).isShown }
        assertTrue(top().findViewById<View>(R.id.btnSelectAnswer).isShown)
        click(R.id.btnCloseZoom)
        tap("Square") // chosen in the grid
        click(R.id.btnNavigation)
        click(R.id.btnSubmit, dialog<PaperNavigatorDialog>())
        click(R.id.btn_ok, dialog<ConfirmDialog>())
        val results = dialog<ResultsDialog>()
        // The picture question was answered right and Square is wrong, so 1 of 2.
        assertEquals("1 out of 2 Correct", text(R.id.lblScoreText, results))
        click(R.id.btnReview, results)
        shown<ReviewFragment>()
        // The navigator counts from 1, so the other question's number is 2 - pictured: "2" when
        // the picture question is first, "1" when it is second.
        tap("${2 - pictured}", dialog<ReviewNavigatorDialog>())
        scroll { 2 } // the first line of pictures, after the question's
        // In review, the label of each picture answer gets its status on a new line, in brackets.
        until { frames(); find(top(), "Circle\n(${app.getString(R.string.txt_correct_answer)})") != null }
        assertTrue(find(top(), "Square\n(${app.getString(R.string.txt_your_answer)})")!!.isShown)
        scroll { it.count - 1 } // the explanation below them
        until { frames(); loaded(R.id.imageExplanation) }
        assertTrue(loaded(R.id.imageExplanation))
        // Back to the picture question.
        click(if (pictured == 0) R.id.btnBack else R.id.btnNext)
        assertEquals(0, listed(top().findViewById(R.id.gridImageAnswers))) // no pictures as answers under its text ones
        // Back to the top, where the instruction and question pictures are.
        scroll { 0 }
        until { frames(); loaded(R.id.imageInstruction) && loaded(R.id.imageQuestion) }
        assertTrue(loaded(R.id.imageInstruction) && loaded(R.id.imageQuestion))
    }

    @Test
    fun quittingLeavesThePaperOpenWithItsAnswersAndShowsNoResults() {
        start()
        val paper = startPaper(R.id.imagebtnAssessment)
        tap(right(paper.questions[0]))
        click(R.id.btnNext)
        click(R.id.btnNavigation)
        click(R.id.btnExit, dialog<PaperNavigatorDialog>())
        click(R.id.btn_ok, dialog<ConfirmDialog>())
        shown<HomeFragment>()
        val profile = call { UserApi.companion.getUser(app, MainActivity.member.uid, MainActivity.member.accessToken, it) }
        assertEquals(paper.paperId, profile.getJSONObject("currentlyDoing").getString("_id"))
        assertTrue(onServer(paper).questions[0].chosenAnswer!!.isAnsweredCorrectly)
        assertFalse(ShadowDialog.getShownDialogs().any { it is ResultsDialog })
    }

    @Test
    fun aPaperAServerErrorWithNoErrorObjectRefusesShowsAnErrorInsteadOfCrashing() {
        start()
        tap("Mathematics")
        shown<ModeSelectFragment>()
        click(R.id.imagebtnAssessment)
        shown<DifficultySelectFragment>()
        click(R.id.btnEasy)
        shown<PaperSummaryFragment>()
        // The replacement answers every request with 500 and a body that holds only a message.
        server.outage = 500 to JSONObject().put("message", "Internal Server Error")
        // Cleared so that a toast from earlier cannot end the wait below.
        ShadowToast.reset()
        click(R.id.btnStart)
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.error_unexpected), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun whenTheTimeIsUpThePaperIsSubmittedWithTheAnswerOnScreen() {
        start()
        val paper = startPaper(R.id.imagebtnAssessment)
        tap(right(paper.questions[0]))
        // Forty-five minutes run the paper's countdown out; only the first question had an answer
        // on screen, so 1 of 4.
        passMinutes(45)
        assertEquals("1 out of 4 Correct", text(R.id.lblScoreText, dialog<ResultsDialog>()))
    }

    @Test
    fun aPaperWhoseTimeRanOutWhileTheAppWasClosedIsSubmittedWhenItReopens() {
        start {
            server.clock = Clock.offset(Clock.systemUTC(), Duration.ofHours(-2)) // started two hours ago, for 45 minutes
            paperBy(it, submit = false)
            // Real time again, so the app sees that the paper's time has passed.
            server.clock = Clock.systemUTC()
        }
        // The one right answer that paperBy saved is all that is marked.
        assertEquals("1 out of 4 Correct", text(R.id.lblScoreText, dialog<ResultsDialog>()))
        shown<HomeFragment>()
    }

    @Test
    fun inATimeAttackEachQuestionHasAMinuteAndTheLastOnesEndSubmitsThePaper() {
        start()
        val paper = startPaper(R.id.imagebtnTime)
        // A time attack gives no navigator to jump between questions.
        assertEquals(View.INVISIBLE, top().findViewById<View>(R.id.btnNavigation).visibility)
        tap(right(paper.questions[0]))
        // One minute ends the first question and moves on to the second.
        passMinutes(1)
        assertEquals("02 / 04", text(R.id.lblQnNo))
        // Three more minutes end the other three questions, which submits the paper with its one
        // right answer.
        passMinutes(3)
        assertEquals("1 out of 4 Correct", text(R.id.lblScoreText, dialog<ResultsDialog>()))
    }

    @Test
    fun aFinishedPaperIsReviewedFromPastPapersWithItsMarks() {
        start { paperBy(it) }
        click(R.id.btnMenu)
        // The drawer is not in the fragment's view, so the search starts at the window's decor
        // view.
        tap("Past Papers", main.window.decorView)
        shown<StudentPastPapersFragment>()
        tap("Assessment - Mathematics")
        shown<ReviewFragment>()
        assertEquals("1 out of 4 Correct", text(R.id.lblScore, dialog<ReviewNavigatorDialog>()))
        assertEquals(app.getString(R.string.txt_your_answer), text(R.id.lblAnswer1Status))
    }

    @Test
    fun pastPapersPageInTheRestAtTheEndOfTheListAndStopAfterAShortPage() {
        lateinit var session: AuthSession
        // Sixty-one submitted papers, none of them answered.
        start { session = it; repeat(61) { paperBy(session, answer = false) } }
        click(R.id.btnMenu)
        tap("Past Papers", main.window.decorView)
        shown<StudentPastPapersFragment>()
        val grid = top().findViewById<GridView>(R.id.gridContent)
        val papers = { listed(grid) }
        // The first page holds 60.
        until { papers() == 60 }
        // Selecting the last item scrolls to the end of the list, where the next page is asked
        // for.
        grid.setSelection(59)
        until { frames(); papers() == 61 }
        assertEquals(61, papers())
        assertTrue(grid.firstVisiblePosition > 0) // still at the end, where the page came in
        paperBy(session, answer = false) // the next page would now hold one more
        grid.setSelection(60)
        frames() // the layout that would start a next page, showing the footer's spinner until it comes
        // The page of one was short, so no further page comes in, even though the server now has
        // 62; the count stays 61.
        until { frames(); !spinning(grid) }
        assertEquals(61, papers())
    }

    @Test
    fun anAssignedPaperShowsOnHomeAndStartsFromItsSummary() {
        family()
        val fay = saveLogin("fay@example.com", "secret12")
        call { PaperApi.INSTANCE.createPaper(app, fay.uid, fay.accessToken, ann.uid, "2", "subject", 1, 5, 45, 30, "normal", -1, it) }
        start()
        tap("Assessment") // the e-assignments card
        shown<EAssignmentsFragment>()
        tap("Primary 6 Science")
        shown<PaperSummaryFragment>()
        click(R.id.btnStart)
        assertEquals("Science", (shown<PaperFragment>().requireArguments().getSerializable("bundle_paperdata") as PaperData).subject!!.label)
        // The assignment, once started, is no longer among Ann's assignments.
        assertEquals(0, list { PaperApi.INSTANCE.getAssignments(app, MainActivity.member.uid, MainActivity.member.accessToken, 60, 0, it) }.length())
    }

    @Test
    fun aFamilyOwnerSeesAChildsPastPapersAndThenHerOwn() {
        family()
        paperBy(saveLogin("ann@example.com", "secret12"))
        annAsFaysChild()
        click(R.id.btnPastPapers)
        shown<PastPapersFragment>()
        // The child's past papers come in after the screen is shown.
        until { find(top(), "Assessment - Mathematics") != null }
        assertTrue(find(top(), "Assessment - Mathematics") != null)
        // Fay's own past papers: she has none.
        avatar("Fay").performClick()
        until { top().findViewById<View>(R.id.layoutNoPapers).isShown }
        assertEquals(null, find(top(), "Assessment - Mathematics"))
        assertEquals(View.VISIBLE, top().findViewById<View>(R.id.layoutNoPapers).visibility)
        avatar("Ann").performClick()
        // Ann's answer comes back after Fay has been chosen again, and must not replace Fay's
        // empty list.
        avatar("Fay").performClick() // before Ann's papers are back
        // No spinner left means every request started by the two taps has come back.
        until { frames(); !spinning(top()) }
        assertEquals(View.VISIBLE, top().findViewById<View>(R.id.layoutNoPapers).visibility)
    }

    @Test
    fun aFamilyOwnerPagingThroughAChildsPastPapersKeepsHerPlace() {
        family()
        val child = saveLogin("ann@example.com", "secret12")
        repeat(61) { paperBy(child, answer = false) }
        annAsFaysChild()
        click(R.id.btnPastPapers)
        val grid = shown<PastPapersFragment>().view!!.findViewById<GridView>(R.id.gridContent)
        // At least the first 60 must be listed before the grid is scrolled to its end.
        until { listed(grid) >= 60 }
        grid.setSelection(59)
        until { frames(); listed(grid) == 61 }
        assertTrue(grid.firstVisiblePosition > 0)
    }

    @Test
    fun aFamilyOwnerAssignsARevisionPaperOnATopicToAChild() {
        assignForm()
        // The form opens with the child chosen and in revision mode.
        assertEquals(listOf("Ann", "Revision"), listOf(text(R.id.lblAssigneeValue), text(R.id.textMode)))
        pick(R.id.textSubject, "Science")
        pick(R.id.textTopic, "Plants")
        click(R.id.btnStart)
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Primary 6 Science paper (Plants) assigned to Ann.", ShadowToast.getTextOfLatestToast())
        // A separate sign-in as Ann, with another device id, reads the assignment as she would.
        val child = AuthSession(call { UserApi.companion.signIn(app, "ann@example.com", "secret12", it, false, "device-2") })
        val assigned = list { PaperApi.INSTANCE.getAssignments(app, child.uid, child.accessToken, 60, 0, it) }.getJSONObject(0)
        // Grade 5 matches the toast's Primary 6, and revision is stored as mode "topic".
        assertEquals(listOf("Plants", 5, "topic"), listOf(assigned.getJSONObject("topic").getString("label"), assigned.getInt("grade"), assigned.getString("mode")))
    }

    @Test
    fun changingTheGradeOfAnAssignmentDropsItsSubjectAndStartWaitsForAnother() {
        assignForm()
        pick(R.id.textMode, "Assessment")
        pick(R.id.textSubject, "Science")
        assertTrue(top().findViewById<View>(R.id.btnStart).isEnabled)
        // A grade change clears the subject, and Start stays disabled until another is picked.
        pick(R.id.textGrade, "Primary 4")
        assertEquals("", text(R.id.textSubject))
        assertFalse(top().findViewById<View>(R.id.btnStart).isEnabled)
    }

    @Test
    fun aTimeAttackLeftByExitingTheAppStopsItsClock() {
        start()
        val paper = startPaper(R.id.imagebtnTime)
        // Back on a paper asks whether to exit.
        main.onBackPressed()
        click(R.id.btn_ok, dialog<ConfirmDialog>()) // exit
        // The rest of main's lifecycle, as if the app were closed.
        lifecycle().pause().stop().destroy()
        passMinutes(4) // its questions' minutes, with no screen left
        val profile = call { UserApi.companion.getUser(app, MainActivity.member.uid, MainActivity.member.accessToken, it) }
        assertEquals(paper.paperId, profile.getJSONObject("currentlyDoing").getString("_id")) // open, for the app's next start
    }

    @Test
    fun feedbackFromTheDrawerReachesTheServerWithTheNameAndEmailFilledIn() {
        start()
        click(R.id.btnMenu)
        tap("Contact", main.window.decorView)
        shown<ContactUsFragment>()
        // With the form empty, submitting only shows the required-fields toast.
        click(R.id.btnSubmit)
        assertEquals(app.getString(R.string.msg_requiredfields), ShadowToast.getTextOfLatestToast())
        pick(R.id.textTopic, "Question content")
        top().findViewById<TextView>(R.id.textComments).text = "More \"word problems\" please"
        server.outage = 500 to JSONObject().put("message", "Internal Server Error") // a refusal with no error object
        click(R.id.btnSubmit)
        // The wait is for this exact toast, since the required-fields one is already the latest.
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_unexpected) }
        assertEquals(app.getString(R.string.error_unexpected), ShadowToast.getTextOfLatestToast())
        // With the outage over, the same form is sent again, and the app returns to Home.
        server.outage = null
        click(R.id.btnSubmit)
        shown<HomeFragment>()
        assertEquals(app.getString(R.string.msg_commentssent), ShadowToast.getTextOfLatestToast())
        // Only the second, successful send is stored, so exactly one feedback record exists.
        val sent = server.feedback.single()
        assertEquals(listOf("Ann", "ann@example.com", "Question content", "More \"word problems\" please"),
            listOf("name", "email", "subject", "body").map { sent.getString(it) })
    }
}
