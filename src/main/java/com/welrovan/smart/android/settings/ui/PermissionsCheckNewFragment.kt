/*
 * Builds a settings screen that lists runtime and special-access permissions as rows, each showing
 * an allowed or denied mark and starting the matching grant flow when tapped. onCreateView fills
 * an EnumMap of Permission objects, and each Permission inflates one row into either the main or
 * the special layout. Each Permission keeps its check ImageView, so a later refresh only swaps
 * that image. Tapping a row re-reads the state, then shows a toast, opens a system screen or
 * dialog, or requests the runtime permission with code 991 plus the key's ordinal. Results come
 * back through onRequestPermissionsResult, onActivityResult, the two public handle methods and two
 * secure-settings observers, all of which call updateState and then updateUI on the affected rows.
 */
package com.welrovan.smart.android.settings.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.welrovan.smart.android.R
import com.welrovan.smart.android.applock.AccessibilityUtils
import com.welrovan.smart.android.screenlock.NLService
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.search.vm.SearchDataHandler
import com.welrovan.smart.android.utils.PermissionUtils
import com.welrovan.smart.android.utils.SettingsObserver
import com.welrovan.smart.android.weather.WeatherActivity
import com.welrovan.smart.android.wizard.DialogUtils

import java.util.EnumMap

class PermissionsCheckNewFragment : BaseSettingFragment() {
    /**
     * Parent for rows whose Permission has specialAccess false; while it is null, initLayout adds
     * no row for them.
     */
    private var mainView: LinearLayout? = null
    /**
     * Parent for special-access rows, filled the same way as mainView.
     */
    private var specialView: LinearLayout? = null

    override fun onCreateView(
        inflater: android.view.LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_permissions_check, container, false)
        mainView = view.findViewById(R.id.lin_main)
        specialView = view.findViewById(R.id.lin_special)
        // Runs before any observer is registered, so rows are first drawn with the grant state
        // read here and observers only refresh single rows afterwards.
        updatePermissions()
        // Without a host activity the view is returned with its rows but no observer is
        // registered.
        val activity = activity ?: return view

