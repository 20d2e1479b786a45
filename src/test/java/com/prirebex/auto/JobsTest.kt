/*
 * Tests each of the app's jobs end to end against the test backend, using real activities,
 * services and the script engine under Robolectric. Each test relies on the resets in AppTestBase.
 * Asynchronous work is awaited with waitFor or awaitScreen instead of fixed sleeps. A script's end
 * is detected in the GlobalConsole log, and its effects are read back through system properties
 * the script sets.
 */
package com.prirebex.auto

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.prirebex.auto.api.Api
import com.prirebex.auto.autojs.AutoJs
import com.prirebex.auto.autojs.GlobalLauncher
import com.prirebex.auto.autojs.XJavaScriptEngine
import com.prirebex.auto.floating.CircularActionMenu
import com.prirebex.auto.floating.FloatyWindowManger
import com.prirebex.auto.network.NetManager
import com.prirebex.auto.service.ForegroundService
import com.prirebex.auto.ui.LoginActivity
import com.prirebex.auto.ui.MainActivity
import com.prirebex.auto.ui.SplashActivity
import com.prirebex.auto.utils.Encrypt
import com.prirebex.auto.utils.RC4
import com.prirebex.auto.webview.JSInterface
import com.qw.download.db.DownloadEntry
import com.stardust.app.GlobalAppContext
import com.stardust.autojs.execution.ExecutionConfig
import com.stardust.autojs.script.StringScriptSource
import com.stardust.enhancedfloaty.FloatyService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.net.URL

/** One short test for each job, through the app's own classes as the app joins them. */
class JobsTest : AppTestBase() {

    /**
     * A script counts as finished once a GlobalConsole line starts with its name followed by the
     * 运行结束 marker.
     */
    private fun finished(name: String) = ShadowLog.getLogsForTag("GlobalConsole").any { it.msg.startsWith("$name 运行结束") }

    @Test
    fun job1_appStartSetsUpTheScriptEngine() {
        // Application startup must have set the global context and stored stable_mode as true.
        assertSame(app, GlobalAppContext.get())
        assertTrue(app.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("stable_mode", false))
        // Running a one-line script shows that the engine comes from the factory AutoJs
        // registered.
        val execution = AutoJs.instance.scriptEngineService.execute(StringScriptSource("start", "1 + 1"), ExecutionConfig(""))
        assertTrue(execution.engine is XJavaScriptEngine)
        waitFor { finished("start") }
    }

    @Test
    fun job2_splashDownloadsTheWebUiAndLogsInWithTheSavedAccount() {
        // The splash gets both the web UI zip and its settings from TestBackend: the zip is served
        // as webapp.zip and the conf file points there.
        zip(File(TestBackend.data, "webapp.zip"), "index.html" to "<html>ui</html>")
        File(Environment.getExternalStorageDirectory(), "phgodebug.conf")
            .writeText("""{"base_url":"${TestBackend.url}","ui_base_url":"${TestBackend.url}/webapp.zip"}""")
        // With uiBaseUrl blanked, the web UI address can only come from the conf file written
        // above.
        conf.uiBaseUrl = ""
        grantStorage()
        // Saved credentials let the splash log in without showing the login screen.
        Pref.loginUser = register()
        Pref.loginPasswd = "pw"
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("1.0.20230329", splash.findViewById<TextView>(R.id.app_version).text)
        assertEquals("MainActivity", awaitScreen(splash))
        // The download can still be running after the screen changes, so the test waits for the
        // file itself.
        waitFor { File(webRoot, "webapp/index.html").exists() }
        assertTrue(Api.token!!.isNotEmpty())
    }

