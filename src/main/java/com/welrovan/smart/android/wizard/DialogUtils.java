package com.welrovan.smart.android.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.applock.AccessibilityUtils;

/** Dialogs of the settings screens: social links, and the accessibility request of the lock. */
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
}
