// Stand-in for the script engine library's ScriptRuntime: only the application context is called.
package com.stardust.autojs.runtime;

import android.content.Context;

import com.stardust.app.GlobalAppContext;

public class ScriptRuntime {
    public static Context getApplicationContext() {
        return GlobalAppContext.get();
    }
}
