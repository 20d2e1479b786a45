/*
 * The bridge the web page calls as ddjs. Choosing a module fetches its script and stores the name,
 * script and config in conf, then shows the floating menu. Other calls run or stop scripts, check
 * or open the accessibility and overlay settings, return the user JSON, or log out. WebView calls
 * these methods on a background thread, so the dialog and settings calls are posted with
 * runOnUiThread.
 */
package com.prirebex.auto.webview

import android.content.Intent
import android.webkit.JavascriptInterface
import com.prirebex.auto.api.Api
import com.prirebex.auto.autojs.GlobalLauncher
import com.prirebex.auto.conf
import com.prirebex.auto.floating.FloatyWindowManger
import com.prirebex.auto.network.NetLaunchManager
import com.prirebex.auto.network.NetManager
import com.prirebex.auto.ui.BaseActivity
import com.prirebex.auto.ui.LoginActivity
import com.stardust.app.GlobalAppContext

/**
 * 网页通过 ddjs 调用的接口
 */
class JSInterface(private val activity: BaseActivity) {

    @JavascriptInterface
    fun selectModule(name: String, module: String, config: String) {
        // The success block runs only when the request succeeds, and a null result stores an empty
        // script. A failure only shows a toast with the error message.
        NetLaunchManager.launchRequest({ NetManager.postScript(module) }, {
            conf.currentName = name
            conf.currentScript = it?.script ?: ""
            conf.currentConfig = config
            // The menu is shown only after the script is stored, so its start button runs the
            // module just chosen. Without overlay permission it shows a toast and displays
            // nothing.
            FloatyWindowManger.showCircularMenu()
        }, {
            GlobalAppContext.toast("获取脚本失败：${it.message}")
        })
    }

    @JavascriptInterface
    fun run() = GlobalLauncher.Run(activity)

    @JavascriptInterface
    fun stop() = GlobalLauncher.Stop()

    /**
     * Runs the given script directly, by name, without touching the stored module.
     */
    @JavascriptInterface
    fun runScript(name: String, script: String) = GlobalLauncher.Run(name, script)

    @JavascriptInterface
    fun checkAccessibility() = activity.checkAccessibility()

    @JavascriptInterface
    fun openDialogAccessibility() = activity.runOnUiThread { activity.openDialogAccessibility() }

    @JavascriptInterface
    fun openAccessibility() = activity.runOnUiThread { activity.openAccessibility() }

    @JavascriptInterface
    fun checkDrawOverlay() = activity.checkDrawOverlay()

    @JavascriptInterface
    fun openDialogDrawOverlays() = activity.runOnUiThread { activity.openDialogDrawOverlays() }

    @JavascriptInterface
    fun openDrawOverlays() = activity.runOnUiThread { activity.openDrawOverlays() }

    @JavascriptInterface
    fun getUser() = conf.user?.toString() ?: ""

    @JavascriptInterface
    fun logout() {
        // Clearing the token first makes HeadInterceptor stop sending it on any request made from
        // now on.
        Api.token = null
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }
}
