/*
 * Answers whether the lock's accessibility service is both switched on in system settings and
 * connected, and helps the user switch it on. Being switched on is read from the secure settings
 * list on each call. Being connected is a flag the service sets through setServiceRunningBind, and
 * isAccessibilityServiceRunning needs both. handleAccessibility shows a dialog that either runs
 * the caller's action or opens the accessibility settings.
 */
package com.welrovan.smart.android.applock

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Whether the app's accessibility service (the lock service) is switched on. */
class AccessibilityUtils {
    companion object {
        private const val SERVICE_CLASS = "com.welrovan.smart.android.applock.LockAccessibilityService"

        /** Whether the system has the lock's accessibility service connected right now. */
        @Volatile
        private var serviceRunning = false

        @JvmStatic
        fun setServiceRunningBind(running: Boolean) {
            serviceRunning = running
        }

        @JvmStatic
        fun isAccessibilityServiceEnabled(context: Context): Boolean {
            val enabled = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            val wanted = context.packageName + "/" + SERVICE_CLASS
            // The setting is a colon-separated list of package/class names, and the match ignores
            // case.
            return enabled.split(':').any { it.equals(wanted, ignoreCase = true) }
        }

        /** Switched on and connected, so it takes the lock / recents broadcasts. */
        @JvmStatic
        fun isAccessibilityServiceRunning(context: Context): Boolean =
            serviceRunning && isAccessibilityServiceEnabled(context)

        /** Started for a result by the settings screens, so it stays in their task. */
        @JvmStatic
        fun getAccessibilitySettingsIntent(): Intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)

        /** Explains why the service is needed; allowing runs the callback, or opens the accessibility settings. */
        @JvmStatic
        fun handleAccessibility(activity: Activity, message: Int, callback: Runnable?) {
            AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(com.welrovan.smart.android.R.string.btn_allow) { _, _ ->
                    if (callback != null) callback.run() else activity.startActivity(getAccessibilitySettingsIntent())
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }
}
