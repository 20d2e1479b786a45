/*
 * Keeps at most one CircularMenu alive. showCircularMenu checks the overlay permission; without
 * it, it shows a toast and returns false. Otherwise it creates a menu only if none exists and
 * returns true either way.
 */
package com.prirebex.auto.floating

import com.prirebex.auto.R
import com.stardust.app.GlobalAppContext
import com.stardust.autojs.util.FloatingPermission

/**
 * 悬浮菜单管理：同一时间只有一个菜单
 */
object FloatyWindowManger {
    private var circularMenu: CircularMenu? = null

    fun showCircularMenu(): Boolean {
        if (!FloatingPermission.canDrawOverlays(GlobalAppContext.get())) {
            GlobalAppContext.toast(R.string.text_required_floating_window_permission)
            return false
        }
        if (circularMenu == null) circularMenu = CircularMenu(GlobalAppContext.get())
        return true
    }

    fun hideCircularMenu() {
        // The field is cleared before close, because CircularMenu.close calls back here and must
        // then find nothing to close.
        val menu = circularMenu ?: return
        circularMenu = null
        menu.close()
    }
}
