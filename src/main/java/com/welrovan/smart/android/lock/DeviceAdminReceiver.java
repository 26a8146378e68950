package com.welrovan.smart.android.lock;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Device admin of the launcher: lets a gesture lock the screen (DevicePolicyManager.lockNow). */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {

    /**
     * Opens the system screen that makes the launcher a device admin; false when it already is
     * one or the screen cannot open.
     */
    public static boolean openDeviceAdmin(Activity activity) {
        ComponentName admin = new ComponentName(activity, DeviceAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null && dpm.isAdminActive(admin)) return false;
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
        try {
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
