/*
 * Holds the app-wide script engine service and UI handler. Construction registers a factory that
 * makes XJavaScriptEngine instances, plus one global execution listener. initInstance must run
 * before instance is read, because reading an unset lateinit throws.
 */
package com.prirebex.auto.autojs

import android.app.Application
import com.stardust.autojs.ScriptEngineService
import com.stardust.util.UiHandler

/**
 * 脚本引擎入口：注册 XJavaScriptEngine 与全局执行监听
 */
class AutoJs private constructor(app: Application) {
    val uiHandler = UiHandler(app)
    val scriptEngineService = ScriptEngineService()

    init {
        scriptEngineService.registerEngine { XJavaScriptEngine(app) }
        scriptEngineService.registerGlobalScriptExecutionListener(ScriptExecutionGlobalListener())
    }

    companion object {
        lateinit var instance: AutoJs
            private set

        fun initInstance(app: Application) {
            // Calling this again replaces the instance together with its engine service.
            instance = AutoJs(app)
        }
    }
}
