// Stand-in for the script engine library's overlay permission check.
package com.stardust.autojs.util;

import android.content.Context;
import android.provider.Settings;

public class FloatingPermission {
    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }
}
