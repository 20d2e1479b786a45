// Stand-in for the script engine library's GlobalAppContext (not served by any registry):
// holds the application context and shows toasts on the main thread.
package com.stardust.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class GlobalAppContext {
    private static Context sContext;

    public static void set(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context get() {
        return sContext;
    }

    public static String getString(int resId) {
        return sContext.getString(resId);
    }

    public static void toast(String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(sContext, message, Toast.LENGTH_SHORT).show());
    }

    public static void toast(int resId) {
        toast(getString(resId));
    }
}
