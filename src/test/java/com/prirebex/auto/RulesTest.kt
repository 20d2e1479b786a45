/*
 * Robolectric tests that drive the app's launcher, script engine, network wrapper, screens,
 * floating menu and utilities, and check the toasts, screens, callbacks and results they produce.
 * Script runs and requests finish on other threads or posted messages, so the tests either drain
 * the main looper or poll with waitFor before asserting. Several tests change process-wide state:
 * system properties, Api.token, the overlay setting, FloatyService's static instance and a file
 * served by TestBackend. Each test must therefore leave that state as the next one expects.
 */
package com.prirebex.auto

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.text.method.HideReturnsTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ToggleButton
import com.king.app.dialog.AppDialog
import com.king.app.updater.service.DownloadService
import com.prirebex.auto.api.Api
import com.prirebex.auto.autojs.AutoJs
import com.prirebex.auto.autojs.GlobalLauncher
import com.prirebex.auto.floating.CircularActionMenu
import com.prirebex.auto.floating.FloatyWindowManger
import com.prirebex.auto.network.MBResponse
import com.prirebex.auto.network.NetLaunchManager
import com.prirebex.auto.ui.LoginActivity
import com.prirebex.auto.ui.MainActivity
import com.prirebex.auto.ui.SplashActivity
import com.prirebex.auto.utils.RC4
import com.prirebex.auto.utils.ZipFileUtil
import com.qw.download.db.DownloadEntry
import com.qw.download.db.DownloadState
import com.stardust.autojs.core.accessibility.AccessibilityService
import com.stardust.autojs.engine.encryption.ScriptEncryption
import com.stardust.autojs.execution.ExecutionConfig
import com.stardust.autojs.script.EncryptedScriptFileHeader
import com.stardust.autojs.script.JavaScriptFileSource
import com.stardust.autojs.script.StringScriptSource
import com.stardust.enhancedfloaty.FloatyService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : AppTestBase() {

    /**
     * Drains the main looper first, because toasts are shown from posted messages, as the stubs'
     * GlobalAppContext and UiHandler do. Without idling, the latest toast could still be the
     * previous one or null.
     */
    private fun toast(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun launcherRefusesWithoutAModuleAndWhileOneRuns_andStopTellsWhatStopped() {
        GlobalLauncher.Run(null)
        assertEquals("请选择功能模块！", toast())
        conf.currentName = "loop"
        conf.currentScript = "while (true) {}"
        // The first Run starts the endless script, so the second Run finds it still busy and
        // refuses with a toast naming the current module.
        GlobalLauncher.Run(null)
        GlobalLauncher.Run(null)
        assertEquals("任务运行中：loop", toast())
        GlobalLauncher.Stop()
        assertEquals("停止任务：loop", toast())
        // With the current script cleared, a run started from a name and text is stopped with a
        // different toast that names no module.
        conf.ClearCurrentScript()
        GlobalLauncher.Run("free", "while (true) {}")
        GlobalLauncher.Stop()
        assertEquals("已停止所有任务", toast())
        // Every engine is already destroyed, so this Stop must show no toast. Comparing the text
        // would not prove that, because the latest text would still match, so the count is
        // compared instead.
        val shown = ShadowToast.shownToastCount()
        GlobalLauncher.Stop()
        assertEquals(shown, ShadowToast.shownToastCount())
    }

    @Test
    fun launcherKeepsTheScreenForUiScripts() {
        conf.currentName = "ui"
        // The text starts with the "ui" directive, so JavaScriptSource.getExecutionMode gives
        // EXECUTION_MODE_UI, and the launcher must leave the passed activity open.
        conf.currentScript = "\"ui\"; 1"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        GlobalLauncher.Run(activity)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun encryptedScriptFilesRunDecrypted_andBadOnesDoNotRun() {
        // Uses the same AES/ECB/PKCS5Padding transform and ScriptEncryption.KEY as
        // ScriptEncryption.decrypt, so decrypting the bytes after the header gives the script
        // back.
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(ScriptEncryption.KEY, "AES"))
        // Each script marks its run by setting a system property named after itself, which
        // outlives the engine and its thread.
        val script = { key: String -> "java.lang.System.setProperty('$key', 'ran')".toByteArray() }
        // Three files, written as 0.js, 1.js and 2.js by index. The first is the header plus
        // ciphertext and must run. The second is the header plus plain text; it fails to decrypt,
        // so it must not run. The third is plain text without a header and runs as is.
        val files = listOf(
            EncryptedScriptFileHeader.HEADER + cipher.doFinal(script("enc")),
            EncryptedScriptFileHeader.HEADER + script("bad"),
            script("plain")
        ).mapIndexed { i, bytes -> File(app.filesDir, "$i.js").apply { writeBytes(bytes) } }
        // Each execution runs on its own thread, so the test waits until each engine is destroyed.
        // The engine service does that in a finally block, after either success or failure.
        files.map { AutoJs.instance.scriptEngineService.execute(JavaScriptFileSource(it), ExecutionConfig("")) }
            .forEach { waitFor { it.engine.isDestroyed } }
        assertEquals("ran", System.getProperty("enc"))
        // The bad file's property stays unset because its script never reached evaluation.
        assertNull(System.getProperty("bad"))
        assertEquals("ran", System.getProperty("plain"))
    }

    @Test
    fun onlyAVolumeKeyStopsTheScripts() {
        // The endless loop ends only when its engine is destroyed; the engine checks this every
        // 1000 instructions.
        val execution = AutoJs.instance.scriptEngineService.execute(StringScriptSource("vol", "while (true) {}"), ExecutionConfig(""))
        // The service is only constructed. onKeyEvent passes each key to every listener in its
        // static set, so no running service is needed.
        val service = Robolectric.buildService(AccessibilityService::class.java).get()
        service.onKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
        assertFalse(execution.engine.isDestroyed)
        service.onKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        // Volume down destroys the engine. isDestroyed is already true here, before the script
        // thread reaches its next instruction check.
        assertTrue(execution.engine.isDestroyed)
    }

    @Test
    fun netLaunchManagerCallsSuccessOnlyFor200001_andErrorOnlyForFailures() {
        val calls = mutableListOf<String>()
        // Launches on Dispatchers.Main and waits until the launch body ends. Each case's callbacks
        // are therefore recorded before the next case starts, which fixes the order of the list.
        fun request(block: suspend () -> MBResponse<String>) {
            var done = false
            CoroutineScope(Dispatchers.Main).launch {
                NetLaunchManager.launchRequestSuspend(block, { calls += "success:$it" },
                    { calls += "error:" + it.javaClass.simpleName }, complete = { calls += "complete" })
                done = true
            }
            waitFor { done }
        }
        // The expected list traces each case. Code 200001 calls success with the data, then
        // complete. Code 401001 calls only complete. Code 400001 calls error with ApiException,
        // then complete. An IOException calls error, then complete. A CancellationException calls
        // only complete. withTimeout(0) throws TimeoutCancellationException, which is a
        // CancellationException yet still reaches error.
        request { MBResponse<String>().apply { code = 200001; data = "d" } }
        request { MBResponse<String>().apply { code = 401001 } }
        request { MBResponse<String>().apply { code = 400001; message = "bad" } }
        request { throw IOException() }
        request { throw CancellationException() }
        request { withTimeout(0) { MBResponse<String>() } }
        assertEquals(listOf("success:d", "complete", "complete", "error:ApiException", "complete", "error:IOException", "complete",
            "complete", "error:TimeoutCancellationException", "complete"), calls)
    }

    @Test
    fun loginRefusesAnEmptyField_showsTheServersMessage_andItsTogglesWork() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val user = login.findViewById<EditText>(R.id.login_user)
        val passwd = login.findViewById<EditText>(R.id.login_passwd)
        val button = login.findViewById<Button>(R.id.Login_btn_Login)
        // Only the user is filled, so the click is refused at once with the empty-field toast.
        user.setText("nobody")
        button.performClick()
        assertEquals("账号密码不能为空", toast())
        // With both fields set, the request reaches the backend and the server's rejection arrives
        // later as a toast, so the test polls for it.
        passwd.setText("wrong")
        button.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        // After the failed request, the button is enabled again.
        assertTrue(button.isEnabled)
        login.findViewById<ToggleButton>(R.id.togglePwd).isChecked = true
        assertTrue(passwd.transformationMethod is HideReturnsTransformationMethod)
        // Unchecking clearUser empties both fields; joining them checks both at once.
        login.findViewById<ToggleButton>(R.id.clearUser).isChecked = false
        assertEquals("", user.text.toString() + passwd.text)
    }

    @Test
    fun theMenuNeedsTheOverlayPermission_andTheLoginScreenHidesIt() {
        // Without the overlay permission, showCircularMenu returns false. With it, the call
        // returns true and queues its windows until FloatyService starts.
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(FloatyWindowManger.showCircularMenu())
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(FloatyWindowManger.showCircularMenu())
        // Creating the service runs onCreate, which builds every window queued while no instance
        // existed.
        val service = Robolectric.buildService(FloatyService::class.java).create()
        try {
            val windows = Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(Context.WINDOW_SERVICE))
            // The one successful showCircularMenu call gives two window views.
            assertEquals(2, windows.views.size)
            // Opening the login screen must take the menu's view off the window manager.
            Robolectric.buildActivity(LoginActivity::class.java).setup()
            assertTrue(windows.views.none { it is CircularActionMenu })
        } finally {
            // destroy clears FloatyService's static instance, so later tests queue windows again
            // instead of reaching a dead service.
            service.destroy()
        }
    }

    @Test
    fun splashAsksForStorage_offersANewerVersion_andGoesOnForTheSameOne() {
        val version = File(TestBackend.data, "version.json")
        try {
            // The version served here is one the splash accepts, so no update dialog appears and
            // the flow continues to the permission request.
            version.writeText("""{"version":"RootShell v1.6","info":"","url":""}""")
            val asking = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // The stub XXPermissions requests through an activity-result launcher, so Robolectric
            // records it as the activity's last requested permission.
            val request = shadowOf(asking).lastRequestedPermission
            assertTrue(request.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            // The grant must be set before the result is delivered, because the stub's callback
            // re-reads each grant with checkSelfPermission rather than trusting the result.
            grantStorage()
            asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            assertEquals("LoginActivity", awaitScreen(asking))

            // A higher version with an apk url makes the splash show the update dialog, and
            // confirming it must start DownloadService.
            version.writeText("""{"version":"2.0","info":"","url":"${TestBackend.url}/app.apk"}""")
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            waitFor { AppDialog.INSTANCE.dialog?.isShowing == true }
            AppDialog.INSTANCE.dialog.findViewById<View>(com.king.app.dialog.R.id.btnDialogConfirm).performClick()
            assertEquals(DownloadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        } finally {
            // Removes the served file even when an assertion fails, so later tests don't see it.
            version.delete()
        }
    }

    @Test
    fun mainSendsAUserWithoutATokenToLogin() {
        assertEquals("LoginActivity", awaitScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get()))
        // With a token, MainActivity stays open. The token is then cleared and the activity passes
        // through pause and resume, which shows the token is checked again on resume and that
        // MainActivity finishes.
        Api.token = "t"
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            Api.token = null
            controller.pause().resume()
            assertEquals("LoginActivity", awaitScreen(controller.get()))
            assertTrue(controller.get().isFinishing)
        } finally {
            controller.destroy()
        }
    }

    @Test
    fun theNetworkWatchTellsWhenTheNetworkIsLost() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // Calls onLost on every network callback registered with the ConnectivityManager, as the
        // system would when a network goes away.
        shadowOf(manager).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        assertEquals("网络连接已断开", toast())
    }

    @Test
    fun unZipFolderRestoresFoldersAndFiles() {
        val file = File(app.cacheDir, "t.zip")
        // A directory entry followed by a file inside it; unzipping must create the folder and
        // then write the file's text.
        zip(file, "a/" to "", "a/b.txt" to "b")
        ZipFileUtil.UnZipFolder(file.path, File(app.cacheDir, "out").path)
        assertEquals("b", File(app.cacheDir, "out/a/b.txt").readText())
    }

    @Test
    fun rc4RoundTripsWithAFreshStateAndRefusesABadKey() {
        val plain = "自动脚本".toByteArray()
        // Each direction uses a new instance, because RC4 is a stream cipher and decryption needs
        // the keystream from its start.
        assertArrayEquals(plain, RC4("k".toByteArray()).decrypt(RC4("k".toByteArray()).encrypt(plain)))
        val stream = RC4("k".toByteArray())
        // One instance keeps its state between calls, so two encrypt calls on it equal one call
        // over the joined input.
        assertArrayEquals(RC4("k".toByteArray()).encrypt(plain + plain), stream.encrypt(plain) + stream.encrypt(plain))
        assertThrows(IllegalArgumentException::class.java) { RC4(ByteArray(0)) }
    }

    @Test
    fun downloadEntryKeepsItsPathOnceBytesAreCounted_andResets() {
        // Once bytes are counted and the state is ING, setDir and setName no longer move the file,
        // so it stays /a/x.
        val entry = DownloadEntry.obtain("id", "url").setDir("/a").setName("x")
        entry.currentLength = 5
        entry.state = DownloadState.ING
        entry.setDir("/b").setName("y")
        assertEquals("/a/x", entry.file.path)
        assertTrue(entry.file.isDownloading)
        // reset makes the entry idle, after which setDir applies again. The name stays x, because
        // the earlier setName("y") was ignored and is not replayed: the path becomes /b/x.
        entry.reset()
        assertTrue(entry.file.isIdle)
        assertEquals("/b/x", entry.setDir("/b").file.path)
    }
}
