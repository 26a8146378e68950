/*
 * Gathers the launcher's permission checks, requests and explanation dialogs. checkPermission
 * judges a runtime permission from three things: its grant, an "asked" flag per permission that
 * onRequestPermissionsResult keeps in a private preferences file, and the system's rationale
 * answer. That handler must therefore be passed every request result before DISABLE can ever be
 * reported. Special accesses such as overlay, write settings, accessibility, notification listener
 * and battery are opened as system screens through startSafely. Their request codes return to the
 * calling activity's onActivityResult. Location and search use small flows of their own.
 */
package com.welrovan.smart.android.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.welrovan.smart.android.R
import com.welrovan.smart.android.Utilities
import com.welrovan.smart.android.settings.SearchSettings
import com.welrovan.smart.android.applock.AccessibilityUtils

/** Checks of the special permissions the launcher asks for. */
object PermissionUtils {
    /** Request codes of the system screens opened here; the settings screens' results match them. */
    @JvmField
    val ATLEAST_M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    /**
     * Result codes for the system screens and runtime requests started here. The activity's result
     * callbacks get them back and use them to tell the flows apart. The location (985) and search
     * (988, 997) flows further down use codes from the same range.
     */
    const val REQUEST_STORAGE = 986
    const val REQUEST_NORMAL = 987
    const val REQUEST_LOCKER = 989
    const val REQUEST_OVERLAY = 993
    const val REQUEST_WRITE = 994
    const val REQUEST_ACCESSIBILITY = 996
    const val REQUEST_OTHER = 997
    const val REQUEST_NOTIFICATION = 998
    const val REQUEST_BATTERY = 113
    /**
     * Preferences file holding one boolean per permission name, set to true once that permission
     * has been requested.
     */
    private const val PREF_ASKED = "_permissions_asked"

    /** A runtime permission: granted, may be asked, or refused for good (only the app settings help). */
    enum class PermissionState { ENABLE, ASK, DISABLE }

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

    /** Whether the app may change system settings (brightness, timeout toggles). */
    @JvmStatic
    fun canWrite(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context)

