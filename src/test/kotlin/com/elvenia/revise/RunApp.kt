package com.elvenia.revise

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import java.io.File
import java.net.URI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts the program under Robolectric: the launcher activity of the manifest and those it starts in turn; the last one's screen printed and drawn. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        // The backend replacement (stubs/backend) on the port of prod_url; this JVM, the device, trusts its key.
        val backend = BackendServer.start(URI(app.getString(R.string.prod_url)).port, app.getString(R.string.apiKey))
        // The launcher named in the manifest; the !! calls fail the run if the manifest declares
        // none.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className
        // The backend is stopped before this early return, so its port is not left held.
        val cls = runCatching { Class.forName(launcher) }.getOrElse { println("Launcher $launcher is not in the build yet"); backend.stop(); return }
        @Suppress("UNCHECKED_CAST")
        var activity = Robolectric.buildActivity(cls as Class<Activity>).setup().get()
        // Follows each started activity in turn, waiting up to 10 seconds for each; it stops at
        // the first that starts none.
        while (true) activity = next(activity, 10) ?: break
        println("Screen: ${activity.javaClass.name}")
        dump(activity.window.decorView, "")
        val png = File(System.getProperty("runapp.screenshot", "target/screenshots/run-app.png"))
        Screenshots.capture(activity, png)
        println("Screenshot: ${png.absolutePath}")
        backend.stop()
    }

    companion object {
        /** Plays the device's part, which Robolectric leaves out: runs the main looper until [activity] starts another
         *  activity (at most [seconds]), then creates, starts and resumes that one; null if it starts none. */
        fun next(activity: Activity, seconds: Int = 20): Activity? {
            val end = System.currentTimeMillis() + seconds * 1000L
            while (System.currentTimeMillis() < end) {
                // Runs posted work, including replies handed back to the main thread, where a
                // startActivity call may come from.
                shadowOf(Looper.getMainLooper()).idle()
                // Taking the intent consumes it, so each started activity is built only once.
                val intent = shadowOf(activity).nextStartedActivity
                @Suppress("UNCHECKED_CAST")
                if (intent != null) return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
                // Gives background threads time to post their results before the next idle.
                Thread.sleep(10)
            }
            return null
        }
    }

    private fun dump(v: View, indent: String) {
        // Ids not defined in resources make the lookup throw, so they print without a name.
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        // Only labelled views are printed, but every child is walked, so indentation still shows
        // depth.
        if (id != null || text.isNotEmpty()) println("$indent${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }
}
