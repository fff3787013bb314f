/*
 * Checks under Robolectric that the manifest's application class is ReviseApplication, that its
 * onCreate has set up the Joda time zone provider and the MONOSPACE font, and that isInForeground
 * follows an activity from resume to stop.
 */
package com.elvenia.revise

import android.app.Activity
import android.graphics.Typeface
import net.danlew.android.joda.ResourceZoneInfoProvider
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReviseApplicationTest {
    @Test
    fun applicationStartsWholeAndTracksTheForeground() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(ReviseApplication::class.java, app.javaClass)
        app as ReviseApplication
        // onCreate's library setup and its last step, the MONOSPACE font from the assets.
        assertTrue(DateTimeZone.getProvider() is ResourceZoneInfoProvider)
        assertEquals("Montserrat-Medium.otf", shadowOf(Typeface.MONOSPACE).fontDescription.familyName)

        // A plain Activity is used, and setup() takes it through create, start and resume before
        // the foreground flag is read.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(app.isInForeground)
        controller.pause().stop()
        assertFalse(app.isInForeground)
    }
}
