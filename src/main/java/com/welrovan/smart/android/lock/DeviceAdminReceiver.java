package com.welrovan.smart.android.lock;

/** The app's device admin (force-lock policy, res/xml/device_admin.xml): lets a gesture lock the screen. */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
