/*
 * Gives the toggle rows one object to read and set device state, asking the system service or
 * setting again on every call, so nothing is cached. The flashlight goes through the injected
 * controller, which takes its Android 14 path or the older one by SDK level. Where a radio cannot
 * be switched directly, start() opens the system screen from a new task instead.
 */
package com.welrovan.smart.android.search.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Reads and switches the quick toggles. Where the platform no longer lets an app switch a radio
 * itself (Wi-Fi from Android 10, Bluetooth from 13), the system's own panel or prompt is opened.
 * Sound modes: 0 silent, 1 vibrate, 2 normal (AudioManager's ringer modes).
 */
public class TogglesHandler {
    private final Context context;
    /**
     * May be null; the flashlight methods then report off and do nothing.
     */
    private final FlashlightController flashlightController;

    public TogglesHandler(Context context, FlashlightController flashlightController) {
        this.context = context;
        this.flashlightController = flashlightController;
    }

    public int getSoundMode() {
        return audio().getRingerMode();
    }

    public void setSoundMode(int mode) {
        audio().setRingerMode(mode);
    }

    public boolean getWifiState() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    @SuppressWarnings("deprecation")
    public void setWifiState(boolean on) {
        // From Android 10 the requested state is not used, because the panel leaves the choice to
        // the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            start(new Intent(Settings.Panel.ACTION_WIFI));
            return;
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) wifi.setWifiEnabled(on);
    }

    public boolean getBluetoothState() {
        BluetoothAdapter adapter = bluetooth();
        try {
            // Without the Bluetooth permission this query can throw, and the row then reads as
            // off.
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public void setBluetoothState(boolean on) {
        BluetoothAdapter adapter = bluetooth();
        if (adapter == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            try {
                // A true return means the request was accepted and no screen is needed. False or a
                // SecurityException falls through to the screen opened below.
                if (on ? adapter.enable() : adapter.disable()) return;
            } catch (SecurityException ignored) {
            }
        }
        // Turning on shows the enable prompt. Turning off has no prompt, so the Bluetooth settings
        // page opens.
        start(new Intent(on ? BluetoothAdapter.ACTION_REQUEST_ENABLE : Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    public boolean getAutorotationState() {
        // An unset value reads as 0, which means rotation off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public void setAutorotationState(boolean on) {
        // Writes 1 or 0, the same values getAutorotationState compares with.
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on ? 1 : 0);
    }

    public boolean getFlashlightState() {
        if (flashlightController == null) return false;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? flashlightController.getTorchState34() : flashlightController.getFlashlightStateOn();
    }

    /** As the lock screen's panel does: from Android 14 through the flashlight broadcast. */
    public void setFlashlightState(boolean on) {
        // Without an available flash the call does nothing.
        if (flashlightController == null || !flashlightController.isFlashlightAvailable()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            flashlightController.setTorchStateToggle34(on);
        } else {
            flashlightController.toggleFlashlight(on);
        }
    }

    private AudioManager audio() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private BluetoothAdapter bluetooth() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private void start(Intent intent) {
        try {
            // NEW_TASK lets a context that is not an activity start the screen. Any
            // RuntimeException, such as no matching activity, is swallowed and the toggle stays as
            // it was.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {
        }
    }
}
