/*
 * Hosts a local web UI in a WebView once a login token is present. Without a token it redirects to
 * LoginActivity. With one it starts the foreground service and an HTTP server on
 * Constants.FILE_HTTP_PORT, and onDestroy stops the server again. The page loads from the app's
 * files directory, exposes JSInterface under the name "ddjs" and receives the token in
 * localStorage after every page load. onResume checks the token again and, if it is missing,
 * clears the stored credentials and returns the user to login.
 */
package com.prirebex.auto.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.liulishuo.filedownloader.util.FileDownloadUtils
import com.prirebex.auto.Constants
import com.prirebex.auto.Pref
import com.prirebex.auto.R
import com.prirebex.auto.api.Api
import com.prirebex.auto.autojs.GlobalLauncher
import com.prirebex.auto.service.ForegroundService
import com.prirebex.auto.utils.HttpService
import com.prirebex.auto.webview.JSInterface
import java.io.File

class MainActivity : BaseActivity() {
    var isHome = true
    /**
     * Set to false after the first onPageFinished, so index.html is reloaded exactly once.
     */
    var isFirst = true

    private val LOG_TAG = "MainActivity"
    private val handler = Handler(Looper.getMainLooper())

    val mAppFilePath =
        FileDownloadUtils.getDefaultSaveRootPath() + File.separator + Constants.FILE_CACHE_APP
    var http: HttpService = HttpService(Constants.FILE_HTTP_PORT)

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A new intent delivered to this running activity stops GlobalLauncher.
        GlobalLauncher.Stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val token = Api.token
        // Without a token the login screen is started and setup stops here, so no service, server
        // or page is started.
        if (token.isNullOrEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }
        ForegroundService.start(this)
        // Started here and stopped in onDestroy, so the server runs as long as this activity.
        http.start()

        setWebViewCache()
        // The client is assigned right after setWebViewCache calls loadUrl. Because that load runs
        // asynchronously, this client still receives the first page's callbacks.
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.d("xxxx-----", "调整：$url")
                // Returning false lets the WebView load every URL itself.
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(LOG_TAG, "加载完成：$url")
                // evaluateJavascript exists from KitKat on; older versions run the same script
                // through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    findViewById<WebView>(R.id.webView).evaluateJavascript(
                        "localStorage.setItem('token','" + Api.token + "');", null
                    )
                } else {
                    findViewById<WebView>(R.id.webView).loadUrl(
                        "javascript:localStorage.setItem('token','" + Api.token + "');"
                    )
                }
                // After the first finished load, index.html is loaded once more, so the reloaded
                // page starts with the token already in localStorage. Later loads only write the
                // token.
                if (isFirst) {

                    findViewById<WebView>(R.id.webView).loadUrl(
                        "file://" + filesDir.toString() + Constants.WEB_NAME + "/index.html"
                    )
                    isFirst = false
                }

            }


            override fun onReceivedError(
                view: WebView?, errorCode: Int, description: String?, failingUrl: String?
            ) {
                // On a load error the back-forward list is cleared, so Back inside the page cannot
                // return to entries from before the failure.
                view?.clearHistory()

            }
        }
    }

    /**
     * Turns on JavaScript, file access, DOM storage and databases, and disables caching so local
     * files are read fresh on every load. It registers the "ddjs" bridge and allows cookies and
     * mixed content, and then starts the first load of index.html.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebViewCache() {
        val webSettings = findViewById<WebView>(R.id.webView).settings
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccess = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.blockNetworkImage = false;
        webSettings.javaScriptEnabled = true;
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE)

        // Added before the loadUrl below, so the page being loaded can already reach the bridge as
        // ddjs.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(JSInterface(this), "ddjs")

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies and mixedContentMode can only be set from Lollipop on, so both
        // settings are guarded by the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(findViewById<WebView>(R.id.webView), true)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        // This is the first load of index.html; onPageFinished then triggers the second.
        findViewById<WebView>(R.id.webView).loadUrl(
            "file://" + filesDir.toString() + Constants.WEB_NAME + "/index.html"
        )
    }


    override fun onBackPressed() {
        // Back moves the task to the background instead of destroying this activity and its HTTP
        // server.
        moveTaskToBack(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        http.stop()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume. If the token has gone, stored credentials are cleared and this
        // activity is replaced by the login screen.
        val token = Api.token
        if (token.isNullOrEmpty()) {
            Pref.loginPasswd = ""
            Pref.loginUser = ""
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

}
