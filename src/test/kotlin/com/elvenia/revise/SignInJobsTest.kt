/*
 * Each test adds users to server, starts the app with launch() or builds Splash directly, clicks
 * views and types into dialog fields, and uses until to wait for toasts or dialogs that come
 * later. RunApp.next then runs the main looper until the screen starts another activity and
 * returns that activity, so the landing screen is checked by its type. Results are read from
 * shared state: the latest toast, the latest dialog, the uid in prefs, and MainActivity.member and
 * isTrialMode. Tests of a refusal make the wrong attempt first and then correct it on the same
 * dialog, because each toast check reads only the latest toast.
 */
package com.elvenia.revise

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.elvenia.revise.account.MyAccountFragment
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.activity.SignInActivity
import com.elvenia.revise.activity.Splash
import com.elvenia.revise.dialog2.WebViewDialog
import com.elvenia.revise.dialog3.SearchableListDialog
import com.elvenia.revise.login.OAuthDialog
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The sign-in screen's jobs as its buttons reach them, against the backend replacement: mobile (J3), Facebook (J4),
 *  forgotten password (J5), registration (J6) and leaving the app (J33); and the start's offline and spent-login branches (J1). */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest : JobTest() {
    /**
     * The cast throws if launch() lands on another screen, so a test that needs the sign-in screen
     * fails at once.
     */
    private fun signInScreen() = launch() as SignInActivity

    /** Picks row [row] of the list dialog just opened (country or grade picker). */
    private fun pick(row: Int) {
        // The main looper is idled first, so work posted by the click that opened the dialog has
        // run before the row is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.popup_listView)
        // The row index serves as both position and id. getChildAt counts only the visible
        // children, so it matches the position only while the list starts at its first item, as a
        // list that has just opened does.
        list.performItemClick(list.getChildAt(row), row, row.toLong())
    }

    @Test
    fun signingInByMobileWithAPickedCountryOpensTheMainScreen() {
        // Bob's stored password is secret12, so the secret13 attempt below is refused before the
        // right one is typed.
        val bob = server.addUser(null, "+44 7700900123", "secret12", "Bob", 4)
        val signIn = signInScreen()
        signIn.findViewById<TextView>(R.id.btnMobile).performClick()
        signIn.signInViaMobileDialog.run {
            // The search field narrows the country list before the first row is picked, so that
            // row is the country matching the text.
            countryCodeButton.performClick()
            (ShadowDialog.getLatestDialog() as SearchableListDialog).searchField.setText("kingdom")
            pick(0) // United Kingdom, +44
            mobileField.setText("7700900123")
            passwordField.setText("secret13")
            signInButton.performClick()
            // Robolectric clears toasts between tests, so the first toast seen here is the
            // refusal.
            until { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(app.getString(R.string.error_invalidsignin_phone), ShadowToast.getTextOfLatestToast())
            passwordField.setText("secret12")
            signInButton.performClick()
        }
        // RunApp.next returns null if no activity starts within its default 20 seconds, so a
        // sign-in that fails breaks this assertion instead of hanging.
        assertTrue(RunApp.next(signIn) is MainActivity)
        // Success is checked in three places: the started screen, the uid saved in prefs and the
        // name in MainActivity.member.
        assertEquals(bob.uid, prefs.getString("uid", null))
        assertEquals("Bob", MainActivity.member.userProfile.name)
    }

    @Test
    fun aFirstFacebookSignInMakesTheAccountAndOpensMyAccountAskingForAGrade() {
        val signIn = signInScreen()
        signIn.findViewById<TextView>(R.id.btnFacebook).performClick()
        val dialog = ShadowDialog.getLatestDialog() as OAuthDialog
        // The browser's part: the OAuth page answers with a redirect, which the web view hands to its client.
        val page = URL(shadowOf(dialog.webView).lastLoadedUrl)
        // Redirects are not followed, so the Location header can be handed to the web view client
        // by hand.
        val redirect = (page.openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location") }
        // follow calls the client's String overload the way a WebView would on navigation.
        @Suppress("DEPRECATION")
        fun follow(url: String) = dialog.webView.webViewClient.shouldOverrideUrlLoading(dialog.webView, url)
        // A host whose name only begins with the base URL's is another site: its success page is loaded, not taken.
        follow(dialog.baseUrl + ".example.com/api/oauth/success?uid=u1&access_token=a1&refresh_token=r1")
        // The look-alike URL must leave the dialog open and not succeeded, which shows its tokens
        // were not taken.
        assertTrue(dialog.isShowing && !dialog.succeeded)
        // URL(page, redirect) resolves a relative Location against the OAuth page's address.
        follow(URL(page, redirect).toString())
        val main = RunApp.next(signIn) as MainActivity
        assertEquals(MainActivity.member.uid, prefs.getString("uid", null))
        // The new account comes back with grade -1 and an empty email, the state in which
        // MyAccountFragment is expected to open.
        assertEquals(listOf(-1, ""), MainActivity.member.userProfile.run { listOf(grade, email) })
        until { main.fragmentManager.findFragmentById(R.id.container) is MyAccountFragment }
        assertTrue(MainActivity.isTrialMode)
        main.openDrawer()
        // In trial mode openDrawer must leave the drawer closed. In the DrawerLayout stub the
        // drawer counts as open only while it is visible.
        assertFalse(main.drawer.isDrawerOpen(main.findViewById<View>(R.id.navigation_drawer)))
    }

    @Test
    fun aForgottenPasswordIsAskedForFromTheEmailDialog() {
        // Ann is added so that the email typed below belongs to an account on the server.
        server.addUser("ann@example.com", null, "secret12", "Ann", 5)
        val signIn = signInScreen()
        signIn.findViewById<TextView>(R.id.btnEmail).performClick()
        signIn.signInViaEmailDialog.forgotPasswordButton.performClick()
        val dialog = signIn.signInViaEmailDialog.forgotPasswordDialog
        assertTrue(dialog.isShowing)
        dialog.tf_email.setText("ann@example.com")
        dialog.btnSubmit.performClick()
        // The dialog closing marks the end of the request, so the toast is read only after it
        // closes.
        until { !dialog.isShowing }
        assertEquals(app.getString(R.string.msg_forgetpwdsubmit), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registeringShowsTheTermsThenSignsTheNewAccountInToTheMainScreen() {
        // Ann's email already exists, so the first registration attempt is expected to be refused
        // as a duplicate.
        server.addUser("ann@example.com", null, "secret12", "Ann", 5)
        val signIn = signInScreen()
        signIn.findViewById<TextView>(R.id.btnRegister).performClick()
        signIn.registerDialog.run {
            termsLabel.performClick()
            val terms = ShadowDialog.getLatestDialog() as WebViewDialog
            assertTrue(shadowOf(terms.webView).lastLoadedUrl.endsWith("/terms-and-conditions"))
            terms.backButton.performClick()
            // The double quotes in the name are checked at the end to come back unchanged in the
            // profile.
            nameInput.setText("Dee \"D\" Tan")
            mobileInput.setText("91234567")
            gradeInput.performClick()
            // Row 1 of the grade picker is expected back as grade 3 in the profile.
            pick(1) // Primary 4
            passwordInput.setText("Se\"cret-12")
            confirmPasswordInput.setText("Se\"cret-12")
            // Clicking the terms row accepts the terms. Without it, registration stops at
            // error_terms, as SignInDialogsTest checks.
            termsLayout.performClick()
            emailInput.setText("ann@example.com")
            registerButton.performClick()
            until { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(app.getString(R.string.error_emailalrdyexists), ShadowToast.getTextOfLatestToast())
            emailInput.setText("dee@example.com")
            server.outage = 500 to JSONObject().put("message", "Internal Server Error") // a refusal with no error object
            registerButton.performClick()
            // The wait looks for this exact text, because the duplicate-email toast stays the
            // latest one until the new toast appears.
            until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_unexpected) }
            assertEquals(app.getString(R.string.error_unexpected), ShadowToast.getTextOfLatestToast())
            // Clearing the outage lets the third attempt, with the new email, go through.
            server.outage = null
            registerButton.performClick()
        }
        assertTrue(RunApp.next(signIn) is MainActivity)
        assertEquals(MainActivity.member.uid, prefs.getString("uid", null))
        MainActivity.member.userProfile.run {
            assertEquals("Dee \"D\" Tan", name)
            assertEquals(3, grade)
            assertEquals("91234567", phoneNumber)
        }
    }

    @Test
    fun backOnTheSignInScreenAndAtMainsRootAsksThenLeaves() {
        val signIn = signInScreen()
        // The first back press only opens a confirmation dialog. The activity finishes on its OK
        // button.
        signIn.onBackPressed()
        assertFalse(signIn.isFinishing)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_ok).performClick()
        assertTrue(signIn.isFinishing)

        // With a verified account and a saved login, this launch is expected to reach
        // MainActivity, as the cast requires.
        server.addUser("ann@example.com", null, "secret12", "Ann", 5).emailVerified = true
        saveLogin("ann@example.com", "secret12")
        val main = launch() as MainActivity
        main.onBackPressed()
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.msg_exitapp), confirm.findViewById<TextView>(R.id.popup_msg2).text.toString())
        confirm.findViewById<TextView>(R.id.btn_ok).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun anOfflineStartRetriesAndASpentLoginLeadsToSignIn() {
        // A saved login whose refresh token is "spent", which the test expects to end in
        // error_tokenexpired.
        prefs.edit().putString("uid", "ann").putString("refresh token", "spent").putBoolean("login state", true).commit()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The real network info is kept so it can be restored before the retry.
        val online = connectivity.activeNetworkInfo
        val network = shadowOf(connectivity)
        network.setActiveNetworkInfo(null)
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        // When there is no dialog, toString on the null text gives "null", so shown is false
        // rather than throwing.
        fun shown(message: Int) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.popup_msg2)?.text.toString() == app.getString(message)
        assertTrue(shown(R.string.error_network))
        network.setActiveNetworkInfo(online)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_ok).performClick() // Retry
        until { shown(R.string.error_tokenexpired) }
        // The default true makes a missing key fail this check, so the login state must actually
        // be stored as false.
        assertFalse(prefs.getBoolean("login state", true))
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_ok).performClick()
        assertTrue(RunApp.next(splash) is SignInActivity)
    }
}
