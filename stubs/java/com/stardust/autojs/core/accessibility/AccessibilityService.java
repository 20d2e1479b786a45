// Stand-in for the script engine library's accessibility service: passes each key event it sees on
// to the registered listeners and lets the event through.
package com.stardust.autojs.core.accessibility;

import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AccessibilityService extends android.accessibilityservice.AccessibilityService {

    public interface KeyEventListener {
        void onKeyEvent(int keyCode, KeyEvent event);
    }

    private static final Set<KeyEventListener> sKeyEventListeners = new CopyOnWriteArraySet<>();

    public static void addKeyEventListener(KeyEventListener listener) {
        sKeyEventListeners.add(listener);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        for (KeyEventListener listener : sKeyEventListeners) {
            listener.onKeyEvent(event.getKeyCode(), event);
        }
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
