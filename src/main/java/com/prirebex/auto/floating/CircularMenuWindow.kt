/*
 * A FloatyService window made of two overlay views: the floating button and the menu container,
 * both inflated by the CircularMenuFloaty. The menu starts hidden. Clicking the button toggles it,
 * and the expanded state is simply whether the menu is VISIBLE. The WindowManager given to
 * onCreate is kept so close can detach both views.
 */
package com.prirebex.auto.floating

import android.graphics.PixelFormat
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.stardust.enhancedfloaty.FloatyService

/**
 * 悬浮窗：显示按钮，点击展开或收起菜单项
 */
class CircularMenuWindow(private val floaty: CircularMenuFloaty) : FloatyService.FloatyWindow {
    private var windowManager: WindowManager? = null
    private var actionView: View? = null
    private var menu: CircularActionMenu? = null

    override fun onCreate(service: FloatyService, manager: WindowManager) {
        windowManager = manager
        // The menu is added hidden, with a y offset of 200, while the button uses 0.
        menu = floaty.inflateMenuItems(service, this).also {
            it.visibility = View.GONE
            manager.addView(it, layoutParams(200))
        }
        actionView = floaty.inflateActionView(service, this).also {
            // The click toggles on the current visibility, so no separate state flag is needed.
            it.setOnClickListener { if (isExpanded) collapse() else expand() }
            manager.addView(it, layoutParams(0))
        }
    }

    /**
     * Reads false before onCreate, because the menu is still null then.
     */
    val isExpanded get() = menu?.visibility == View.VISIBLE

    fun expand() {
        menu?.visibility = View.VISIBLE
    }

    fun collapse() {
        menu?.visibility = View.GONE
    }

    fun close() {
        FloatyService.removeWindow(this)
        // Removal is skipped for views that were never created, so close before onCreate only
        // unregisters the window.
        menu?.let { windowManager?.removeView(it) }
        actionView?.let { windowManager?.removeView(it) }
        menu = null
        actionView = null
    }

    /**
     * Android O and later require TYPE_APPLICATION_OVERLAY for overlays; older versions use
     * TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps key input going to the windows underneath.
     */
    private fun layoutParams(y: Int) = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
    ).also { it.y = y }
}
