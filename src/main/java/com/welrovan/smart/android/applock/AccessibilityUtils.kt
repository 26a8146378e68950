package com.welrovan.smart.android.applock

import android.content.Context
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
            return enabled.split(':').any { it.equals(wanted, ignoreCase = true) }
        }
    }
}
