/*
 * Maps numeric action codes to launcher behaviour and handles the lock-screen permissions those
 * actions depend on. onAction is the dispatcher. It rejects a null launcher or one whose workspace
 * is in overview mode. Otherwise it forwards to a Launcher method, expands the notification shade
 * by reflection, or runs the lock and recent-apps paths. Those two paths split on Android P: below
 * it they use the device-admin API or Launcher directly, and from P on they prefer a
 * package-limited broadcast when the accessibility service is running, falling back to permission
 * prompts.
 */
package com.welrovan.smart.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.lock.DeviceAdminReceiver;
import com.welrovan.smart.android.wizard.CustomToast;

public class LauncherAction {

    /**
     * Plain int codes passed to onAction; a value that matches no case below, ACTION_NONE
     * included, makes onAction return false.
     */
    public final static int ACTION_NONE = 0;
    public final static int ACTION_LOCK = 1;
    public final static int ACTION_BOOST = 2;
    public final static int ACTION_OPEN_SEARCH = 3;
    public final static int ACTION_SHOWAPPS = 4;
    public final static int ACTION_NOTIFICATION = 5;
    public final static int ACTION_THEME = 6;
    public final static int ACTION_SETTINGS = 7;
    public final static int ACTION_SHOWRECENT = 8;
    public final static int ACTION_SHOWMENU = 9;
    public final static int ACTION_SYSTEM_SETTINGS = 10;
    public final static int ACTION_WALLPAPER = 11;
    public final static int ACTION_HIDDEN_APPS = 12;

