package com.welrovan.smart.android.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.config.HomeUtils;

/** Dialogs of the settings screens (social links, the lock's accessibility request) and the start-up reminders. */
public class DialogUtils {

    /** The launcher's social pages; a tap opens the page. */
    public static void openSocialDialog(Activity activity) {
        final String[] urls = activity.getResources().getStringArray(R.array.social_urls);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.setting_title_social)
                .setItems(R.array.social_names, (dialog, which) ->
                        Utilities.openUrl(activity, activity.getResources().getStringArray(R.array.social_names)[which], urls[which]))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Explains the lock's accessibility service; Allow opens its settings for requestCode. */
    public static void showLockAccessibilityDialog(Activity activity, int requestCode) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_title_accessibility)
                .setMessage(R.string.pref_accessibility_alert_message)
                .setPositiveButton(R.string.btn_allow, (dialog, which) -> {
                    try {
                        activity.startActivityForResult(AccessibilityUtils.getAccessibilitySettingsIntent(), requestCode);
                    } catch (ActivityNotFoundException ignored) {
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /** Start-up reminder: make this launcher the default home; Set default opens the system's choice. */
    public static void showDefaultDialog(Launcher launcher) {
        new AlertDialog.Builder(launcher)
                .setTitle(R.string.dialog_setdefault_title)
                .setMessage(R.string.dialog_setdefault_message)
                .setPositiveButton(R.string.dialog_setdefault_ok, (dialog, which) -> HomeUtils.selectHome(launcher, Launcher.class))
                .setNegativeButton(R.string.dialog_later, null)
                .show();
    }

    /** Start-up reminder: an installed theme package of this launcher; Apply applies it. */
    public static void showThemeDialog(Launcher launcher, String name, String packageName) {
        new AlertDialog.Builder(launcher)
                .setTitle(R.string.dialog_theme_title)
                .setMessage(launcher.getString(R.string.dialog_theme_message, name))
                .setPositiveButton(R.string.dialog_theme_apply, (dialog, which) -> Utilities.startActivitySafely(launcher,
                        new Intent().setClassName(launcher, "com.welrovan.smart.android.ApplyThemeActivity")
                                .putExtra("package", packageName).putExtra("type", "package")))
                .setNegativeButton(R.string.dialog_later, null)
                .show();
    }

    /** Tells that the theme of that package is being applied (its app label, else the package name). */
    public static void launchTheme(Activity activity, String packageName) {
        CharSequence name = packageName;
        try {
            PackageManager pm = activity.getPackageManager();
            name = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (Exception ignored) {
            // system_theme or an uninstalled package: its name is shown as given
        }
        Toast.makeText(activity, activity.getString(R.string.theme_applying, name), Toast.LENGTH_SHORT).show();
    }
}
