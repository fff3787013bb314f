package com.elvenia.revise

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.TextView
import backend.BackendServer
import com.elvenia.revise.activity.MainActivity
import com.elvenia.revise.activity.SignInActivity
import com.elvenia.revise.activity.Splash
import com.elvenia.revise.api.UserApi
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.model.AuthSession
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The program's start (J1) and sign-out (J32) as the launcher and the drawer reach them, against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
    private lateinit var server: BackendServer
    private lateinit var ann: BackendServer.User

    @Before
    fun start() {
        server = BackendServer.start(URI(app.getString(R.string.prod_url)).port, app.getString(R.string.apiKey))
        ann = server.addUser("ann@example.com", null, "secret12", "Ann", 5).apply { emailVerified = true }
    }

    @After
    fun stop() = server.stop()

    private fun launch(): Activity = RunApp.next(Robolectric.buildActivity(Splash::class.java).setup().get())!!

    /** A login saved as the sign-in screen saves it, from a sign-in through the API. */
    private fun saveLogin() {
        var done: ApiRequest? = null
        UserApi.companion.signIn(app, "ann@example.com", "secret12", DataCallback { done = it; null }, false, "device-1")
        while (done == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        val session = AuthSession(done!!.response!!.jsonResult)
        prefs.edit().putString("uid", session.uid).putString("refresh token", session.refreshToken).putBoolean("login state", true).commit()
    }

    @Test
    fun withNoSavedLoginSplashOpensTheSignInScreen() {
        assertTrue(launch() is SignInActivity)
    }

    @Test
    fun aSavedLoginIsRestoredIntoTheMainScreen() {
        saveLogin()
        val main = launch()
        assertTrue(main is MainActivity)
        assertEquals(ann.uid, MainActivity.member.uid)
        assertEquals("Ann", MainActivity.member.userProfile.name)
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
        assertEquals("", ann.deviceId)
    }
}