    /**
     * Revokes this app's device-admin receiver if it is active, and returns true only when a
     * removal was issued; an inactive admin or any exception yields false. Unlike the Activity
     * overload below, it acts on every API level, and a call with an Activity argument binds to
     * that overload because Java picks the more specific parameter type.
     */
    public static boolean setDeviceAdminDeactivated(Context c) {
        try {
            DevicePolicyManager deviceManger = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName compName = new ComponentName(c, DeviceAdminReceiver.class);

            if (deviceManger.isAdminActive(compName)) {
                deviceManger.removeActiveAdmin(compName);
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Returns true when the action ran or a permission prompt was shown. It returns false for a
     * null launcher, overview mode, an unknown code or a caught failure. The lock case first asks
     * isDeviceAdminEnabled, which from P on tests the accessibility service, so the inner branches
     * re-check what is really available.
     */
    public static boolean onAction(int actionId, Launcher launcher) {
        if (launcher == null || launcher.mWorkspace.isInOverviewMode()) {
            return false;
        }

        switch (actionId) {
            case ACTION_LOCK:
                // Example: on P or later with the accessibility service enabled but not running
                // and no active admin, control ends at the dialog offering the device-admin
                // screen.
                if (isDeviceAdminEnabled(launcher)) {
                    try {
                        // Below P, isDeviceAdminEnabled has already confirmed an active admin, so
                        // lockNow can be called directly.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            DevicePolicyManager mDPM = (DevicePolicyManager) launcher.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            mDPM.lockNow();
                        } else {
                            if (AccessibilityUtils.Companion.isAccessibilityServiceRunning(launcher)) {
                                // setPackage limits delivery of the broadcast to this app's own
                                // package.
                                launcher.sendBroadcast(new Intent("com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN").setPackage(launcher.getPackageName()));
                            } else {
                                if(isDeviceAdminEnabledOnly(launcher)) {
                                    DevicePolicyManager mDPM = (DevicePolicyManager) launcher.getSystemService(Context.DEVICE_POLICY_SERVICE);
                                    mDPM.lockNow();
                                } else {
                                    new AlertDialog.Builder(launcher).setTitle(R.string.pref_dm_alert_title)
                                            .setMessage(R.string.pref_dm_alert_message)
                                            .setPositiveButton(R.string.btn_allow, (dialog, id) -> {
                                                try {
                                                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, launcher.getString(com.welrovan.smart.android.core.R.string.pref_dm_explanation));
                                                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(launcher, DeviceAdminReceiver.class));
                                                    // Request code 12 is what the launcher's
                                                    // activity-result callback receives for this admin
                                                    // request; the toast explains why the system screen
                                                    // opened.
                                                    launcher.startActivityForResult(intent, 12);
                                                    new CustomToast.Builder(launcher).setMessage(R.string.toast_device_admin_required).center().show();
                                                } catch (Exception ignored) {

                                                }
                                            }).create().show();
                                }
                            }
                        }
                        // Reached after a lock, a broadcast or a shown dialog, so true means
                        // handled or prompted, not necessarily locked.
                        return true;
                    } catch (Exception ex) {
                        // Any failure in the lock path, such as a SecurityException from lockNow,
                        // reports the action as not handled.
                        return false;
                    }
                } else {
                    // Without the permission the lock needs: from P on, prompt for the
                    // accessibility service; below P, offer the device-admin screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        AccessibilityUtils.Companion.handleAccessibility(launcher, R.string.pref_accessibility_alert_message, null);
                    } else {
                        new AlertDialog.Builder(launcher).setTitle(R.string.pref_dm_alert_title)
                                .setMessage(R.string.pref_dm_alert_message)
                                .setPositiveButton(R.string.btn_allow, (dialog, id) -> {
                                    try {
                                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, launcher.getString(com.welrovan.smart.android.core.R.string.pref_dm_explanation));
                                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(launcher, DeviceAdminReceiver.class));
                                        launcher.startActivityForResult(intent, 12);
                                        new CustomToast.Builder(launcher).setMessage(R.string.toast_device_admin_required).center().show();
                                    } catch (Exception ignored) {
                                    }
                                }).create().show();
                    }
                }
                return true;
            case ACTION_BOOST:
                launcher.boost();
                return true;
            case ACTION_OPEN_SEARCH:
                launcher.openSearch();
                return true;
            case ACTION_SHOWAPPS:
                launcher.showAppDrawer();
                return true;
            case ACTION_NOTIFICATION:
                // A missing class or method, or denied access, is caught here and turned into
                // false instead of propagating.
                try {
                    // StatusBarManager is hidden API, so the panel is expanded via reflection
                    Object statusBarService = launcher.getSystemService("statusbar");
                    Class.forName("android.app.StatusBarManager").getMethod("expandNotificationsPanel")
                            .invoke(statusBarService);
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            case ACTION_THEME:
                launcher.startThemeSettings();
                return true;
            case ACTION_SETTINGS:
                launcher.startLauncherSettings();
                return true;
            case ACTION_SHOWRECENT:
                // showRecent swallows its own failures, so this case reports true even when
                // nothing opened.
                showRecent(launcher);
                return true;
            case ACTION_SHOWMENU:
                launcher.showMenu();
                break;
            case ACTION_SYSTEM_SETTINGS:
                launcher.startSettings();
                return true;
            case ACTION_WALLPAPER:
                launcher.startWallpaper();
                return true;
            case ACTION_HIDDEN_APPS:
                launcher.showHiddenApps();
                return true;
        }

        return false;
    }

    /**
     * Below P it calls Launcher directly. From P on it sends a package-limited broadcast if the
     * accessibility service is running, and otherwise falls past the if to the accessibility
     * prompt. Exceptions are discarded, so callers get no failure signal.
     */
    public static void showRecent(final Launcher ac) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                ac.showRecent();
                return;
            } else {
                if (AccessibilityUtils.Companion.isAccessibilityServiceRunning(ac)) {
                    ac.sendBroadcast(new Intent("com.welrovan.smart.android.lock.ACTION_RECENT").setPackage(ac.getPackageName()));
                    return;
                }
            }
            AccessibilityUtils.Companion.handleAccessibility(ac, R.string.pref_accessibility_alert_message, null);
        } catch (Exception ignored) {

        }
    }

    /**
     * From P on this returns true without touching device admin. Below P it removes an active
     * admin and returns true, otherwise false, including on any exception.
     */
    public static boolean setDeviceAdminDeactivated(Activity c) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return true;
            } else {
                DevicePolicyManager deviceManger = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName compName = new ComponentName(c, DeviceAdminReceiver.class);
                if (deviceManger.isAdminActive(compName)) {
                    deviceManger.removeActiveAdmin(compName);
                    return true;
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Tells whether the lock action has its required permission: from P on, an enabled
     * accessibility service; below P, an active device admin. Exceptions count as not enabled.
     */
    public static boolean isDeviceAdminEnabled(Context c) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return AccessibilityUtils.Companion.isAccessibilityServiceEnabled(c);
            }
            return isDeviceAdminEnabledOnly(c);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks device-admin status alone on any API level; the P+ lock path uses it when the
     * accessibility service is not running.
     */
    public static boolean isDeviceAdminEnabledOnly(Context c) {
        try {
            DevicePolicyManager devManager = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return devManager.isAdminActive(new ComponentName(c, DeviceAdminReceiver.class));
        } catch (Exception e) {
            return false;
        }
    }
}
