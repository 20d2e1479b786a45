/*
 * A splash screen that applies an optional debug configuration, shows the app version and asks for
 * storage access. Only after that access is fully granted does it start two independent tasks. One
 * downloads a web bundle zip into the app's private files and unzips it. The other checks for an
 * update, which either shows an upgrade-only dialog with a download progress dialog, or continues
 * to a login attempt that opens the main or login screen after 2.5 s. Every dialog and screen
 * change goes through a main-looper handler, and initTestConf must run before any request so that
 * its URL overrides take effect.
 */
package com.prirebex.auto.ui

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.king.app.dialog.AppDialog
import com.king.app.dialog.AppDialogConfig
import com.king.app.updater.AppUpdater
import com.king.app.updater.UpdateConfig
import com.king.app.updater.callback.UpdateCallback
import com.king.app.updater.http.OkHttpManager
import com.prirebex.auto.Constants
import com.prirebex.auto.Pref
import com.prirebex.auto.R
import com.prirebex.auto.api.Api
import com.prirebex.auto.conf
import com.prirebex.auto.network.NetLaunchManager
import com.prirebex.auto.network.NetManager
import com.prirebex.auto.utils.ZipFileUtil
import com.stardust.app.GlobalAppContext
import com.stardust.autojs.runtime.ScriptRuntime

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : BaseActivity() {
    private val LOG_TAG = "SplashActivity"
    /**
     * Bound to the main looper, so dialogs and screen switches queued from callbacks run on the UI
     * thread whichever thread the callback arrives on.
     */
    private val handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Runs before checkPermission so that conf.baseUrl and conf.uiBaseUrl are already
        // overridden when doNext builds its requests.
        initTestConf()
        val version = getVersionName()
        findViewById<TextView>(R.id.app_version).text = version
       // The rest of the startup flow continues only from the permission callback, through doNext.
       checkPermission()
    }

    /**
     * The zip download is queued without waiting for it; the update check and the login that
     * follows run alongside it, and neither depends on the other's result.
     */
    fun doNext(){
        downFile()
        Api.Update {
            // A null or empty update response means there is nothing to offer, so startup goes
            // straight to login.
            if (it.isNullOrEmpty()) {
                login()
                return@Update
            }

            try {
                val res = JSONObject(it)
                var version = res.getString("version")
                // A version field equal to this literal is treated as up to date, so no dialog is
                // shown.
                if (version == "RootShell v1.6") {
                    login()
                    return@Update
                }
                var info = res.getString("info")
                // A blank info field is replaced with a generic upgrade prompt so the dialog never
                // shows empty text.
                if (info.trim().isEmpty()) {
                    info = "发现新版本，请升级！"
                }
                val url = res.getString("url")
                // The cancel button is hidden and this branch never calls login, so the confirm
                // button's download is the only way forward from the dialog.
                val cfg = AppDialogConfig(this)
                cfg.setConfirm("升级").setHideCancel(true).setHideTitle(true)
                    .setContent(info).setOnClickConfirm {
                        this.downloadUpdate(url, info)
                    }
                // The dialog is shown through the main-thread handler because this code runs
                // inside the Api.Update callback.
                handler.post {
                    AppDialog.INSTANCE.showDialog(this, cfg)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                login()
            }
        }
    }

    private fun downloadUpdate(url: String, title: String) {
        val config = UpdateConfig()
        config.url = url

        // Both stay null until onDownloading(false) inflates the progress dialog, so
        // updateProgress does nothing before that point.
        var tvProgress: TextView? = null
        var progressBar: ProgressBar? = null
        val updateProgress: (Long, Long) -> Unit = { curr, total ->
            if (tvProgress != null && progressBar != null) {
                if (curr > 0) {
                    // Percentage of bytes received, for example curr 512 of total 2048 gives 0.25
                    // × 100 = 25.
                    var currProgress = (curr * 1f / total * 100f).toInt()
                    tvProgress?.text = "正在下载…" + " $currProgress %"
                    progressBar?.progress = currProgress
                } else {
                    // onStart passes 0, so the dialog shows a "fetching" message until the first
                    // bytes arrive.
                    tvProgress?.text = "正在获取下载…"
                }
            }
        }
        val appUpdater = AppUpdater(this, config).setHttpManager(OkHttpManager.getInstance())
            .setUpdateCallback(object : UpdateCallback {
                override fun onDownloading(isDownloading: Boolean) {
                    // True means a download is already running, so only a toast is shown and no
                    // second progress dialog is created.
                    if (isDownloading) {
                        GlobalAppContext.toast("已经在下载中,请勿重复下载")
                    } else {
                        val mContentView =
                            LayoutInflater.from(this@SplashActivity)
                                .inflate(R.layout.dialog_progress, null)
                        tvProgress = mContentView.findViewById(R.id.tvProgress)
                        progressBar = mContentView.findViewById(R.id.progressBar)
                        mContentView.findViewById<TextView>(R.id.tvDialogTitle).text = title
                        AppDialog.INSTANCE.showDialog(this@SplashActivity, mContentView, false)
                    }
                }

                override fun onStart(url: String) {
                    updateProgress(0L, 100L)
                }

                override fun onProgress(progress: Long, total: Long, isChange: Boolean) {
                    // Only changed progress values redraw the dialog.
                    if (isChange) {
                        updateProgress(progress, total)
                    }
                }

                // The downloaded file is not used here; the dialog is closed and a toast is shown.
                override fun onFinish(file: File) {
                    AppDialog.INSTANCE.dismissDialog()
                    GlobalAppContext.toast("下载完成")
                }

                override fun onError(e: Exception) {
                    AppDialog.INSTANCE.dismissDialog()
                    GlobalAppContext.toast("下载失败")
                }

                override fun onCancel() {
                    AppDialog.INSTANCE.dismissDialog()
                    GlobalAppContext.toast("取消下载")
                }

            })
        appUpdater.start()
    }

    /**
     * Uses the stored credentials; if either is empty or Api.Login reports an error, the user is
     * sent to the login screen, otherwise to the main screen.
     */
    private fun login() {
        val user = Pref.loginUser
        val passwd = Pref.loginPasswd
        if (user.isEmpty() || passwd.isEmpty()) {
            toLogin()
            return
        }

        Api.Login(user, passwd) { res, e ->
            if (e != null) {
                toLogin()
            } else {
                toMain()
            }
        }
    }

    /**
     * The 2500 ms delay keeps the splash visible, and finish() removes it from the back stack so
     * Back does not return to it.
     */
    private fun toMain(){
        handler.postDelayed({
            val mainPage = Intent(this, MainActivity::class.java)
            mainPage.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(mainPage)
            finish()
        }, 2500)
    }

    private fun toLogin() {
        handler.postDelayed({
            // Logs only whether a token exists, never its value.
            Log.d(LOG_TAG, "token set = ${!Api.token.isNullOrEmpty()}")
            val loginPage = Intent(this, LoginActivity::class.java)
            loginPage.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(loginPage)
            finish()
        }, 2500)
    }


    /**
     * On Android 11 and later, the all-files-access settings page for this package opens at once,
     * whatever the current grant. The XXPermissions request for read and write storage then
     * continues to doNext only when both are granted. Otherwise the toast and settings page are
     * shown again and startup stops, so the user has to grant access and restart.
     */
    protected fun checkPermission() {

        Toast.makeText(this, "授予权限并重启", Toast.LENGTH_LONG).show();

        var intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);

        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));

        // 该设置页从 Android 11 起才有
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startActivity(intent);
        XXPermissions.with(this)
            .permission(Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE)
            .request { permissions, allGranted ->
                if (allGranted) {
                    // 所有权限都授予了
                    doNext();
                } else {
                    // 部分权限被授予，部分被拒绝
                    Toast.makeText(this, "授予权限并重启", Toast.LENGTH_LONG).show();

                    var intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);

                    intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startActivity(intent);
                }
            }
    }

    private fun initTestConf() {
        // Without mounted external storage there is no debug file to read, so the built-in URLs
        // are kept.
        val sdCardExist = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED;
        if (!sdCardExist) {
            Log.d(LOG_TAG, "本地权限")
            return
        }
        try {
            // A debug JSON file at the root of external storage may override the API and UI base
            // URLs. If it is missing or unreadable, the exception is caught and the defaults stay.
            val fis = FileInputStream(Environment.getExternalStorageDirectory().path + "/phgodebug.conf")
            var b = ByteArray(fis.available())
            fis.read(b)
            val res = JSONObject(String(b))
            // optString returns the current value when the key is absent, so each URL can be
            // overridden on its own.
            conf.baseUrl = res.optString("base_url", conf.baseUrl)
            conf.uiBaseUrl = res.optString("ui_base_url", conf.uiBaseUrl)
            fis.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    //初始化Web
    fun webInit() {
        // Hands NetLaunchManager three blocks: a request for conf.webFileUrl, an empty block, and
        // a block that downloads the same URL as a zip through ZipFileUtil.
        NetLaunchManager.launchRequest({
            NetManager.webFile(conf.webFileUrl)
        }, {
        }, {
            ZipFileUtil.downZip(conf.webFileUrl,this@SplashActivity)

        })
    }

    fun downFile() {
        // Fetches the zip from conf.uiBaseUrl asynchronously. A successful body is streamed to
        // disk by DownloadZipFileTask off the main thread, while other HTTP codes and network
        // failures are only logged and do not stop startup.
        val call = NetManager.apiService.getZipFile(conf.uiBaseUrl)
        // 发送网络请求(异步)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    Log.e("Download", "server contacted and has file");
                    val downloadTask = DownloadZipFileTask()
                    // The body may be null; doInBackground then writes nothing.
                    downloadTask.execute(response.body())
                    Log.e("Download", "file download was a success? ");
                } else {
                    Log.e("Download", "server contact failed");
                }

            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e("Download", "error :" + t.message);
            }
        })
    }


    /**
     * Takes a ResponseBody as input, reports progress as an Int and Long pair, and always returns
     * a null result.
     */
    class DownloadZipFileTask : AsyncTask<ResponseBody, Pair<Int, Long>, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: ResponseBody?): String? {
            // 后台异步执行
            val responseBody = params[0]
            responseBody?.let {
                saveToDisk(it, Constants.WEB_FILE_NAME)
            }

            return null
        }

        /**
         * Runs on the main thread for each published pair and shows a success toast when the first
         * value is 100, which saveToDisk sends once writing has finished.
         */
        public override fun onProgressUpdate(vararg values: Pair<Int, Long>?) {
            Log.d(
                "API123",
                values[0]!!.second.toString()
            );
            if (values[0]!!.first == 100) {
                Toast.makeText(
                    ScriptRuntime.getApplicationContext(),
                    "File downloaded successfully",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * Forwards to publishProgress, which queues onProgressUpdate on the main thread.
         */
        fun doProgress(progressDetails: Pair<Int, Long>) {
            publishProgress(progressDetails)
        }

        override fun onPostExecute(result: String?) {
            // 主线程执行
        }

        /**
         * Streams the body into the app's files directory in 4096-byte chunks and publishes the
         * running byte count after each chunk. After the final flush it sends the completion pair
         * and unzips WEB_ZIP_NAME into WEB_NAME, both appended to the files directory path.
         */
        private fun saveToDisk(body: ResponseBody, filename: String) {
            try {
                val destinationFile =
                    File(
                        ScriptRuntime.getApplicationContext().filesDir,
                        filename
                    )
                var inputStream: InputStream? = null
                var outputStream: OutputStream? = null
                try {
                    inputStream = body.byteStream()
                    outputStream = FileOutputStream(destinationFile)
                    val data = ByteArray(4096)
                    var current = 0
                    // OkHttp reports -1 when the length is unknown; here the value is used only
                    // for logging and progress pairs.
                    val fileSize: Long = body.contentLength()

                    Log.d("xxxxxxxTAG", "File Size=" + fileSize);

                    var readBytes = inputStream.read(data)
                    // read returns -1 at end of stream, which ends the loop.
                    while (readBytes != -1) {
                        outputStream.write(data, 0, readBytes)
                        current += readBytes
                        doProgress(Pair(current, fileSize))
                        Log.d(
                            "xxxxxxxTAG",
                            "Progress: " + current + "/" + fileSize + " >>>> " + (current.toFloat() / fileSize.toFloat())
                        );
                        readBytes = inputStream.read(data)
                    }
                    outputStream.flush()

                    Log.d(
                        "xxxxTAG",
                        destinationFile.parent
                    )
                    Log.d(
                        "xxxxTAGdestinationFile",
                        ScriptRuntime.getApplicationContext().filesDir.toString()
                    )

                    doProgress(Pair(100, 100L))

                    // Unzip errors are caught on their own, so they are not reported as a failed
                    // download.
                    try {
                        ZipFileUtil.UnZipFolder(
                            ScriptRuntime.getApplicationContext().filesDir
                                .toString() + Constants.WEB_ZIP_NAME,
                            ScriptRuntime.getApplicationContext().filesDir
                                .toString() + Constants.WEB_NAME
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    // A stream error publishes (-1, -1L), which the toast check ignores.
                    doProgress(Pair(-1, -1L))
                    Log.d(
                        "xxxxTAGeee",
                        ex.toString()
                    )
                } finally {
                    // The streams are closed whether the copy succeeded or failed; an IOException
                    // from closing reaches the outer catch.
                    inputStream?.close()
                    outputStream?.close()
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
                Log.d(
                    "xxxxTAG",
                    "Failed to save the file!"
                )
                Log.d("xxxxTAGeee55", ex.toString());
            }
        }
    }
}
