/*
 * Sets up process-wide services once the app process starts. It keeps itself in a static field,
 * then starts network watching and the downloader. In debuggable builds it enables WebView
 * debugging, and it then initializes the script runtime, key observer and stable mode.
 */
package com.prirebex.auto

import android.app.Application
import android.content.pm.ApplicationInfo
import android.util.Log
import android.webkit.WebView
import com.liulishuo.filedownloader.FileDownloader
import com.prirebex.auto.autojs.AutoJs
import com.prirebex.auto.autojs.GlobalKeyObserver
import com.stardust.app.GlobalAppContext
import com.prirebex.auto.NetworkManager.NetworkManager

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Because the field is lateinit, reading it before this assignment runs throws an
        // exception.
        application = this
        NetworkManager.initNetWatch(this)
        initDown()
        // Bitwise test, so remote WebView debugging turns on only when the debuggable flag is set.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        GlobalAppContext.set(this)
        AutoJs.initInstance(this)
        Log.e("APP", "测试启动APP")
        GlobalKeyObserver.init()
        Pref.setStableMode(true)
    }

    fun initDown() {
        FileDownloader.setupOnApplicationOnCreate(this)
    }


    companion object {
        lateinit var application: Application
    }
}
