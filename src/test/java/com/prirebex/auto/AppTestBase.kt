/*
 * Shared setup for the app's Robolectric tests. TestBackend starts one backend server on a free
 * local port the first time url is read, with a temporary data directory that holds a scripts
 * folder. Before each test, AppTestBase points conf at that server and resets the current script,
 * the token and storage. It then offers helpers to register and log in through the app's own
 * calls, build zip files, and wait on the main looper.
 */
package com.prirebex.auto

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.os.Looper
import backend.BackendServer
import com.prirebex.auto.api.Api
import com.prirebex.auto.network.NetManager
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The backend stand-in, started once on 127.0.0.1 for the whole run (NetManager keeps the first base URL).
 */
object TestBackend {
    val data: File = Files.createTempDirectory("backend").toFile().also { File(it, "scripts").mkdirs() }
    /**
     * Port 0 lets the system pick a free port. Being lazy, the server starts once, when a test
     * first reads url.
     */
    val url: String by lazy { "http://127.0.0.1:" + BackendServer.start(0, data.toPath()).address.port }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app get() = RuntimeEnvironment.getApplication()
    /** The folder that holds the web UI. */
    val webRoot: File get() = app.filesDir

    @Before
    fun pointAtBackend() {
        // conf and Api.token belong to the whole process, so without this reset values from one
        // test would carry into the next.
        conf.baseUrl = TestBackend.url
        conf.uiBaseUrl = TestBackend.url + "/webapp.zip"
        conf.ClearCurrentScript()
        Api.token = null
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Registers a new account through the app's own call and returns its mobile; the password is "pw". */
    fun register(): String = UUID.randomUUID().toString().take(11).also {
        // Takes the first 11 characters of a random UUID, giving a new mobile on each call. The
        // check throws unless the backend answers 200001.
        check(runBlocking { NetManager.registerHttp(it, "pw", "1234") }.code == 200001)
    }

    fun login(user: String) {
        var done = false
        // The callback runs on an IO thread and only sets done. waitFor spins the looper until
        // then, whether the login succeeded or failed.
        Api.Login(user, "pw") { _, _ -> done = true }
        waitFor { done }
    }

    /**
     * Each pair becomes one entry, named by the first value, with the second as its UTF-8 text.
     */
    fun zip(file: File, vararg entries: Pair<String, String>) = ZipOutputStream(file.outputStream()).use { out ->
        entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()) }
    }

    /** Runs the main looper (and the clock) until [done], while real threads and the backend work. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        // For example, seconds 10 sets a deadline 10000 ms ahead, and the check throws "timed out"
        // once it passes.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            // idleFor also advances the paused looper's clock, so delayed posts and timeouts fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Waits for the next screen of this app that [activity] starts, skipping system intents. */
    fun awaitScreen(activity: Activity, seconds: Int = 10): String {
        var screen: String? = null
        waitFor(seconds) {
            // Drains started intents until one has a component; intents without one give a null
            // name and are skipped. An empty queue breaks out and is tried again on the next pass.
            while (screen == null) screen = (shadowOf(activity).nextStartedActivity ?: break).component?.shortClassName
            screen != null
        }
        // Keeps only the simple class name, so ".ui.MainActivity" becomes "MainActivity".
        return screen!!.substringAfterLast('.')
    }
}
