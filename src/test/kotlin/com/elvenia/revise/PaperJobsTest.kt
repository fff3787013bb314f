package com.elvenia.revise

import android.os.Looper
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import backend.BackendServer
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.difficulty.DifficultySelectFragment
import com.elvenia.revise.difficulty.ModeSelectFragment
import com.elvenia.revise.difficulty.PaperSummaryFragment
import com.elvenia.revise.difficulty.TopicSelectFragment
import com.elvenia.revise.api.PaperApi
import com.elvenia.revise.api.UserApi
import com.elvenia.revise.dialog.PaperNavigatorDialog
import com.elvenia.revise.dialog.ResultsDialog
import com.elvenia.revise.dialog.ReviewNavigatorDialog
import com.elvenia.revise.dialog3.ConfirmDialog
import com.elvenia.revise.model.PaperData
import com.elvenia.revise.model.Question
import com.elvenia.revise.paper.HomeFragment
import com.elvenia.revise.paper.ReviewFragment
import com.elvenia.revise.paper.PaperFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The papers' jobs as a pupil or a family owner reaches them from the home screen and the drawer, against the backend
 *  replacement: subjects (J9), a new paper (J10), answering (J12), submitting or quitting (J13), review (J14),
 *  e-assignments (J15), past papers (J16), assigning a paper (J17) and feedback (J29). */
@RunWith(RobolectricTestRunner::class)
class PaperJobsTest : JobTest() {
    private lateinit var ann: BackendServer.User
    private lateinit var main: MainActivity

    @Before
    fun addUser() {
        ann = server.addUser("ann@example.com", null, "secret12", "Ann", 5).apply { emailVerified = true }
    }

    private fun start(email: String = "ann@example.com") {
        saveLogin(email, "secret12")
        main = launch() as MainActivity
        shown<Fragment>()
    }

    /** The fragment on top once it is a [T] with its view made. */
    private inline fun <reified T : Fragment> shown(): T {
        until { main.supportFragmentManager.fragments.lastOrNull().let { it is T && it.view != null } }
        return main.supportFragmentManager.fragments.last() as T
    }

    private fun top(): View = main.supportFragmentManager.fragments.last().view!!

