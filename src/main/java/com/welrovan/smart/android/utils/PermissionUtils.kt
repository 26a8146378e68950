package com.welrovan.smart.android.utils

import android.content.Context
import android.os.Build
import android.provider.Settings

/** Checks of the special permissions the launcher asks for. */
object PermissionUtils {
    /** Whether the app may draw over other apps. */
    @JvmStatic
    fun canDraw(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)

    /** Whether the app holds that runtime permission. */
    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED

    /** Whether the lock screen can be shown: it is drawn as an overlay. */
    @JvmStatic
    fun canDrawLock(context: Context): Boolean = canDraw(context)
}
