/*
 * Acts as the tap target of pushed notifications. It reads the details map left by the messaging
 * service, picks navigator and valueID from it, hands them on and finishes at once. If the
 * application reports itself in the foreground, MainActivity is brought forward, and if it has a
 * live instance it receives the values through its static setNavigation. Otherwise Splash is
 * started with the values as extras. Bridge saves and restores instance state across onCreate,
 * onSaveInstanceState and onDestroy.
 */
package com.elvenia.revise.activity

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.elvenia.revise.ReviseApplication

import com.livefront.bridge.Bridge

class NotificationActivity : AppCompatActivity() {
    private var notificationDetails : HashMap<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // A missing saved state reaches the superclass as an empty Bundle, while Bridge below
            // still gets the original, possibly null, value.
            super.onCreate(Bundle())
        } else {
            super.onCreate(savedInstanceState)
        }
        Bridge.restoreInstanceState(this, savedInstanceState)

        if (intent.hasExtra("NOTIFICATION DETAILS")) {
            notificationDetails = intent.getSerializableExtra("NOTIFICATION DETAILS") as HashMap<String, String>
        }

        if ((notificationDetails != null) && (!notificationDetails!!.isEmpty())) {
            var navigator = ""
            var valueID = ""

            // The messaging service keeps the paper or child id under "valueID".
            if (notificationDetails!!.containsKey("navigator")) {
                navigator = notificationDetails!!["navigator"]!!

                // Both known navigators read the same "valueID" key; any other navigator leaves
                // valueID as an empty string.
                when (navigator) {
                    "paperEnded" -> {
                        if (notificationDetails!!.containsKey("valueID")) {
                            valueID = notificationDetails!!["valueID"]!!
                        }
                    }

                    "paperStarted" -> {
                        if (notificationDetails!!.containsKey("valueID")) {
                            valueID = notificationDetails!!["valueID"]!!
                        }
                    }
                }
            }


            if ((application as ReviseApplication).isInForeground()) {
                val intent = Intent(this, MainActivity::class.java)
                // REORDER_TO_FRONT brings an existing MainActivity in the task to the front
                // instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                this.startActivity(intent)

                if (MainActivity.instance != null) {
                    MainActivity.setNavigation(true, navigator, valueID)
                    this.finish()
                } else {
                    this.finish()
                }
            } else {
                val intent = Intent(this, Splash::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                // Only the "messagedetail" navigator also forwards the blast ids, which are read
                // from the map and so are null when the keys are absent.
                if (navigator.contentEquals("messagedetail")) {
                    intent.putExtra("blastHeaderID", notificationDetails!!["blastHeaderID"])
                    intent.putExtra("blastID", notificationDetails!!["blastID"])
                }

                intent.putExtra("NOTIFICATION FLAG", true)
                intent.putExtra("navigator", navigator)
                intent.putExtra("valueID", valueID)
                this.startActivity(intent)
                this.finish()
            }
        } else {
            // If Revise is not in the foreground, start it
            if (!(application as ReviseApplication).isInForeground()) {
                // Without details, Splash is started only when the app is in the background; in
                // the foreground this activity just closes.
                val intent = Intent(this, Splash::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                this.startActivity(intent)
            }

            this.finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Bridge.clear(this)
    }

    override fun onSaveInstanceState( savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        Bridge.saveInstanceState(this, savedInstanceState)
    }
}
