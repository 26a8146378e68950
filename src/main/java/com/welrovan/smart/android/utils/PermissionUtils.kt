package com.welrovan.smart.android.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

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

    // ---- location (desktop weather widget) ----

    /** A screen that takes the results of the permission requests and screens it started. */
    interface IOnPermissionActivity {
        fun onRequestPermissionsResultHandle(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray): Boolean
        fun onActivityResultHandle(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    fun interface PermissionCallback {
        fun onResult(granted: Boolean)
    }

    const val REQUEST_LOCATION = 985
    private val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Whether fine or coarse location is granted. */
    @JvmStatic
    fun hasLocationPermission(context: Context): Boolean = LOCATION.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasLocationPermission(context: Context, callback: PermissionCallback) =
        callback.onResult(hasLocationPermission(context))

    /** Granted: calls back true. Else asks for location (request code 985) and calls back false. */
    @JvmStatic
    fun onLocationPermission(activity: Activity, callback: PermissionCallback) {
        if (hasLocationPermission(activity)) {
            callback.onResult(true)
        } else {
            ActivityCompat.requestPermissions(activity, LOCATION, REQUEST_LOCATION)
            callback.onResult(false)
        }
    }
}
