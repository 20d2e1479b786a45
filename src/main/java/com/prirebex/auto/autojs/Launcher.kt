/*
 * Starts Auto.js scripts through the shared script engine service and stops the running ones. The
 * first Run builds its script from the current name, script and config in conf. It refuses to
 * start while the engine of the last execution it started is still alive. The second Run executes
 * a given name and script directly, with no such guard. Both store the returned execution in
 * mScriptExecution, which the guard reads on the next call.
 */
package com.prirebex.auto.autojs

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.prirebex.auto.conf
import com.stardust.autojs.execution.ExecutionConfig
import com.stardust.autojs.execution.ScriptExecution
import com.stardust.autojs.script.JavaScriptSource
import com.stardust.autojs.script.StringScriptSource
import java.io.File

open class Launcher(private val ctx: Context) {

    private var mScriptExecution: ScriptExecution? = null
    private val mProjectDir = File(ctx.filesDir, "/").path
    private val mHandler = Handler(Looper.getMainLooper())

    fun Run(activity: Activity?) {
        // Only the last execution started by this launcher is checked; one whose engine is null or
        // destroyed lets a new run start.
        mScriptExecution?.let {
            if (it.engine != null && !it.engine.isDestroyed) {
                AutoJs.instance.uiHandler.toast("任务运行中：${conf.currentName}")
                return
            }
        }
        try {
            var script = conf.currentScript.trim()
            val name = conf.currentName.trim()
            val config = conf.currentConfig.trim()
            // Values are trimmed first, so a whitespace-only script or name counts as empty. A
            // non-empty config is then put in front of the script as a constant: {"a":1} gives a
            // first line of const ENV_CONF = {"a":1};.
            if (script.isEmpty() || name.isEmpty()) {
                AutoJs.instance.uiHandler.toast("请选择功能模块！")
                return
            }
            // 将config对象插进到js中
            if (config.isNotEmpty()) script = "const ENV_CONF = $config;\r\n$script"
            val executeCfg = ExecutionConfig(mProjectDir)
            val source = StringScriptSource(name, script)
            // 执行模式含 UI 标志位时设置启动标志，否则关闭当前界面
            if ((source.executionMode and JavaScriptSource.EXECUTION_MODE_UI) != 0) {
                executeCfg.intentFlags = 49152
            } else {
                // Without the UI flag the calling activity is finished; a null activity is simply
                // skipped.
                activity?.apply { finish() }
            }
            mScriptExecution = AutoJs.instance.scriptEngineService.execute(source, executeCfg)
        } catch (e: Exception) {
        }
    }

    /**
     * Unlike the other overload, it reads nothing from conf, checks for no running task and
     * finishes no activity; an empty script returns without running.
     */
    fun Run(name: String, script: String) {
        try {
            if (script.isEmpty()) return
            val executeCfg = ExecutionConfig(mProjectDir)
            val source = StringScriptSource(name, script)
            if ((source.executionMode and JavaScriptSource.EXECUTION_MODE_UI) != 0) {
                executeCfg.intentFlags = 49152
            }
            mScriptExecution = AutoJs.instance.scriptEngineService.execute(source, executeCfg)
        } catch (e: Exception) {
        }
    }

    fun Stop() {
        val cnt = AutoJs.instance.scriptEngineService.stopAll()
        // A count of zero means nothing was stopped, so no toast is shown.
        if (cnt == 0) return
        if (conf.currentName != "") {
            AutoJs.instance.uiHandler.toast("停止任务：${conf.currentName}")
        } else {
            AutoJs.instance.uiHandler.toast("已停止所有任务")
        }
    }
}
