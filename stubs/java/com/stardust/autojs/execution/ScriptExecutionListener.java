// Stand-in for the script engine library's ScriptExecutionListener.
package com.stardust.autojs.execution;

public interface ScriptExecutionListener {
    void onStart(ScriptExecution execution);

    void onSuccess(ScriptExecution execution, Object result);

    void onException(ScriptExecution execution, Throwable e);
}
