package com.elvenia.revise

import com.elvenia.revise.activity.SignInActivity
import com.elvenia.revise.activity.Splash
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The program's start (J1) as the launcher opens it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withNoSavedLoginSplashOpensTheSignInScreen() {
        val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
        val next = RunApp.next(splash)
        assertTrue(next is SignInActivity)
        assertTrue(splash.isFinishing)
    }
}
