/*
 * Opens the system screen where the user grants this package permission to draw over other apps.
 * It goes through the caller's ActivityResultLauncher, so the caller gets a result when the user
 * comes back.
 */
package com.prirebex.auto.utils.permission

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher

object DrawOverlaysPermission {
    fun launchCanDrawOverlaysSettings(launcher: ActivityResultLauncher<Intent>, packageName: String) {
        launcher.launch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }
}
