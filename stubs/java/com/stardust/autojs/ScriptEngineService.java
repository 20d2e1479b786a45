// Stand-in for the script engine library's engine service: runs each execution on a thread of its
// own with a new engine from the registered factory, tells the global listener, stops them all.
package com.stardust.autojs;

import android.util.Log;

import com.stardust.autojs.engine.LoopBasedJavaScriptEngine;
import com.stardust.autojs.execution.ExecutionConfig;
import com.stardust.autojs.execution.ScriptExecution;
import com.stardust.autojs.execution.ScriptExecutionListener;
import com.stardust.autojs.script.ScriptSource;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class ScriptEngineService {

    public static class Console {
        public void verbose(String format, Object... args) {
            Log.v("GlobalConsole", String.format(format, args));
        }
    }

    private final Console mGlobalConsole = new Console();
    private final Set<LoopBasedJavaScriptEngine> mEngines = ConcurrentHashMap.newKeySet();
    private Supplier<? extends LoopBasedJavaScriptEngine> mEngineFactory;
    private ScriptExecutionListener mGlobalListener;

    public void registerEngine(Supplier<? extends LoopBasedJavaScriptEngine> factory) {
        mEngineFactory = factory;
    }

    public void registerGlobalScriptExecutionListener(ScriptExecutionListener listener) {
        mGlobalListener = listener;
    }

    public Console getGlobalConsole() {
        return mGlobalConsole;
    }

    public ScriptExecution execute(ScriptSource source, ExecutionConfig config) {
        LoopBasedJavaScriptEngine engine = mEngineFactory.get();
        ScriptExecution execution = new ScriptExecution(engine, source, config);
        mEngines.add(engine);
        new Thread(() -> {
            try {
                mGlobalListener.onStart(execution);
                engine.execute(source, new LoopBasedJavaScriptEngine.ExecuteCallback() {
                    @Override
                    public void onResult(Object result) {
                        mGlobalListener.onSuccess(execution, result);
                    }

                    @Override
                    public void onException(Throwable e) {
                        mGlobalListener.onException(execution, e);
                    }
                });
            } finally {
                engine.destroy();
                mEngines.remove(engine);
            }
        }, "Script-" + source).start();
        return execution;
    }

    /**
     * Returns how many running engines were stopped.
     */
    public int stopAll() {
        int count = 0;
        for (LoopBasedJavaScriptEngine engine : mEngines) {
            if (!engine.isDestroyed()) {
                engine.destroy();
                count++;
            }
        }
        return count;
    }
}