        // At most one observer is created: the accessibility one while that service is off,
        // otherwise the notification-listener one while notification access is missing; with both
        // granted neither exists.
        if (!AccessibilityUtils.isAccessibilityServiceEnabled(activity)) {
            accessibilityServiceObserver = AccessibilityServiceObserver(
                activity,
                this
            ).also { it.register(ACCESSIBILITY_KEY) }
        } else if (!PermissionUtils.hasNotification(activity)) {
            mIconBadgingObserver = IconBadgingObserver(
                activity.contentResolver,
                this
            ).also { it.register(NOTIFICATION_ENABLED_LISTENERS) }
        }
        return view
    }

    /**
     * The row set depends on API level: below M only the Notification, Battery and Accessibility
     * rows exist, and the other five are added from M up.
     */
    private fun updatePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionMap[PermissionKey.Phone] = Permission(
                R.string.permission_title_phone,
                R.drawable.ic_call_black_24dp,
                R.string.permission_desc_phone,
                Manifest.permission.READ_PHONE_STATE
            )
            permissionMap[PermissionKey.Location] = Permission(
                R.string.permission_title_location,
                R.drawable.ic_place_black_24dp,
                R.string.permission_desc_location,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            permissionMap[PermissionKey.Contacts] = Permission(
                R.string.permission_title_contact,
                R.drawable.ic_contacts_black_24dp,
                R.string.permission_desc_contact,
                Manifest.permission.READ_CONTACTS
            )
            // The Storage_PNotification slot holds POST_NOTIFICATIONS from API 33 on and
            // READ_EXTERNAL_STORAGE below it, so one key and one request code serve either
            // permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionMap[PermissionKey.Storage_PNotification] = Permission(
                    R.string.permission_title_post_notification,
                    R.drawable.ic_notifications_active,
                    R.string.permission_desc_post_notification,
                    Manifest.permission.POST_NOTIFICATIONS
                )
            } else {
                permissionMap[PermissionKey.Storage_PNotification] = Permission(
                    R.string.permission_title_storage,
                    R.drawable.ic_folder_black_24dp,
                    R.string.permission_desc_storage,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
            // The trailing true marks a special-access row; its permission string is a tag matched
            // in updateState and onClick, not a manifest permission.
            permissionMap[PermissionKey.Write] = Permission(
                R.string.permission_title_writesetting,
                R.drawable.ic_settings_applications_black_24dp,
                R.string.permission_desc_writesetting,
                "Write",
                true
            )
        }
        permissionMap[PermissionKey.Notification] = Permission(
            R.string.permission_title_read_notification,
            R.drawable.ic_settings_badge,
            R.string.permission_desc_read_notification,
            "Access",
            true
        )
        permissionMap[PermissionKey.Battery] = Permission(
            R.string.permission_title_nokill,
            R.drawable.icon_battery_optimal,
            R.string.permission_desc_nokill,
            "BatteryOpt",
            true
        )
        permissionMap[PermissionKey.Accessibility] = Permission(
            R.string.permission_title_accessibility,
            R.drawable.ic_accessibility,
            R.string.permission_desc_accessibility,
            "Accessibility",
            true
        )
        // EnumMap iterates in enum declaration order, not insertion order, so rows appear from
        // Phone to Accessibility and each row's ordinal becomes its request-code offset.
        for (key in permissionMap.keys) {
            val value = permissionMap[key] ?: continue
            initLayout(value, key.ordinal)
        }
    }

    /**
     * Inflates one row into the layout chosen by specialAccess and binds it to permission; key is
     * the PermissionKey ordinal later handed to onClick.
     */
    private fun initLayout(permission: Permission, key: Int) {
        val layout =
            (if (permission.specialAccess) specialView else mainView) ?: return
        val itemView =
            layoutInflater.inflate(R.layout.layout_item_permission, layout, false)
        // The row layout must contain all four ids, since each lookup is asserted non-null and a
        // missing id throws here.
        val permTitle = itemView.findViewById<TextView>(R.id.title_perm)!!
        val permSubTitle = itemView.findViewById<TextView>(R.id.subtitle_perm)!!
        val imageCheck = itemView.findViewById<ImageView>(R.id.image_check)!!
        val imageIcon = itemView.findViewById<ImageView>(R.id.image_icon)!!
        layout.addView(itemView)
        // Must come before updateUI, which draws nothing until a check view has been set.
        permission.updateView(imageCheck)
        // If the fragment has detached, the row stays added but gets no text, icon, state or click
        // listener.
        val activity = activity ?: return
        val state = permission.updateState(activity)
        permTitle.setText(permission.textId)
        permSubTitle.setText(permission.descId)
        imageIcon.setImageResource(permission.iconId)
        permission.updateUI(state)
        itemView.findViewById<View>(R.id.lin_click)!!.setOnClickListener {
            permission.onClick(this, key)
        }
    }

    /**
     * Called by AccessibilityServiceObserver whenever the watched setting changes; refreshes only
     * the Accessibility row.
     */
    private fun updateAdvanced() {
        val activity = activity ?: return
        val permission = permissionMap[PermissionKey.Accessibility] ?: return
        val state = permission.updateState(activity)
        permission.updateUI(state)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val activity = activity ?: return
        for (key in permissionMap.keys) {
            val permission = permissionMap[key] ?: return
            // Special rows are skipped because their tags never appear in a runtime request; a row
            // is refreshed only when its manifest permission is in the returned array, whatever
            // the request code.
            if (!permission.specialAccess && permissions.contains(permission.permission)) {
                val state = permission.updateState(activity)
                permission.updateUI(state)
                // Side effects run only for a grant; a denial just redraws the mark.
                if (state && key == PermissionKey.Contacts) {
                    SearchDataHandler.reloadAllContacts(activity)
                } else if (state && key == PermissionKey.Location) {
                    WeatherActivity.isWeatherChanged = true
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onActivityResultHandle(requestCode, resultCode, data)
    }

    /**
     * Shared by onActivityResult and outside callers; maps the request code to the one row it
     * refreshes.
     */
    fun onActivityResultHandle(requestCode: Int, resultCode: Int, data: Intent?) {
        val activity = activity ?: return

        // These codes are returned from settings screens for special access. The same codes are
        // handled in onRequestPermissionsResultHandle, so both paths refresh the matching row.
        if (requestCode == PermissionUtils.REQUEST_ACCESSIBILITY) {
            val permission = permissionMap[PermissionKey.Accessibility]
            if (permission != null) {
                val state = permission.updateState(activity)
                permission.updateUI(state)
            }
        } else if (requestCode == PermissionUtils.REQUEST_WRITE) {
            val permission = permissionMap[PermissionKey.Write]
            if (permission != null) {
                val state = permission.updateState(activity)
                permission.updateUI(state)
            }
        } else if (requestCode == PermissionUtils.REQUEST_BATTERY) {
            val permission = permissionMap[PermissionKey.Battery]
            if (permission != null) {
                val state = permission.updateState(activity)
                permission.updateUI(state)
            }
        } else if (requestCode == PermissionUtils.REQUEST_NOTIFICATION) {
            val permission = permissionMap[PermissionKey.Notification]
            if (permission != null) {
                val state = permission.updateState(activity)
                permission.updateUI(state)
            }
        } else {
            // Runtime permission request codes start at 991 + key ordinal
            val index = requestCode - 991
            print("ActivityResult index")
            // Only the upper bound is checked; a code below 991 gives a negative index whose array
            // access throws and is swallowed by the catch, leaving every row as it was.
            if (index < PermissionKey.values().size) {
                try {
                    // For example Contacts has ordinal 2, so code 993 gives index 2 and refreshes
                    // the Contacts row.
                    val key = PermissionKey.values()[index]
                    print("\t $key ")
                    val permission = permissionMap[key]
                    if (permission != null) {
                        print("\t ${permission.permission}")
                        val state = permission.updateState(activity)
                        println("\t $state")
                        permission.updateUI(state)

                        if (state && key == PermissionKey.Contacts) {
                            SearchDataHandler.reloadAllContacts(activity)
                        } else if (state && key == PermissionKey.Location) {
                            WeatherActivity.isWeatherChanged = true;
                        }
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Handles the four special-access codes like onActivityResultHandle, but instead of the 991
     * offset it knows only code 997, which refreshes every row in enum order and runs the Contacts
     * and Location side effects for granted rows.
     */
    fun onRequestPermissionsResultHandle(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        val activity = activity ?: return

        if (requestCode == PermissionUtils.REQUEST_ACCESSIBILITY) {
            val permission = permissionMap[PermissionKey.Accessibility]
            if (permission != null) {
                val state = permission.updateState(activity)
                permission.updateUI(state)
            }
        } else if (requestCode == PermissionUtils.REQUEST_WRITE) {
            val permission = permissionMap[PermissionKey.Write]
            if (permission != null) {
                val state = permission.updateState(activity)
                permission.updateUI(state)
            }
        } else if (requestCode == PermissionUtils.REQUEST_BATTERY) {
            val permission = permissionMap[PermissionKey.Battery]
            if (permission != null) {
                val state = permission.updateState(activity)
                permission.updateUI(state)
            }
        } else if (requestCode == PermissionUtils.REQUEST_NOTIFICATION) {
            val permission = permissionMap[PermissionKey.Notification]
            if (permission != null) {
                val state = permission.updateState(activity)
                permission.updateUI(state)
            }
        } else if (requestCode == 997) {
            for (key in permissionMap.keys) {
                print("\t $key ")
                val permission = permissionMap[key] ?: break
                print("\t ${permission.permission}")
                val state = permission.updateState(activity)
                println("\t $state")
                permission.updateUI(state)
                if (state && key == PermissionKey.Contacts) {
                    SearchDataHandler.reloadAllContacts(activity)
                } else if (state && key == PermissionKey.Location) {
                    WeatherActivity.isWeatherChanged = true;
                }
            }
        }
    }

    /**
     * Unregisters whichever observer onCreateView created, before super.onDestroy runs.
     */
    override fun onDestroy() {
        accessibilityServiceObserver?.unregister()
        accessibilityServiceObserver = null

        mIconBadgingObserver?.unregister()
        mIconBadgingObserver = null

        super.onDestroy()
    }

    /**
     * serviceEnabled is not read; the Notification row's state is taken again from
     * PermissionUtils.hasNotification, so the mark follows that check rather than the observer's
     * parse.
     */
    fun onNotificationSettingChanged(serviceEnabled: Boolean) {
        val activity = activity ?: return
        val permission = permissionMap[PermissionKey.Notification] ?: return
        val nState = permission.updateState(activity)
        permission.updateUI(nState)
    }

    /**
     * One row's model: textId, iconId and descId are resource ids, and permission is a manifest
     * permission name or, when specialAccess is true, one of the tags BatteryOpt, Write,
     * Accessibility or Access.
     */
    inner class Permission(
        val textId: Int, val iconId: Int,
        val descId: Int, val permission: String, val specialAccess: Boolean
    ) {
        private var checkView: ImageView? = null
        /**
         * Last result of updateState; onClick refreshes it before reading it.
         */
        private var check = false

        /**
         * Constructor for ordinary runtime permissions, with specialAccess false.
         */
        constructor(titleId: Int, iconId: Int, descId: Int, permission: String) :
                this(titleId, iconId, descId, permission, false)

        fun updateView(view: ImageView?) {
            checkView = view
        }

        fun updateUI(state: Boolean) {
            if (checkView != null) {
                checkView!!.setImageResource(
                    if (state) R.drawable.ic_settings_allowed else R.drawable.ic_settings_denied_close
                )
            }
        }

        /**
         * Reads the current grant state and caches it in check; an unknown tag on a special row
         * falls back to a plain runtime permission check.
         */
        fun updateState(activity: Activity): Boolean {
            check = if (specialAccess) {
                when (permission) {
                    "BatteryOpt" -> {
                        PermissionUtils.isBatteryOptimizationDisabled(activity)
                    }
                    "Write" -> {
                        PermissionUtils.canWrite(activity)
                    }
                    "Accessibility" -> {
                        AccessibilityUtils.isAccessibilityServiceEnabled(activity)
                    }
                    "Access" -> {
                        PermissionUtils.hasNotification(activity)
                    }
                    else -> {
                        PermissionUtils.hasPermission(activity, permission)
                    }
                }
            } else {
                PermissionUtils.hasPermission(activity, permission)
            }
            return check
        }

        /**
         * Branch order matters: a row already granted only shows a toast, so grant flows open only
         * for denied rows.
         */
        fun onClick(fragment: Fragment, keyOrdinal: Int) {
            val activity = fragment.activity ?: return
            updateState(activity)
            if (check) {
                Toast.makeText(activity, "Permission already allowed", Toast.LENGTH_LONG).show()
            } else if (permission == "BatteryOpt") {
                PermissionUtils.openBatteryOptimization(activity)
            } else if ("Write" == permission) {
                PermissionUtils.showAlertForLockScreenWrite(activity)
            } else if ("Accessibility" == permission) {
                // The request code must match the branch in onActivityResultHandle that refreshes
                // the Accessibility row.
                DialogUtils.showLockAccessibilityDialog(
                    activity,
                    PermissionUtils.REQUEST_ACCESSIBILITY
                )
            } else if ("Access" == permission) {
                PermissionUtils.showNotificationDialog(activity, null)
            } else {
                // DISABLE shows a toast naming the permission and opens the app settings screen;
                // any other state requests it at runtime.
                when (PermissionUtils.checkPermission(activity, permission)) {
                    PermissionUtils.PermissionState.DISABLE -> {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.msg_toast_permission, activity.getString(textId)),
                            Toast.LENGTH_LONG
                        ).show()
                        PermissionUtils.openSetting(activity)
                    }
                    else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Code is 991 plus the ordinal, e.g. Location (ordinal 1) uses 992; the
                        // result reaches onRequestPermissionsResult, which matches rows by
                        // permission name.
                        fragment.requestPermissions(
                            arrayOf(permission),
                            991 + keyOrdinal
                        )
                    }
                }
            }
        }
    }

    /**
     * Registered with ACCESSIBILITY_KEY in onCreateView; every change of that secure setting calls
     * updateAdvanced, whatever the enabled flag says.
     */
    class AccessibilityServiceObserver(context: Context, private val fragment: PermissionsCheckNewFragment) :
        SettingsObserver.Secure(context.contentResolver) {
        override fun onSettingChanged(enabled: Boolean) {
            fragment.updateAdvanced()
        }
    }

    /**
     * Registered with NOTIFICATION_ENABLED_LISTENERS; tracks whether NLService is among the
     * enabled notification listeners and forwards each change to the fragment.
     */
    private class IconBadgingObserver(resolver: ContentResolver, val fragment: PermissionsCheckNewFragment) :
        SettingsObserver.Secure(resolver) {

        private val mResolver = resolver
        /**
         * Uses requireActivity, so it may only be built while the fragment is attached, which
         * onCreateView ensures by checking activity first.
         */
        private var serviceEnabled: Boolean = INotificationController.isEnabled(fragment.requireActivity())
        override fun onSettingChanged(enabled: Boolean) {
            val activity = fragment.activity ?: return

            if (enabled) {
                // The setting is one string of component names; the check accepts either the full
                // or the short flattened form of NLService, and a null string counts as not
                // enabled.
                val enabledListeners = Settings.Secure.getString(mResolver, NOTIFICATION_ENABLED_LISTENERS)
                val myListener = ComponentName(activity, NLService::class.java)
                serviceEnabled = enabledListeners?.let {
                    it.contains(myListener.flattenToString()) ||
                            it.contains(myListener.flattenToShortString())
                } ?: false
                fragment.onNotificationSettingChanged(serviceEnabled)
            } else {
                serviceEnabled = false
                fragment.onNotificationSettingChanged(false)
            }
        }
    }

    companion object {
        /**
         * Secure setting names watched by the two observers.
         */
        const val NOTIFICATION_ENABLED_LISTENERS = "enabled_notification_listeners"
        const val ACCESSIBILITY_KEY = "enabled_accessibility_services"
    }

    private var accessibilityServiceObserver: AccessibilityServiceObserver? = null
    private var mIconBadgingObserver: IconBadgingObserver? = null
    /**
     * Keyed by PermissionKey so iteration follows enum order; another onCreateView replaces every
     * entry with a new Permission bound to the new rows.
     */
    private val permissionMap: MutableMap<PermissionKey, Permission> = EnumMap(PermissionKey::class.java)

    /**
     * Ordinal order fixes both row order and the runtime request code 991 plus ordinal, so
     * reordering or inserting keys changes which code maps to which row.
     */
    enum class PermissionKey {
        Phone,
        Location,
        Contacts,
        Storage_PNotification,
        Write,
        Notification,
        Battery,
        Accessibility
    }
}
