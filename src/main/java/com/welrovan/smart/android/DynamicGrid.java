/*
 * Builds one DeviceProfile at construction and always hands out that same instance.
 */
package com.welrovan.smart.android;

import android.content.Context;

/** Holds the device profile of the current display. */
public class DynamicGrid {
    private final DeviceProfile mProfile;

    DynamicGrid(Context context) {
        mProfile = new DeviceProfile(context);
    }

    public DeviceProfile getDeviceProfile() {
        return mProfile;
    }
}
