package com.welrovan.smart.android.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/** Shared look and receiver helpers of the launcher's screens. */
public class ThemeUtils {
    /** Whether the settings screens use the dark look. */
    public static boolean isDark = false;

    /** Registers a runtime receiver, saying on API 33+ whether other apps may send to it. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
