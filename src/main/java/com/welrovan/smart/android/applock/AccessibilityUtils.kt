package com.welrovan.smart.android.applock

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.welrovan.smart.android.R

/** Whether the app's accessibility service (the lock service) is switched on. */
class AccessibilityUtils {
    companion object {
        private const val SERVICE_CLASS = "com.welrovan.smart.android.applock.LockAccessibilityService"

        /** Set by the service while it is bound (connected) and cleared when it unbinds. */
        @Volatile
        private var serviceRunning = false

        @JvmStatic
        fun isAccessibilityServiceEnabled(context: Context): Boolean {
            val enabled = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            val wanted = context.packageName + "/" + SERVICE_CLASS
            return enabled.split(':').any { it.equals(wanted, ignoreCase = true) }
        }

        /** Enabled in the settings and bound by the system right now. */
        @JvmStatic
        fun isAccessibilityServiceRunning(context: Context): Boolean =
            serviceRunning && isAccessibilityServiceEnabled(context)

        @JvmStatic
        fun setServiceRunningBind(running: Boolean) {
            serviceRunning = running
        }

        @JvmStatic
        fun getAccessibilitySettingsIntent(): Intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)

        /**
         * Explains why the service is needed ([messageRes]); Allow runs [onAllow], or without one
         * opens the accessibility settings.
         */
        @JvmStatic
        fun handleAccessibility(activity: Activity, messageRes: Int, onAllow: Runnable?) {
            AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(R.string.btn_allow) { _, _ ->
                    if (onAllow != null) {
                        onAllow.run()
                    } else {
                        try {
                            activity.startActivity(getAccessibilitySettingsIntent())
                        } catch (ignored: ActivityNotFoundException) {
                        }
                    }
                }
                .setNegativeButton(R.string.btn_cancel, null)
                .show()
        }
    }
}
