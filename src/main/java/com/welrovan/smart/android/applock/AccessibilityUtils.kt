package com.welrovan.smart.android.applock

import android.content.Context
import android.provider.Settings

/** Whether the app's accessibility service (the lock service) is switched on. */
class AccessibilityUtils {
    companion object {
        private const val SERVICE_CLASS = "com.welrovan.smart.android.applock.LockAccessibilityService"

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
