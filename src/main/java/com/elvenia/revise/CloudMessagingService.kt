/*
 * Turns each incoming Firebase Cloud Messaging message into one system notification that opens
 * NotificationActivity when tapped. onMessageReceived hands the message to showNotification. The
 * title and body come from the message's notification part; if it has none, they fall back to the
 * app name and a generic string resource. A non-empty "navigator" data value is copied into a
 * HashMap extra, together with one id chosen by that value, and NotificationActivity reads it back
 * under the same key. On Android 8 and later, the default channel is created on first use, before
 * the notification is posted.
 */
package com.elvenia.revise

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.elvenia.revise.activity.NotificationActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CloudMessagingService : FirebaseMessagingService() {

    /**
     * The new token is not stored or sent anywhere, so a refreshed token is dropped.
     */
    override fun onNewToken(token: String) {
    }

    private fun showNotification(remoteMessage: RemoteMessage) {
        val notification = remoteMessage.notification
        val data = remoteMessage.data

        val intent = Intent(this, NotificationActivity::class.java)

        var title = ""
        var message = ""
        // Android reads this array as alternating off and on times in milliseconds: no delay, buzz
        // 400, pause 100, buzz 300.
        val vibrationPattern = longArrayOf(0, 400, 100, 300)

        if (notification != null) {
            title = notification.title
            message = notification.body

            if (data != null) {
                // An absent or empty navigator leaves the intent without extras, so
                // NotificationActivity takes its no-details path.
                if (data.containsKey("navigator") && !data["navigator"]!!.contentEquals("")) {
                    val notificationDetails = HashMap<String, String?>()

                    val navigator = data["navigator"]!!

                    notificationDetails["navigator"] = navigator

                    // Only the id that matches the navigator is copied, and always under
                    // "valueID". For example, navigator "paperEnded" with paperID "42" gives
                    // {navigator=paperEnded, valueID=42}, while any other navigator keeps only its
                    // own key.
                    when (navigator) {
                        "paperEnded" -> {
                            if (data.containsKey("paperID")) {
                                notificationDetails["valueID"] = data["paperID"]
                            }
                        }
                        "paperStarted" -> {
                            if (data.containsKey("childID")) {
                                notificationDetails["valueID"] = data["childID"]
                            }
                        }
                    }

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("NOTIFICATION DETAILS", notificationDetails)
                }
            }
        } else {
            title = this.getString(R.string.app_name)
            message = this.getString(R.string.msg_newnotification)
        }

        // Request code 0 for every notification, so a newer PendingIntent matches an older one for
        // the same activity and, with FLAG_UPDATE_CURRENT, replaces its extras. It is marked
        // immutable, as nothing fills it in; targeting Android 12 or later, the call throws unless
        // it is marked mutable or immutable.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's vibration and lights are fixed once the channel is created, so the
            // settings below take effect only on the run that first makes the channel.
            if (nm.getNotificationChannel(this.getString(R.string.default_notification_channel_id)) == null) {
                val channel = NotificationChannel(this.getString(R.string.default_notification_channel_id), "ReviseGG Channel", NotificationManager.IMPORTANCE_HIGH)
                channel.description = "ReviseGG Notification Channel"
                channel.enableLights(true)
                channel.enableVibration(true)
                channel.vibrationPattern = vibrationPattern
                nm.createNotificationChannel(channel)
            }
        }

        val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Priority, sound and vibration set on the builder apply only below Android 8; newer
        // versions take them from the channel.
        val builder = NotificationCompat.Builder(this, this.getString(R.string.default_notification_channel_id))
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.revise_logo_bnw))
        builder.setSmallIcon(R.mipmap.revise_logo_bnw)
        builder.setContentTitle(title)
        builder.setContentText(message)
        // Set the Notification as auto cancel
        builder.setAutoCancel(true)
        // Set the priority of the Notification as max
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        // Set the Notification sound
        builder.setSound(defaultSoundUri)
        // Set the content Intent of the Notification
        builder.setContentIntent(pendingIntent)
        // Set vibration pattern
        builder.setVibrate(vibrationPattern)
        // Build the Notification object
        assert(nm != null)
        // The fixed id 0 makes each new notification replace the one still shown, rather than
        // stacking beside it.
        nm.notify(0, builder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        showNotification(remoteMessage)
    }

}