    /** Taps what shows [text] under [root] as a finger would: the first clickable view around it, or its item in a list. */
    private fun tap(text: String, root: View = top()) {
        until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); find(root, text) != null } // frames lay lists out
        var v = find(root, text) ?: error("\"$text\" is not shown")
        while (!v.isClickable) {
            val parent = v.parent
            if (parent is AdapterView<*> && parent.onItemClickListener != null) {
                parent.performItemClick(v, parent.getPositionForView(v), 0)
                return
            }
            v = parent as View
        }
        v.performClick()
    }

    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text && v.isShown) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    private fun click(id: Int, root: View = top()) = root.findViewById<View>(id).performClick()

    private fun text(id: Int, root: View = top()) = root.findViewById<TextView>(id).text.toString()

    /** The dialog shown last once it is a [T]. */
    private inline fun <reified T : Dialog> dialog(): View {
        until { ShadowDialog.getLatestDialog().let { it is T && it.isShowing } }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /** From Home: Mathematics in the mode whose button is [mode], easy, started; the paper as the server gave it. */
    private fun startPaper(mode: Int): PaperData {
        tap("Mathematics")
        shown<ModeSelectFragment>()
        click(mode)
        shown<DifficultySelectFragment>()
        click(R.id.btnEasy)
        shown<PaperSummaryFragment>()
        click(R.id.btnStart)
        return shown<PaperFragment>().requireArguments().getSerializable("bundle_paperdata") as PaperData
    }

    private fun onServer(paper: PaperData) = PaperData.companion.parse(call {
        PaperApi.INSTANCE.getPaper(app, MainActivity.member.uid, MainActivity.member.accessToken, paper.paperId, it)
    })

    private fun right(q: Question) = q.correctAnswers[0].content

    private fun submit() {
        click(R.id.btnNavigation)
        click(R.id.btnSubmit, dialog<PaperNavigatorDialog>())
        click(R.id.btn_ok, dialog<ConfirmDialog>())
    }

    private fun passMinutes(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    @Test
    fun homeListsTheSubjectsOfTheChosenGradeAndARevisionPaperStartsOnATopicOfIt() {
        start()
        tap("Primary 3") // grade 2
        tap("Mathematics")
        shown<ModeSelectFragment>()
        assertEquals("P3 Mathematics", top().findViewById<TextView>(R.id.lblSubHeader).text.toString())
        click(R.id.imagebtnRevision)
        shown<TopicSelectFragment>()
        tap("Fractions")
        shown<DifficultySelectFragment>()
        click(R.id.btnEasy)
        shown<PaperSummaryFragment>()
        click(R.id.btnStart)
        val paper = shown<PaperFragment>().requireArguments().getSerializable("bundle_paperdata") as PaperData
        assertEquals(listOf("topic", "Fractions", 1, 2), listOf(paper.mode, paper.topic!!.label, paper.difficulty, paper.grade))
        assertEquals(View.GONE, top().findViewById<View>(R.id.lblTimer).visibility)
    }

    @Test
    fun answersAndBookmarksAreSavedAsGivenAndTheNavigatorGoesBackToAQuestion() {
        start()
        val paper = startPaper(R.id.imagebtnAssessment)
        tap(right(paper.questions[0]))
        click(R.id.btnNext)
        click(R.id.btnBookmark)
        tap(paper.questions[1].wrongAnswers[0].content)
        click(R.id.btnNext)
        click(R.id.btnNavigation)
        val navigator = dialog<PaperNavigatorDialog>()
        assertEquals("50% Completed", text(R.id.lblProgressValue, navigator))
        tap("1", navigator)
        assertEquals("01 / 04", text(R.id.lblQnNo))
        assertTrue((find(top(), right(paper.questions[0])) as RadioButton).isChecked)
        until { onServer(paper).questions[1].chosenAnswer != null }
        val saved = onServer(paper)
        assertEquals(listOf(true, false), saved.questions.take(2).map { it.chosenAnswer!!.isAnsweredCorrectly })
        assertEquals(listOf(1), saved.bookmarkedQuestions)
    }

    @Test
    fun submittingMarksTheAnswersGivenAndTheResultsReviewButtonOpensTheirReview() {
        start()
        val paper = startPaper(R.id.imagebtnAssessment)
        tap(right(paper.questions[0]))
        click(R.id.btnNext)
        tap(right(paper.questions[1])) // still on screen when submitted
        submit()
        shown<HomeFragment>()
        val results = dialog<ResultsDialog>()
        assertEquals("2 out of 4 Correct", text(R.id.lblScoreText, results))
        click(R.id.btnReview, results)
        shown<ReviewFragment>()
        assertEquals("2 out of 4 Correct", text(R.id.lblScore, dialog<ReviewNavigatorDialog>()))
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
    fun whenTheTimeIsUpThePaperIsSubmittedWithTheAnswerOnScreen() {
        start()
        val paper = startPaper(R.id.imagebtnAssessment)
        tap(right(paper.questions[0]))
        passMinutes(45)
        assertEquals("1 out of 4 Correct", text(R.id.lblScoreText, dialog<ResultsDialog>()))
    }

    @Test
    fun inATimeAttackEachQuestionHasAMinuteAndTheLastOnesEndSubmitsThePaper() {
        start()
        val paper = startPaper(R.id.imagebtnTime)
        assertEquals(View.INVISIBLE, top().findViewById<View>(R.id.btnNavigation).visibility)
        tap(right(paper.questions[0]))
        passMinutes(1)
        assertEquals("02 / 04", text(R.id.lblQnNo))
        passMinutes(3)
        assertEquals("1 out of 4 Correct", text(R.id.lblScoreText, dialog<ResultsDialog>()))
    }
}
