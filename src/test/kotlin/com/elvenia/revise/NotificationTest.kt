/*
 * Two Firebase messaging intents go through CloudMessagingService, and only one notification, with
 * the later push's title, may remain. Its content intent is then replayed into
 * NotificationActivity, which must start Splash carrying the later push's navigator, with its
 * paperID passed on as valueID.
 */
package com.elvenia.revise

import android.app.NotificationManager
import android.content.Intent
import com.elvenia.revise.activity.NotificationActivity
import com.elvenia.revise.activity.Splash
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push (J30): the notification it shows, and its tap, which starts the app with the push's details (the latest push's). */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @Test
    fun aTappedPushStartsTheAppWithItsNavigatorAndPaperNotAnEarlierPushs() {
        // The gcm.notification keys are the extras in which Firebase messaging delivers a
        // notification's title and body; the earlier push carries a childID and the later one a
        // paperID.
        val earlier = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.title", "Paper started")
            .putExtra("gcm.notification.body", "Ann started a paper").putExtra("navigator", "paperStarted").putExtra("childID", "c1")
        val push = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.title", "Paper ended")
            .putExtra("gcm.notification.body", "Ann finished a paper").putExtra("navigator", "paperEnded").putExtra("paperID", "p1")
        // Each message is delivered by creating the service and starting it once, with flags 0 and
        // start id 1.
        for (message in listOf(earlier, push)) Robolectric.buildService(CloudMessagingService::class.java, message).create().startCommand(0, 1)
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // single() fails if the earlier push's notification is still listed beside the later
        // one's.
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("Paper ended", shadowOf(shown).contentTitle)

        // savedIntent is the intent inside the notification's PendingIntent, so the activity gets
        // what a tap would send.
        val tap = shadowOf(shown.contentIntent).savedIntent
        val trampoline = Robolectric.buildActivity(NotificationActivity::class.java, tap).setup().get()
        // nextStartedActivity is the intent that the trampoline passed to startActivity.
        val start = shadowOf(trampoline).nextStartedActivity
        assertEquals(Splash::class.java.name, start.component!!.className)
        assertEquals("paperEnded", start.getStringExtra("navigator"))
        // valueID must hold the later push's paperID, not the earlier push's childID.
        assertEquals("p1", start.getStringExtra("valueID"))
    }
}
