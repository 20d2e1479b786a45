package com.prirebex.auto.autojs

import com.prirebex.auto.R
import com.stardust.app.GlobalAppContext
import com.stardust.autojs.execution.ScriptExecution
import com.stardust.autojs.execution.ScriptExecutionListener

/**
 * Logs how long each script ran to the global console. onStart tags the engine with the current
 * time in milliseconds. The success and exception callbacks both read that tag back in onFinish.
 */
class ScriptExecutionGlobalListener: ScriptExecutionListener {

    companion object {
        private const val ENGINE_TAG_START_TIME = "start_time"
    }

    override fun onStart(execution: ScriptExecution) {
        execution.engine.setTag(ENGINE_TAG_START_TIME, System.currentTimeMillis())
    }

    override fun onSuccess(execution: ScriptExecution, result: Any?) {
        onFinish(execution)
    }

    override fun onException(execution: ScriptExecution, e: Throwable) {
        onFinish(execution)
    }

    private fun onFinish(execution: ScriptExecution) {
        // If the start tag is missing, nothing is logged. Elapsed milliseconds are shown as
        // seconds, so 2500 ms logs 2.5.
        val startTime = execution.engine.getTag(ENGINE_TAG_START_TIME) as Long? ?: return
        val time = System.currentTimeMillis() - startTime
        AutoJs.instance.scriptEngineService.globalConsole.verbose(
            GlobalAppContext.getString(R.string.text_execution_finished),
            execution.source.toString(),
            time / 1000.0
        )
    }
}
