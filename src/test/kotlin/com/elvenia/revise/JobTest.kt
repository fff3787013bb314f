/*
 * Each test gets a fresh backend replacement, started before it and stopped after it. Tests drive
 * the app by running the main looper until a condition holds, and reach the API through callbacks
 * that call waits on. saveLogin signs in through that API and writes the session to the
 * preferences, so a launch after it starts signed in.
 */
package com.elvenia.revise

import android.app.Activity
import android.content.Context
import android.os.Looper
import backend.BackendServer
import com.elvenia.revise.activity.Splash
import com.elvenia.revise.api.UserApi
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.model.AuthSession
import java.net.URI
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the jobs' tests share: the backend replacement on prod_url's port, the app's preferences, the main looper run
 *  until a condition holds, the program started from its launcher, and a login saved as the sign-in screen saves it. */
abstract class JobTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected val prefs = app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
    protected lateinit var server: BackendServer

    @Before
    fun startServer() {
        // The replacement listens on prod_url's port, so the app's own requests reach it.
        server = BackendServer.start(URI(app.getString(R.string.prod_url)).port, app.getString(R.string.apiKey))
    }

    @After
    fun stopServer() = server.stop()

    protected fun until(done: () -> Boolean) {
        // When the 20 seconds run out, until returns without failing, so the caller's next step or
        // assertion is what fails.
        val end = System.currentTimeMillis() + 20_000
        // Idling runs the tasks posted to the main looper, where callbacks arrive; the 5 ms sleep
        // lets background threads move on between checks.
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    /**
     * The launcher's Splash is set up through its lifecycle and handed to RunApp.next, whose
     * result must not be null.
     */
    protected fun launch(): Activity = RunApp.next(Robolectric.buildActivity(Splash::class.java).setup().get())!!

    protected fun saveLogin(email: String, password: String, byMobile: Boolean = false): AuthSession {
        val session = AuthSession(call { UserApi.companion.signIn(app, email, password, it, byMobile, "device-1") })
        prefs.edit().putString("uid", session.uid).putString("refresh token", session.refreshToken).putBoolean("login state", true).commit()
        return session
    }

    /**
     * The callback stores the finished request and returns null. If no answer comes within until's
     * limit, or it has no JSON object, the !! fails the test.
     */
    protected fun call(send: (DataCallback) -> Unit): JSONObject {
        var done: ApiRequest? = null
        send(DataCallback { done = it; null })
        until { done != null }
        return done!!.response!!.jsonResult!!
    }
}