    /** Whether the app's notification listener has access. */
    @JvmStatic
    fun hasNotification(context: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

    /** The runtime permission the lock screen needs (to step aside during calls). */
    @JvmStatic
    fun hasLockerPermission(activity: Activity): Boolean =
        hasPermission(activity, Manifest.permission.READ_PHONE_STATE)

    /** Runtime permissions of the first run without the lock screen: storage (API 23-32) or notifications (33+). */
    private fun noLockPermissions(): List<String> = when {
        // Checked newest first, because an API 33 device also passes the API 23 test. From 33 only
        // notifications are asked. From 23 to 32 storage is asked. Below 23 runtime permissions
        // are granted at install, so the list is empty.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> listOf(Manifest.permission.POST_NOTIFICATIONS)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        else -> emptyList()
    }

    /** With the lock screen its runtime permission joins them. */
    private fun lockPermissions(): List<String> = listOf(Manifest.permission.READ_PHONE_STATE) + noLockPermissions()

    /** Granted, or (once [requested]) refused for good so asking again shows nothing. */
    private fun missing(activity: Activity, permissions: List<String>, requested: Boolean): List<String> =
        permissions.filter {
            // Keeps what still needs action: not granted and, when requested is true, not refused
            // for good. Example: storage refused with "don't ask again" is still missing when
            // requested is false, but counts as settled when requested is true. The has... checks
            // then pass and the flow can move on.
            val state = checkPermission(activity, it)
            state != PermissionState.ENABLE && !(requested && state == PermissionState.DISABLE)
        }

    /** The first-run runtime permissions without the lock screen are settled. */
    @JvmStatic
    fun hasAllPermissionNoLock(activity: Activity, requested: Boolean): Boolean =
        missing(activity, noLockPermissions(), requested).isEmpty()

    /** The lock screen's runtime permissions are settled. */
    @JvmStatic
    fun hasAllPermissionEnabled(activity: Activity, requested: Boolean): Boolean =
        missing(activity, lockPermissions(), requested).isEmpty()

    /**
     * Everything the lock screen needs: its runtime permissions, overlay, write settings,
     * accessibility service and notification access.
     */
    @JvmStatic
    fun hasAllPermission(activity: Activity, requested: Boolean): Boolean =
        hasAllPermissionEnabled(activity, requested) && canDraw(activity) && canWrite(activity) &&
                AccessibilityUtils.isAccessibilityServiceEnabled(activity) && hasNotification(activity)

    /** Asks for the lock screen's runtime permissions; with none left to ask, [onNothingToAsk] runs. */
    @JvmStatic
    fun requestAllNormalPermissions(activity: Activity, requested: Boolean, onNothingToAsk: Runnable?) {
        // Filters as if the permissions had already been requested, so ones refused for good are
        // left out of the request. When nothing remains (all granted or refused for good),
        // onNothingToAsk runs instead.
        request(activity, missing(activity, lockPermissions(), true), onNothingToAsk)
    }

    /** The same for the first run without the lock screen ([showRed]: asked before). */
    @JvmStatic
    fun onApplyAllPermissionRequestNoLock(activity: Activity, showRed: Boolean, onNothingToAsk: Runnable?) {
        // The same filtering and request over the list without the phone-state permission.
        request(activity, missing(activity, noLockPermissions(), true), onNothingToAsk)
    }

    private fun request(activity: Activity, permissions: List<String>, onNothingToAsk: Runnable?) {
        // No system dialog will appear, so the caller is told at once through the callback instead
        // of waiting for a result that never comes.
        if (permissions.isEmpty()) {
            onNothingToAsk?.run()
            return
        }
        // Any list holding storage is sent with REQUEST_STORAGE, anything else with
        // REQUEST_NORMAL. For example, phone state plus storage on API 30 gives 986, while phone
        // state plus notifications on API 33 gives 987.
        val code = if (permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) REQUEST_STORAGE else REQUEST_NORMAL
        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), code)
    }

    /**
     * Storage for the wallpapers (API 23-32): true when it was asked for (or its settings page
     * opened), false when there is nothing to ask.
     */
    @JvmStatic
    fun onWallpaperPermission(activity: Activity): Boolean {
        // `!in M until TIRAMISU` is true outside API 23..32. There the call does nothing and
        // returns false.
        if (Build.VERSION.SDK_INT !in Build.VERSION_CODES.M until Build.VERSION_CODES.TIRAMISU) return false
        return when (checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionState.ENABLE -> false
            PermissionState.DISABLE -> {
                // Refused for good: the system would show no dialog, so the app's settings page
                // opens instead for a manual grant.
                openSetting(activity)
                true
            }
            PermissionState.ASK -> {
                // The system dialog. Its answer comes back with REQUEST_STORAGE.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_STORAGE)
                true
            }
        }
    }

    /** The lock screen's special access, one screen at a time; [onDone] runs when none is missing. */
    @JvmStatic
    fun openOtherPermissionAlert(activity: Activity, onDone: Runnable) {
        // Checks in this order and handles only the first missing access on each call. After that
        // screen or dialog, a further call is needed to reach the next one. Overlay and write
        // settings open their screens directly. The last two explain first, and their Later button
        // also runs onDone, skipping any remaining checks. For example, missing both overlay and
        // notification access takes at least two calls.
        when {
            !canDraw(activity) -> startOverdraw(activity)
            !canWrite(activity) -> startWrite(activity)
            !AccessibilityUtils.isAccessibilityServiceEnabled(activity) -> showAccessibilityDialog(activity, onDone)
            !hasNotification(activity) -> showNotificationDialog(activity, onDone)
            else -> onDone.run()
        }
    }

    /**
     * Opens the overlay screen straight away, with no explanation. showAlertForLockScreenOverlay
     * is the variant that explains first.
     */
    @JvmStatic
    fun startOverdraw(activity: Activity) {
        // Below API 23 these accesses need no grant, so nothing is started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        // The package: URI opens the screen on this app's own entry instead of a list.
        startSafely(activity, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName)), REQUEST_OVERLAY)
    }

    @JvmStatic
    fun startWrite(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        startSafely(activity, Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.packageName)), REQUEST_WRITE)
    }

    /** Explains the lock's accessibility service, Allow opens its settings ([REQUEST_ACCESSIBILITY]); Later runs [onCancel]. */
    @JvmStatic
    fun showAccessibilityDialog(activity: Activity, onCancel: Runnable?) {
        // Not cancelable, so back or an outside tap cannot close it. It ends either in the
        // settings screen or in onCancel.
        AlertDialog.Builder(activity)
            .setTitle(R.string.permission_title_accessibility)
            .setMessage(R.string.pref_accessibility_alert_message)
            .setPositiveButton(R.string.btn_allow) { _, _ ->
                startSafely(activity, AccessibilityUtils.getAccessibilitySettingsIntent(), REQUEST_ACCESSIBILITY)
            }
            .setNegativeButton(R.string.btn_later) { _, _ -> onCancel?.run() }
            .setCancelable(false)
            .show()
    }

    /** Told to go on after the permission explanation. */
    interface SplashCallback {
        fun onNext()
    }

    /** Explains what each permission is for; Continue calls [callback]. */
    @JvmStatic
    fun showReadMoreDialog(activity: Activity, callback: SplashCallback) {
        // Cancel only closes the dialog, and the callback is not called.
        AlertDialog.Builder(activity)
            .setTitle(R.string.title_permissions)
            .setMessage(R.string.permission_read_more)
            .setPositiveButton(R.string.btn_continue) { _, _ -> callback.onNext() }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    /**
     * Below API 23 there is no battery optimisation, so it counts as disabled. A missing
     * PowerManager counts as not disabled.
     */
    @JvmStatic
    fun isBatteryOptimizationDisabled(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        // The nullable cast lets a null service fall through to `?: return false` instead of
        // throwing.
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager? ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** Whether some activity answers the intent. */
    @JvmStatic
    fun isCallable(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()

    /**
     * ENABLE when granted; DISABLE when it was asked before and the system will no longer show its
     * dialog; else ASK.
     */
    @JvmStatic
    fun checkPermission(activity: Activity, permission: String): PermissionState {
        // A granted permission is ENABLE whatever the stored flag says, so revoking it in settings
        // later moves it back to ASK or DISABLE.
        if (hasPermission(activity, permission)) return PermissionState.ENABLE
        // Set only by onRequestPermissionsResult. A permission never routed through it stays false
        // here.
        val asked = activity.getSharedPreferences(PREF_ASKED, Context.MODE_PRIVATE).getBoolean(permission, false)
        // Before the first request the rationale is also false, and the asked flag is what tells
        // that case apart. Example: asked and no rationale gives DISABLE. Asked and rationale
        // true, meaning refused once, gives ASK. Never asked gives ASK.
        return if (asked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !activity.shouldShowRequestPermissionRationale(permission)
        ) PermissionState.DISABLE else PermissionState.ASK
    }

    /** Notes the permissions that were asked (see [checkPermission]); true when all were granted. */
    @JvmStatic
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        // Every permission in the request is marked asked, whatever its result, including those
        // granted.
        val editor = activity.getSharedPreferences(PREF_ASKED, Context.MODE_PRIVATE).edit()
        permissions.forEach { editor.putBoolean(it, true) }
        editor.apply()
        // True only for a non-empty result with every entry granted. The empty arrays the system
        // delivers for an interrupted request count as not granted.
        return grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }

    /** The app's page in the system settings. */
    @JvmStatic
    fun openSetting(activity: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        // Request code 0 makes startSafely use startActivity, so no result comes back.
        startSafely(activity, intent, 0)
    }

    /** Asks to exempt the app from battery optimisation (result [REQUEST_BATTERY]). */
    @JvmStatic
    fun openBatteryOptimization(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName))
        // Prefers the direct request for this package. Where no activity answers it, the general
        // optimisation list opens instead, and the user finds the app there.
        val intent = if (isCallable(activity, request)) request else Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        startSafely(activity, intent, REQUEST_BATTERY)
    }

    /**
     * The general listener list, not a page for this app. The same intent serves both notification
     * dialogs.
     */
    @JvmStatic
    fun getIntentForNotificationAccess(context: Context): Intent =
        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)

    /** Explains the icon badges, then opens notification access for [requestCode]. */
    @JvmStatic
    fun showNotificationBadgeDialog(activity: Activity, requestCode: Int) {
        // Same text as showNotificationDialog, but it can be dismissed, Cancel does nothing, and
        // the caller picks the result code.
        AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_title_notification_enable)
            .setMessage(activity.getString(R.string.dialog_message_notification_enable, activity.getString(R.string.application_title)))
            .setPositiveButton(R.string.btn_allow) { _, _ -> startSafely(activity, getIntentForNotificationAccess(activity), requestCode) }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    /** Asks for notification access (result [REQUEST_NOTIFICATION]); [onCancel] runs when refused. */
    @JvmStatic
    fun showNotificationDialog(activity: Activity, onCancel: Runnable?) {
        // Not cancelable, like showAccessibilityDialog, so openOtherPermissionAlert's flow ends
        // either in the settings screen or in onCancel.
        AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_title_notification_enable)
            .setMessage(activity.getString(R.string.dialog_message_notification_enable, activity.getString(R.string.application_title)))
            .setPositiveButton(R.string.btn_allow) { _, _ -> startSafely(activity, getIntentForNotificationAccess(activity), REQUEST_NOTIFICATION) }
            .setNegativeButton(R.string.btn_later) { _, _ -> onCancel?.run() }
            .setCancelable(false)
            .show()
    }

    /** Asks for the write-settings permission (result [REQUEST_WRITE]). */
    @JvmStatic
    fun showAlertForLockScreenWrite(activity: Activity) {
        // Below API 23 writing settings needs no grant, which matches canWrite, so no dialog
        // appears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.permission_title_writesetting)
            .setMessage(R.string.permission_desc_writesetting)
            .setPositiveButton(R.string.btn_allow) { _, _ ->
                startSafely(activity, Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.packageName)), REQUEST_WRITE)
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    /** Asks for the draw-over-apps permission the lock screen needs (result [REQUEST_OVERLAY]). */
    @JvmStatic
    fun showAlertForLockScreenOverlay(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.permission_title_overlay)
            .setMessage(R.string.permission_desc_overlay)
            .setPositiveButton(R.string.btn_allow) { _, _ ->
                startSafely(activity, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName)), REQUEST_OVERLAY)
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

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
    /**
     * Either permission is enough for hasLocationPermission. Coarse alone passes.
     */
    private val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Whether fine or coarse location is granted. */
    @JvmStatic
    fun hasLocationPermission(context: Context): Boolean = LOCATION.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Synchronous: the callback runs before this returns.
     */
    @JvmStatic
    fun hasLocationPermission(context: Context, callback: PermissionCallback) =
        callback.onResult(hasLocationPermission(context))

    /** Granted: calls back true. Else asks for location (request code 985) and calls back false. */
    @JvmStatic
    fun onLocationPermission(activity: Activity, callback: PermissionCallback) {
        if (hasLocationPermission(activity)) {
            callback.onResult(true)
        } else {
            // The false answer comes right away, before the user has answered. The real answer
            // arrives in the activity's permission result with REQUEST_LOCATION.
            ActivityCompat.requestPermissions(activity, LOCATION, REQUEST_LOCATION)
            callback.onResult(false)
        }
    }

    // ---- search (SearchLayout's permission prompt: contacts 988, write settings 994, app page 997) ----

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
        // This flow keeps its own "asked" flag in a separate preferences file. It does not touch
        // checkPermission's flags.
        val prefs = activity.getSharedPreferences("_search_permission", Context.MODE_PRIVATE)
        if (!hasAllSearchPermission(activity)) {
            // Asked before, and the system would show no rationale: contacts were refused for
            // good, so the app page opens (997) for a manual grant.
            if (prefs.getBoolean("asked", false) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)
            ) {
                Utilities.startActivityForResultSafely(activity,
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)), 997)
            } else {
                // Marked as asked when the request goes out, not when its result arrives.
                prefs.edit().putBoolean("asked", true).apply()
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_CONTACTS), 988)
            }
        } else if (!canWrite(activity)) {
            // Write settings is asked only once contacts are granted, so each call moves through
            // at most one step. With both in place, the call does nothing.
            showWriteSettingsAlert(activity)
        }
    }

    /** Explains why search needs to change settings, then opens that screen. */
    @JvmStatic
    fun showWriteSettingsAlert(activity: Activity) {
        // Below API 23 writing settings needs no grant, so no dialog appears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.search_permission_write_settings)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                Utilities.startActivityForResultSafely(activity,
                    Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.packageName)), REQUEST_WRITE)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
    /** Explains, then asks for the lock screen's runtime permission (result [REQUEST_LOCKER]). */
    @JvmStatic
    fun showAlertForLockScreen(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.permission_title_phone)
            .setMessage(R.string.permission_desc_phone)
            .setPositiveButton(R.string.btn_allow) { _, _ ->
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), REQUEST_LOCKER)
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    /**
     * The lock still cannot be drawn with the standard permissions granted (some systems add their
     * own pop-up switch): opens the app's settings page (result [REQUEST_OTHER]).
     */
    @JvmStatic
    fun showAlertForLockScreenOther(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.permission_title_other)
            .setMessage(R.string.permission_desc_other)
            .setPositiveButton(R.string.btn_allow) { _, _ ->
                startSafely(activity, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)), REQUEST_OTHER)
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    private fun startSafely(activity: Activity, intent: Intent, requestCode: Int) {
        try {
            // A code above 0 starts the screen for a result, and 0 or less starts it without one.
            // A device with no matching screen gets a short toast instead of an
            // ActivityNotFoundException.
            if (requestCode > 0) activity.startActivityForResult(intent, requestCode) else activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            android.widget.Toast.makeText(activity, R.string.activity_not_found, android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
