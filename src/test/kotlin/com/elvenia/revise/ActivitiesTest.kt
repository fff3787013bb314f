/*
 * Checks the app's main activities under Robolectric against an in-process server: the splash,
 * sign-in and the main screen with its drawer, token renewal, upgrade, rating prompt and resumed
 * paper. Before each test one verified account is added; most tests save its login first, so
 * launch lands on the main screen, while those that save nothing land on sign-in. Some tests set a
 * server outage, shift the server's clock or seed preferences, then wait with until or settle for
 * the app's replies before asserting on screens, dialogs, toasts, preferences or the server's
 * user.
 */
package com.elvenia.revise

import android.os.Looper
import android.widget.TextView
import backend.BackendServer
import com.elvenia.revise.account.MyAccountFragment
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.activity.SignInActivity
import com.elvenia.revise.activity.Splash
import com.elvenia.revise.api.PaperApi
import com.elvenia.revise.dialog3.RatingDialog
import com.elvenia.revise.model.PaperData
import java.time.Clock
import java.time.Duration
import org.joda.time.DateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main activities' jobs as the launcher, the drawer and the home screen reach them, against the backend replacement:
 *  start (J1) and its store check, sign-in by e-mail (J2), the drawer's back stack, the session's renewal (J7), the resumed paper (J11), upgrade (J28), the rating prompt (J31) and sign-out (J32). */
@RunWith(RobolectricTestRunner::class)
class ActivitiesTest : JobTest() {
    /**
     * A fresh, verified account for every test, so e-mail sign-in and a restored login both find
     * it.
     */
    private lateinit var ann: BackendServer.User

    @Before
    fun addUser() {
        ann = server.addUser("ann@example.com", null, "secret12", "Ann", 5).apply { emailVerified = true }
    }

    /**
     * Saves this account's login; its result serves as the session for calling the server
     * directly.
     */
    private fun saveLogin() = saveLogin("ann@example.com", "secret12")

    @Test
    fun withNoSavedLoginSplashOpensTheSignInScreen() {
        assertTrue(launch() is SignInActivity)
    }

    @Test
    fun aStoreAnswerAfterTheSplashIsLeftStartsNothingAndAStoreVersionInWordsLetsTheStartGoOn() {
        // Created but never started, then finished, so the store answer reaches a splash that is
        // gone.
        val left = Robolectric.buildActivity(Splash::class.java).create().get()
        left.finish()
        assertNull(RunApp.next(left, 3))
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        // A version given in words instead of numbers; with no saved login the start goes on to
        // sign-in.
        splash.checkVersionUpdate("Varies with device")
        assertTrue(RunApp.next(splash) is SignInActivity)
    }

    @Test
    fun signingInByEmailSavesTheLoginAndOpensTheMainScreen() {
        val signIn = launch() as SignInActivity
        signIn.findViewById<TextView>(R.id.btnEmail).performClick()
        signIn.signInViaEmailDialog.run {
            emailField.setText("ann@example.com")
            passwordField.setText("secret12")
            signInButton.performClick()
        }
        assertTrue(RunApp.next(signIn) is MainActivity)
        // The uid and the login state are written to preferences.
        assertEquals(ann.uid, prefs.getString("uid", null))
        assertTrue(prefs.getBoolean("login state", false))
    }

    @Test
    fun aStartAndASignInAnsweredByAServerErrorWithNoErrorObjectShowAnErrorInsteadOfCrashing() {
        saveLogin()
        server.outage = 500 to JSONObject().put("message", "Internal Server Error")
        Robolectric.buildActivity(Splash::class.java).setup()
        val error = { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<TextView>(R.id.popup_msg)?.text == app.getString(R.string.error_header) } }
        until(error)
        // The start shows an error dialog instead of crashing.
        assertTrue(error())
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        signIn.findViewById<TextView>(R.id.btnEmail).performClick()
        signIn.signInViaEmailDialog.run {
            emailField.setText("ann@example.com")
            passwordField.setText("secret12")
            signInButton.performClick()
        }
        until { ShadowToast.getTextOfLatestToast() != null }
        // Sign-in meets the same outage and shows a toast.
        assertEquals(app.getString(R.string.error_again), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSavedLoginIsRestoredIntoTheMainScreen() {
        saveLogin()
        val main = launch()
        assertTrue(main is MainActivity)
        // The static member is filled from the saved login.
        assertEquals(ann.uid, MainActivity.member.uid)
        assertEquals("Ann", MainActivity.member.userProfile.name)
        // Only the home screen's fragment is present.
        assertEquals(listOf("HomePage"), (main as MainActivity).supportFragmentManager.fragments.map { it.tag })
    }

    @Test
    fun signOutFromTheDrawerForgetsTheLoginAndOpensSignIn() {
        saveLogin()
        val main = launch() as MainActivity
        main.navigateToMenuItem(4) // the last item of a student's drawer
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_ok).performClick()
        assertTrue(RunApp.next(main) is SignInActivity)
        assertFalse(prefs.getBoolean("login state", true))
        // Signing out clears the device the server holds for the user.
        assertEquals("", ann.deviceId)
    }

