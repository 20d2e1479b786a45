// Stand-in for the script engine library's StringScriptSource: a script held as text.
package com.stardust.autojs.script;

public class StringScriptSource extends JavaScriptSource {
    private final String mScript;

    public StringScriptSource(String name, String script) {
        super(name);
        mScript = script;
    }

    @Override
    public String getScript() {
        return mScript;
    }
}
