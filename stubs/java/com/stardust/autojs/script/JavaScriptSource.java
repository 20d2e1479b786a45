// Stand-in for the script engine library's JavaScriptSource: a script's text and its execution
// mode, read from a leading "ui" directive.
package com.stardust.autojs.script;

public abstract class JavaScriptSource extends ScriptSource {
    public static final int EXECUTION_MODE_UI = 1;

    protected JavaScriptSource(String name) {
        super(name);
    }

    public abstract String getScript();

    public int getExecutionMode() {
        String script = getScript().trim();
        return script.startsWith("\"ui\"") || script.startsWith("'ui'") ? EXECUTION_MODE_UI : 0;
    }
}