    @Test
    fun homeFromTheDrawerAfterAPageLeavesNoneForBackToPop() {
        saveLogin()
        val main = launch() as MainActivity
        main.navigateToMenuItem(1) // My Account
        shadowOf(Looper.getMainLooper()).idle()
        main.navigateToMenuItem(0) // Home
        shadowOf(Looper.getMainLooper()).idle()
        // Home from the drawer leaves nothing to pop, so Back asks to leave the app.
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
        main.onBackPressed()
        assertEquals(app.getString(R.string.msg_exitapp), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.popup_msg2).text.toString())
    }

    /** Runs the main looper until nothing has answered for a second: the screen's own loads are over. */
    private fun settle() {
        var answered = System.currentTimeMillis()
        // The same wait as in the account tests, with a one-second window.
        until { if (!shadowOf(Looper.getMainLooper()).isIdle) answered = System.currentTimeMillis(); System.currentTimeMillis() - answered > 1000 }
    }

    @Test
    fun anExpiredAccessTokenIsRenewedAndTheProfileReloadedBeforeTheCallerGoesOn() {
        saveLogin()
        val main = launch() as MainActivity
        settle()
        val token = MainActivity.member.accessToken
        // Two hours ahead, the saved token reads as expired to the server.
        server.clock = Clock.offset(Clock.systemUTC(), Duration.ofHours(2))
        ann.name = "Ann Lee"
        var reloaded = false
        // The callback only records that it ran; it yields null.
        MainActivity.refreshUserDetails { reloaded = true; null }
        until { reloaded }
        assertTrue(reloaded)
        assertNotEquals(token, MainActivity.member.accessToken)
        // The reloaded profile's new name shows in the drawer.
        assertEquals("Ann Lee", main.findViewById<TextView>(R.id.lblName).text.toString())

        server.clock = Clock.offset(Clock.systemUTC(), Duration.ofHours(4)) // My Account's two loads meet an expired token
        main.navigateToMenuItem(1)
        settle()
        assertTrue(main.fragmentManager.findFragmentById(R.id.container) is MyAccountFragment)
        // My Account loads after renewal without a token-expired dialog, and the login stays
        // saved.
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<TextView>(R.id.popup_msg2)?.text == app.getString(R.string.error_tokenexpired) })
        assertTrue(prefs.getBoolean("login state", false))
    }

    @Test
    fun anUpgradeTheStoreLeavesUnpaidChangesNoPlan() {
        saveLogin()
        val main = launch()
        main.findViewById<TextView>(R.id.lblUpgrade).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.msg_notpaid), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.popup_msg2).text)
        // An upgrade left unpaid leaves the account with no membership.
        assertTrue(ann.memberships.isEmpty())
    }

    @Test
    fun aDueRatingPromptIsPutOffThreeDaysByLater() {
        saveLogin()
        // Both dates long past and five attempts make the prompt due at launch.
        prefs.edit().putString("firstlaunchdate", "01-01-2020").putString("lastreviewrequestdate", "01-01-2020").putInt("paperattempts", 5).commit()
        launch()
        ShadowDialog.getShownDialogs().filterIsInstance<RatingDialog>().single().findViewById<TextView>(R.id.btnLater).performClick()
        // Later stores today plus three days, in dd-MM-yyyy.
        assertEquals(DateTime.now().plusDays(3).toString("dd-MM-yyyy"), prefs.getString("lastreviewrequestdate", null))
    }

    @Test
    fun anUnfinishedPaperIsResumedAtStartWithItsModeAsTitle() {
        val s = saveLogin()
        // A paper started before launch and left unfinished.
        val paper = PaperData.companion.parse(call { PaperApi.INSTANCE.createCustomPaper(app, s.uid, s.accessToken, "subject", 1, 5, 45, 30, "normal", "1", null, it) })
        val main = launch() as MainActivity
        until { main.supportFragmentManager.fragments.any { it.tag == "Paper" && it.view != null } }
        val fragment = main.supportFragmentManager.fragments.single { it.tag == "Paper" }
        // The resumed screen carries the same paper in its arguments.
        assertEquals(paper.paperId, (fragment.arguments!!.getSerializable("bundle_paperdata") as PaperData).paperId)
        assertEquals(app.getString(R.string.assessment), fragment.view!!.findViewById<TextView>(R.id.lblHeader).text.toString())
    }
}
