// Stand-in for the script engine library's floating window service: windows added before the
// service runs are created when it starts; each gets the service and its WindowManager.
package com.stardust.enhancedfloaty;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import com.stardust.app.GlobalAppContext;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FloatyService extends Service {

    public interface FloatyWindow {
        void onCreate(FloatyService service, WindowManager manager);
    }

    private static FloatyService sInstance;
    private static final Set<FloatyWindow> sPending = new CopyOnWriteArraySet<>();

    public static void addWindow(FloatyWindow window) {
        if (sInstance != null) {
            window.onCreate(sInstance, (WindowManager) sInstance.getSystemService(WINDOW_SERVICE));
        } else {
            sPending.add(window);
            GlobalAppContext.get().startService(new Intent(GlobalAppContext.get(), FloatyService.class));
        }
    }

    public static void removeWindow(FloatyWindow window) {
        sPending.remove(window);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        for (FloatyWindow window : sPending) {
            window.onCreate(this, (WindowManager) getSystemService(WINDOW_SERVICE));
        }
        sPending.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sInstance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
