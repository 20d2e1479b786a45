/*
 * Drives the app by hand under Robolectric instead of asserting anything. After setup, a loop
 * keeps stepping the main looper and polls the newest screen for an activity it started. It then
 * builds and sets up that activity from the same intent, so the run follows the app from screen to
 * screen until the time limit.
 */
package com.prirebex.auto

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prirebex.auto.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/**
 * The app's start under Robolectric, its host here (README: the start command; not part of the test
 * run). Points the app at the backend through its own phgodebug.conf, grants storage as a user
 * would, launches SplashActivity and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // Set it with -Dbackend; otherwise a server on local port 8080 is assumed.
        val backend = System.getProperty("backend", "http://127.0.0.1:8080")
        // The mounted state makes the external storage directory usable, which the conf file
        // needs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        File(Environment.getExternalStorageDirectory(), "phgodebug.conf")
            .writeText("""{"base_url":"$backend","ui_base_url":"$backend/webapp.zip"}""")
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        print(activity)
        // For example, seconds=20 sets a deadline 20000 ms from now.
        val end = System.currentTimeMillis() + (System.getProperty("seconds", "20").toLong() * 1000)
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            // Advances the paused main looper and its clock by 100 ms per pass, so posted and
            // delayed work runs. The 50 ms sleep gives real background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // While no activity has been started, keep waiting. A started intent without a
            // component is skipped.
            val next = shadowOf(activity).nextStartedActivity ?: continue
            val name = next.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, next).setup().get()
            print(activity)
        }
    }

    private fun print(activity: Activity) {
        println("== screen: ${activity.javaClass.simpleName}")
        // Walks the whole view tree under the window's decor view.
        texts(activity.window.decorView).forEach { println("   $it") }
    }

    /**
     * TextView also matches EditText and Button. An empty text falls back to the hint, and then to
     * an empty string.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf("${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
