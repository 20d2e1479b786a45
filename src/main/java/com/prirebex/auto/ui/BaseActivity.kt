/*
 * Checks and requests two system permissions for the app's screens: the accessibility service and
 * drawing over other apps. Each check reads state through the application-wide context, so every
 * subclass gets the same answer. The dialog variants first explain the need and send the user to
 * system settings only from the positive button, while the plain variants go there directly. All
 * four request methods return at once when the permission is already granted. Overlay settings
 * open through a result launcher registered when the activity is constructed.
 */
package com.prirebex.auto.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.prirebex.auto.R
import com.prirebex.auto.utils.permission.DrawOverlaysPermission
import com.stardust.app.GlobalAppContext
import com.stardust.autojs.core.accessibility.AccessibilityService
import com.stardust.autojs.util.FloatingPermission
import com.stardust.view.accessibility.AccessibilityServiceUtils

open class BaseActivity : AppCompatActivity() {

    companion object {
        const val PERMISSION_REQUEST_CODE = 11186
        const val INIT_TIMEOUT = 2500L
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. The empty callback ignores the returned result, so the overlay
     * state is known again only when checkDrawOverlay is called.
     */
    private val drawOverlaysSettingsLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { }


    /**
     * Reads versionName from the package manager and falls back to an empty string if the package
     * lookup throws.
     */
    protected fun getVersionName(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Asks whether the app's AccessibilityService is enabled, passing the global application
     * context rather than this activity.
     */
    fun checkAccessibility(): Boolean {
        return AccessibilityServiceUtils.isAccessibilityServiceEnabled(
            GlobalAppContext.get(),
            AccessibilityService::class.java
        )
    }

    fun openDialogAccessibility() {
        if (checkAccessibility()) return
        MaterialDialog.Builder(this)
            .title(R.string.text_need_to_enable_accessibility_service)
            .content(R.string.explain_accessibility_permission)
            .positiveText(R.string.text_go_to_setting)
            .negativeText(R.string.text_cancel)
            .onPositive { _: MaterialDialog, _: DialogAction ->
                try {
                    // If no activity can handle the settings request, an ActivityNotFoundException
                    // is caught and a toast is shown instead, so the tap never crashes the screen.
                    AccessibilityServiceUtils.goToAccessibilitySetting(this)
                } catch (e: ActivityNotFoundException) {
                    GlobalAppContext.toast(R.string.go_to_accessibility_settings)
                }
            }
            .show()
    }

    /**
     * Does the same job as openDialogAccessibility but skips the explanatory dialog.
     */
    fun openAccessibility() {
        if (checkAccessibility()) return
        try {
            AccessibilityServiceUtils.goToAccessibilitySetting(this)
        } catch (e: ActivityNotFoundException) {
            GlobalAppContext.toast(R.string.go_to_accessibility_settings)
        }
    }

    fun checkDrawOverlay(): Boolean {
        return FloatingPermission.canDrawOverlays(GlobalAppContext.get())
    }

    fun openDialogDrawOverlays() {
        if (checkDrawOverlay()) return
        MaterialDialog.Builder(this)
            .title(getString(R.string.text_required_floating_window_permission))
            .content(getString(R.string.text_required_floating_window_permission))
            .positiveText(getString(R.string.text_to_open))
            .negativeText(getString(R.string.text_cancel))
            .onPositive(object : MaterialDialog.SingleButtonCallback {
                // The dialog is dismissed before settings are launched, so it is not still showing
                // when the user comes back.
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                    dialog.dismiss();
                    DrawOverlaysPermission.launchCanDrawOverlaysSettings(
                        drawOverlaysSettingsLauncher,
                        this@BaseActivity.packageName
                    )
                }
            })
            .onNegative(object : MaterialDialog.SingleButtonCallback {
                // The negative button has no action of its own.
                override fun onClick(dialog: MaterialDialog, which: DialogAction) {}
            })
            .canceledOnTouchOutside(false)
            .build().show()
    }

    /**
     * Sends the user straight to this package's overlay settings without an explanation.
     */
    fun openDrawOverlays() {
        if (checkDrawOverlay()) return
        DrawOverlaysPermission.launchCanDrawOverlaysSettings(
            drawOverlaysSettingsLauncher, this.packageName
        )
    }
}
