// Stand-in for the script engine library's ScriptExecution: one run of a source on an engine.
package com.stardust.autojs.execution;

import com.stardust.autojs.engine.LoopBasedJavaScriptEngine;
import com.stardust.autojs.script.ScriptSource;

public class ScriptExecution {
    private final LoopBasedJavaScriptEngine mEngine;
    private final ScriptSource mSource;
    private final ExecutionConfig mConfig;

    public ScriptExecution(LoopBasedJavaScriptEngine engine, ScriptSource source, ExecutionConfig config) {
        mEngine = engine;
        mSource = source;
        mConfig = config;
    }

    public LoopBasedJavaScriptEngine getEngine() {
        return mEngine;
    }

    public ScriptSource getSource() {
        return mSource;
    }
}
