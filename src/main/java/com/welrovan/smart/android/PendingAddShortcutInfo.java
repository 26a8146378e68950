/*
 * A shortcut waiting to be placed; own shortcuts skip a configuration activity by handing the
 * launcher a ready result intent.
 */
package com.welrovan.smart.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Parcelable;

class PendingAddShortcutInfo extends PendingAddItemInfo {

    ActivityInfo shortcutActivityInfo;

    public boolean isOwn = false;
    public String label;

    public PendingAddShortcutInfo(ActivityInfo activityInfo) {
        shortcutActivityInfo = activityInfo;
    }

    /**
     * Builds the extras a shortcut configuration result carries: a launch intent for
     * componentName, label as the name, and the cached icon for that component.
     */
    private Intent getResultIntent(Launcher launcher) {
        Intent i = new Intent();
        i.setComponent(componentName);
        Intent r = new Intent();
        r.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
        r.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        Parcelable bmp = launcher.getModel().getIconCache().getIconByComponent(componentName);
        r.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmp);
        return r;
    }

    /**
     * For own shortcuts, delivers the shortcut result directly to the launcher. Returns true if
     * the result was delivered, and false otherwise.
     */
    public boolean startConfigActivity(Launcher launcher, int requestCode) {
        // Other shortcuts start nothing here, and false tells the caller to handle them.
        if (isOwn) {
            launcher.onActivityResult(requestCode, Activity.RESULT_OK, getResultIntent(launcher));
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Shortcut: " + shortcutActivityInfo.packageName;
    }
}
