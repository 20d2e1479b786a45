// Stand-in for the script engine library's UI handler: a main-thread Handler that shows toasts.
package com.stardust.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class UiHandler extends Handler {
    private final Context mContext;

    public UiHandler(Context context) {
        super(Looper.getMainLooper());
        mContext = context;
    }

    public void toast(String message) {
        post(() -> Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show());
    }
}
