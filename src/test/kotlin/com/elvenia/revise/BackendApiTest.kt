package com.elvenia.revise

import android.os.Looper
import backend.BackendServer
import com.elvenia.revise.api.PaperApi
import com.elvenia.revise.api.UserApi
import com.elvenia.revise.callback.DataCallback
import com.elvenia.revise.errors.ApiRequest
import com.elvenia.revise.errors.ErrorResponse
import com.elvenia.revise.errors.ResponseObject
import com.elvenia.revise.model.AuthSession
import com.elvenia.revise.model.PaperData
import com.elvenia.revise.model.ProfileInfo
import java.net.URI
import java.time.Clock
import java.time.Duration
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The API classes as the app calls them, against the backend replacement (stubs/backend) on prod_url's port. */
@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val users = UserApi.companion
    private val papers = PaperApi.INSTANCE
    private lateinit var server: BackendServer

    @Before
    fun start() {
        server = BackendServer.start(URI(app.getString(R.string.prod_url)).port, app.getString(R.string.apiKey))
        server.addUser("ann@example.com", null, "secret12", "Ann", 5)
    }

    @After
    fun stop() = server.stop()

    /** Sends one request; its callback comes on the main looper, which runs until the response is there. */
    private fun call(send: (DataCallback) -> Unit): ResponseObject {
        var done: ApiRequest? = null
        send(DataCallback { done = it; null })
        val end = System.currentTimeMillis() + 20_000
        while (done == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return done!!.response!!
    }

    private fun signIn(password: String = "secret12") = call { users.signIn(app, "ann@example.com", password, it, false, "device-1") }

    private fun errorCode(reply: ResponseObject) = ErrorResponse.Companion.parse(reply.jsonResult!!.getJSONObject("error")).errorCode

    private fun later(by: Duration) {
        server.clock = Clock.offset(Clock.systemUTC(), by)
    }

    @Test
    fun signInThenLoadTheProfile() {
        val session = AuthSession(signIn().jsonResult)
        val reply = call { users.getUser(app, session.uid, session.accessToken, it) }
        assertEquals(200, reply.responseCode)
        val profile = (ProfileInfo.Companion as ProfileInfo.Companion).parse(reply.jsonResult!!)
        assertEquals("Ann", profile.name)
        assertEquals(5, profile.grade)
    }

    @Test
    fun expiredAccessTokenIsRefusedAndTheRefreshedOneAccepted() {
        val session = AuthSession(signIn().jsonResult)
        later(Duration.ofHours(2))
        assertEquals("access-token-expired", errorCode(call { users.getUser(app, session.uid, session.accessToken, it) }))
        val renewed = call { users.refreshToken(app, session.uid, session.refreshToken, it) }.jsonResult!!.getString("accessToken")
        assertEquals(200, call { users.getUser(app, session.uid, renewed, it) }.responseCode)
    }

    @Test
    fun paperIsCreatedAnsweredAndMarkedOnExit() {
        val s = AuthSession(signIn().jsonResult)
        val paper = PaperData.companion.parse(call { papers.createCustomPaper(app, s.uid, s.accessToken, "subject", 1, 5, 45, 30, "normal", "1", null, it) }.jsonResult)
        val first = paper.questions[0]
        val saved = call { papers.saveAnswer(app, s.uid, s.accessToken, paper.paperId, first.questionId, DateTime.now().toString(), arrayListOf(first.correctAnswers[0]), false, it) }
        assertEquals(200, saved.responseCode)
        val marked = PaperData.companion.parse(call { papers.exitPaper(app, s.uid, s.accessToken, paper.paperId, true, it) }.jsonResult)
        assertEquals(listOf(0), marked.correctlyAnswered)
        assertTrue(marked.questions[0].chosenAnswer.isAnsweredCorrectly)
    }

    @Test
    fun wrongPasswordIsRefused() {
        assertEquals(400, signIn("wrong-one").responseCode)
    }

    @Test
    fun expiredRefreshTokenIsRefused() {
        val session = AuthSession(signIn().jsonResult)
        later(Duration.ofDays(31))
        assertEquals("refresh-token-expired", errorCode(call { users.refreshToken(app, session.uid, session.refreshToken, it) }))
    }
}
