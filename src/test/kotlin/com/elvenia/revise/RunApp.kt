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

/** Starts the program under Robolectric: the launcher activity of the manifest, its screen printed and drawn. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        // The backend replacement (stubs/backend) on the port of prod_url; this JVM, the device, trusts its key.
        val backend = BackendServer.start(URI(app.getString(R.string.prod_url)).port, app.getString(R.string.apiKey))
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className
        val cls = runCatching { Class.forName(launcher) }.getOrElse { println("Launcher $launcher is not in the build yet"); backend.stop(); return }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(cls as Class<Activity>).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        dump(activity.window.decorView, "")
        val png = File(System.getProperty("runapp.screenshot", "target/screenshots/run-app.png"))
        Screenshots.capture(activity, png)
        println("Screenshot: ${png.absolutePath}")
        backend.stop()
    }

    private fun dump(v: View, indent: String) {
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        if (id != null || text.isNotEmpty()) println("$indent${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }
}
