// Stand-in for the script engine library's JavaScript engine: runs a script with Rhino, interpreted,
// on the calling thread (ScriptEngineService gives each execution its own); keeps tags; once
// destroyed, a running script stops at its next instruction check.
package com.stardust.autojs.engine;

import android.content.Context;

import com.stardust.autojs.script.JavaScriptSource;
import com.stardust.autojs.script.ScriptSource;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoopBasedJavaScriptEngine {

    public interface ExecuteCallback {
        void onResult(Object result);

        void onException(Throwable e);
    }

    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected void observeInstructionCount(org.mozilla.javascript.Context cx, int instructionCount) {
            LoopBasedJavaScriptEngine engine = (LoopBasedJavaScriptEngine) cx.getThreadLocal(LoopBasedJavaScriptEngine.class);
            if (engine != null && engine.isDestroyed()) {
                throw new ScriptInterruptedException();
            }
        }
    };

    public static class ScriptInterruptedException extends RuntimeException {
    }

    private final Context mContext;
    private final Map<String, Object> mTags = new ConcurrentHashMap<>();
    private volatile boolean mDestroyed;

    public LoopBasedJavaScriptEngine(Context context) {
        mContext = context;
    }

    public void execute(ScriptSource source, ExecuteCallback callback) {
        Object result;
        try {
            result = execute((JavaScriptSource) source);
        } catch (Throwable e) {
            if (callback != null) callback.onException(e);
            return;
        }
        if (callback != null) callback.onResult(result);
    }

    public Object execute(JavaScriptSource source) {
        org.mozilla.javascript.Context cx = FACTORY.enterContext();
        try {
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(1000);
            cx.putThreadLocal(LoopBasedJavaScriptEngine.class, this);
            Scriptable scope = cx.initStandardObjects();
            return cx.evaluateString(scope, source.getScript(), source.getName(), 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    public void destroy() {
        mDestroyed = true;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public void setTag(String key, Object value) {
        mTags.put(key, value);
    }

    public Object getTag(String key) {
        return mTags.get(key);
    }
}
