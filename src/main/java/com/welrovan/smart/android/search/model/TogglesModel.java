/*
 * These constants are the only values TogglesResult switches on; any other toggle string reads as
 * off, and a tap on it changes nothing on the device.
 */
package com.welrovan.smart.android.search.model;

/** A quick toggle (Wi-Fi, Bluetooth, rotation, sound, flashlight), named by {@link #toggle}. */
public class TogglesModel extends BaseModel {
    public static final String WIFI = "wifi";
    public static final String BLUETOOTH = "bluetooth";
    public static final String ROTATION = "rotation";
    public static final String SOUND = "sound";
    public static final String FLASHLIGHT = "flashlight";

    public String toggle;
    public int icon;
}
