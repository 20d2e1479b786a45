// Stand-in for the script engine library's ScriptSource: a named script.
package com.stardust.autojs.script;

public abstract class ScriptSource {
    private final String mName;

    protected ScriptSource(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