    @Test
    fun job3_loginSavesTheAccountAndOpensMain() {
        val user = register()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.login_user).setText(user)
        login.findViewById<EditText>(R.id.login_passwd).setText("pw")
        login.findViewById<Button>(R.id.Login_btn_Login).performClick()
        assertEquals("MainActivity", awaitScreen(login))
        // The token must not appear in any log message.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains(Api.token!!) })
        assertEquals(user, Pref.loginUser)
        // The stored user JSON is what the server returned at login, including the mobile.
        assertEquals(user, conf.user!!.getString("mobile"))
    }

    @Test
    fun job4_mainShowsTheWebUiWithTheBridgeAndServesIt() {
        // Writes the UI straight to disk, so MainActivity loads it without any download.
        File(webRoot, "webapp").mkdirs()
        File(webRoot, "webapp/index.html").writeText("<html>ui</html>")
        // A non-empty token keeps MainActivity from sending the user to the login screen.
        Api.token = "t0"
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val webView = controller.get().findViewById<WebView>(R.id.webView)
            assertEquals("file://" + File(webRoot, "webapp/index.html").path, shadowOf(webView).lastLoadedUrl)
            assertTrue(shadowOf(webView).getJavascriptInterface("ddjs") is JSInterface)
            // Finishing the page load must inject the token into the page through evaluated
            // JavaScript.
            webView.webViewClient.onPageFinished(webView, "")
            assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("'token','t0'"))
            // Setting up MainActivity must have started ForegroundService.
            assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            // The local HttpService must serve the same index.html under Constants.FILE_HTTP.
            assertEquals("<html>ui</html>", URL(Constants.FILE_HTTP + "index.html").readText())
            // An endless script shows that delivering a new intent destroys running engines.
            val execution = AutoJs.instance.scriptEngineService.execute(StringScriptSource("loop", "while (true) {}"), ExecutionConfig(""))
            controller.newIntent(Intent())
            assertTrue(execution.engine.isDestroyed)
        } finally {
            controller.destroy()
        }
    }

    @Test
    fun job5_theBridgePicksAModuleAndLogsOut() {
        File(TestBackend.data, "scripts/demo.js").writeText("var a = ENV_CONF.a;")
        login(register())
        ShadowSettings.setCanDrawOverlays(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val ddjs = shadowOf(controller.get().findViewById<WebView>(R.id.webView)).getJavascriptInterface("ddjs") as JSInterface
            // Choosing demo fetches scripts/demo.js from the backend. The result arrives
            // asynchronously, so the test waits for conf to change.
            ddjs.selectModule("演示", "demo", "{a: 1}")
            waitFor { conf.currentScript == "var a = ENV_CONF.a;" }
            assertEquals("演示", conf.currentName)
            assertEquals("{a: 1}", conf.currentConfig)
            // Skips the ForegroundService that MainActivity started, as job4 shows, so the next
            // service is the one from the menu.
            shadowOf(app).nextStartedService
            assertEquals(FloatyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            // getUser returns the login JSON, which includes the token.
            assertTrue(JSONObject(ddjs.getUser()).getString("token").isNotEmpty())
            ddjs.logout()
            assertNull(Api.token)
            assertEquals("LoginActivity", awaitScreen(controller.get()))
        } finally {
            // Removes the menu even when the test fails, so no menu carries over into other tests.
            FloatyWindowManger.hideCircularMenu()
            controller.destroy()
        }
    }

    @Test
    fun job6_theFloatingMenuStartsTheChosenScriptAndExits() {
        ShadowSettings.setCanDrawOverlays(true)
        conf.currentName = "menu"
        conf.currentScript = "java.lang.System.setProperty('menu.ran', 'yes')"
        // The menu is created here; its views are checked only after FloatyService is created
        // below.
        assertTrue(FloatyWindowManger.showCircularMenu())
        val service = Robolectric.buildService(FloatyService::class.java).create()
        try {
            val windows = Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(Context.WINDOW_SERVICE))
            // The window manager must hold exactly two views: the menu container and the action
            // button.
            val menu = windows.views.single { it is CircularActionMenu }
            // Clicking the action button must expand the menu.
            windows.views.single { it !is CircularActionMenu }.performClick()
            assertEquals(View.VISIBLE, menu.visibility)
            menu.findViewById<View>(R.id.btnMenuStart).performClick()
            waitFor { System.getProperty("menu.ran") == "yes" }
            shadowOf(Looper.getMainLooper()).idle() // ButterKnife's debounce lets the next click through
            menu.findViewById<View>(R.id.btnMenuExit).performClick()
            // Exit closes the window, which removes both views.
            assertTrue(windows.views.isEmpty())
        } finally {
            service.destroy()
        }
    }

    @Test
    fun job7_theLauncherRunsTheChosenScriptWithItsConfig() {
        conf.currentName = "job"
        conf.currentScript = "java.lang.System.setProperty('job.a', String(ENV_CONF.a))"
        conf.currentConfig = "{a: 7}"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        GlobalLauncher.Run(activity)
        // Run finishes the activity it is given.
        assertTrue(activity.isFinishing)
        waitFor { finished("job") }
        // The config {a: 7} reaches the script as ENV_CONF, so a is 7.
        assertEquals("7", System.getProperty("job.a"))
    }

    @Test
    fun job8_theTokenIsSentAndARejectedOneIsCleared() {
        File(TestBackend.data, "scripts/net.js").writeText("1")
        login(register())
        // With the login token attached, the request succeeds.
        assertEquals(200001, runBlocking { NetManager.postScript("net") }.code)
        Api.token = "stale"
        // A stale token gets 401001, and ResponseInterceptor then clears it.
        assertEquals(401001, runBlocking { NetManager.postScript("net") }.code)
        assertNull(Api.token)
    }

    @Test
    fun job9_webInitFetchesTheWebUiZipAndUnzipsIt() {
        zip(File(TestBackend.data, "ui9.zip"), "index.html" to "nine", "js/app.js" to "app")
        // webInit takes the zip address from conf.webFileUrl.
        conf.webFileUrl = TestBackend.url + "/ui9.zip"
        Robolectric.buildActivity(SplashActivity::class.java).setup().get().webInit()
        // Entries unzip in order, so once js/app.js exists the index.html written before it is
        // complete.
        waitFor { File(webRoot, "webapp/js/app.js").exists() }
        assertEquals("nine", File(webRoot, "webapp/index.html").readText())
    }

    @Test
    fun job10_utilities() {
        // MD5 must return the fixed lowercase hex digest.
        assertEquals("5d41402abc4b2a76b9719d911017c592", Encrypt.MD5("hello"))
        val cipher = RC4("Key".toByteArray()).encrypt("Plaintext".toByteArray())
        // The expected ciphertext is written as hex and turned into bytes two digits at a time.
        assertArrayEquals("bbf316e8d940af0ad3".chunked(2).map { it.toInt(16).toByte() }.toByteArray(), cipher)
        // setDir and setName join into the file path dir/name.
        assertEquals("/d/a.apk", DownloadEntry.obtain("id", "url").setDir("/d").setName("a.apk").file.path)
        conf.currentName = "x"
        // ClearCurrentScript must reset currentName to the empty string.
        conf.ClearCurrentScript()
        assertEquals("", conf.currentName)
    }
}
