package com.welrovan.smart.android.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.welrovan.smart.android.R
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.settings.SearchSettings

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

    // ---- search (SearchLayout's permission prompt: contacts 988, write settings 994, app page 997) ----

    /** Whether the app may change system settings (the search toggles). */
    @JvmStatic
    fun canWrite(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)

    /** The runtime permission search needs: contacts. */
    @JvmStatic
    fun hasAllSearchPermission(activity: Activity): Boolean =
        hasPermission(activity, Manifest.permission.READ_CONTACTS)

    /** Whether the search prompt is due: something is missing and "don't ask" was not chosen. */
    @JvmStatic
    fun showSearch(activity: Activity): Boolean =
        SearchSettings.get(activity).getBool("show_search_permission", true) &&
                (!hasAllSearchPermission(activity) || !canWrite(activity))

    /**
     * Asks for contacts (988); once refused for good, opens the app's page (997); with contacts
     * granted, asks for write settings (994).
     */
    @JvmStatic
    fun onSearchPermissionRequest(activity: Activity) {
        val prefs = activity.getSharedPreferences("_search_permission", Context.MODE_PRIVATE)
        if (!hasAllSearchPermission(activity)) {
            if (prefs.getBoolean("asked", false) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)
            ) {
                Utilities.startActivityForResultSafely(activity,
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)), 997)
            } else {
                prefs.edit().putBoolean("asked", true).apply()
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_CONTACTS), 988)
            }
        } else if (!canWrite(activity)) {
            showWriteSettingsAlert(activity)
        }
    }

    /** Explains why search needs to change settings, then opens that screen (994). */
    @JvmStatic
    fun showWriteSettingsAlert(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.search_permission_write_settings)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                Utilities.startActivityForResultSafely(activity,
                    Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.packageName)), 994)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
