/*
 * Provides the floating menu's views and handles its buttons. Construction creates a
 * CircularMenuWindow and adds it to FloatyService, which calls back inflateActionView and
 * inflateMenuItems. The second of these binds this object's ButterKnife handlers to the menu
 * layout. Each action collapses the menu first, and close releases the bindings and the window.
 */
package com.prirebex.auto.floating

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import butterknife.ButterKnife
import butterknife.Unbinder
import com.prirebex.auto.R
import com.prirebex.auto.autojs.GlobalLauncher
import com.prirebex.auto.ui.MainActivity
import com.stardust.enhancedfloaty.FloatyService

/**
 * 悬浮菜单：开始、停止、回到主页、退出
 */
class CircularMenu(private val context: Context) : CircularMenuFloaty {
    private val window = CircularMenuWindow(this)
    private var unbinder: Unbinder? = null

    init {
        FloatyService.addWindow(window)
    }

    override fun inflateActionView(service: FloatyService, parent: CircularMenuWindow): View =
        LayoutInflater.from(service).inflate(R.layout.circular_action_view, null)

    override fun inflateMenuItems(service: FloatyService, parent: CircularMenuWindow): CircularActionMenu {
        val menu = LayoutInflater.from(service).inflate(R.layout.circular_action_menu, null) as CircularActionMenu
        // The Unbinder is kept so that close can release the bindings.
        unbinder = ButterKnife.bind(this, menu)
        return menu
    }

    fun startScripts() {
        window.collapse()
        GlobalLauncher.Run(null)
    }

    fun stopAllScripts() {
        window.collapse()
        GlobalLauncher.Stop()
    }

    fun backHome() {
        window.collapse()
        // NEW_TASK is needed because FloatyWindowManger builds this menu with the application
        // context, not an activity.
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun close() {
        // Clearing the Unbinder after use means a second close does not unbind twice.
        unbinder?.unbind()
        unbinder = null
        window.close()
        // hideCircularMenu clears its field before it calls close. When close is reached that way,
        // this call back returns early instead of looping.
        FloatyWindowManger.hideCircularMenu()
    }
}
