/*
 * Registers a key listener on the accessibility service that stops all scripts through
 * GlobalLauncher when a volume key is released.
 */
package com.prirebex.auto.autojs

import android.view.KeyEvent
import com.stardust.autojs.core.accessibility.AccessibilityService

/**
 * 音量键停止所有脚本
 */
object GlobalKeyObserver {
    fun init() {
        AccessibilityService.addKeyEventListener { keyCode, event ->
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && event.action == KeyEvent.ACTION_UP) {
                GlobalLauncher.Stop()
            }
        }
    }
}
