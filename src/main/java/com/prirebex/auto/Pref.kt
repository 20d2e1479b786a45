/*
 * Keeps the login credentials and the stable-mode flag in the private "pref" SharedPreferences,
 * reached through the global app context, so it needs that context to be set first.
 */
package com.prirebex.auto

import android.content.Context
import com.stardust.app.GlobalAppContext

object Pref {
    /**
     * This is a getter, so the preferences are looked up on every access.
     */
    private val prefs get() = GlobalAppContext.get().getSharedPreferences("pref", Context.MODE_PRIVATE)

    var loginUser: String
        get() = prefs.getString("login_user", "") ?: ""
        set(value) = prefs.edit().putString("login_user", value).apply()

    var loginPasswd: String
        get() = prefs.getString("login_passwd", "") ?: ""
        set(value) = prefs.edit().putString("login_passwd", value).apply()

    fun setStableMode(stable: Boolean) {
        prefs.edit().putBoolean("stable_mode", stable).apply()
    }
}
