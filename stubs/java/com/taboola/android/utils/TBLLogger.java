// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.utils;

import android.util.Log;

/** android.util.Log behind a level filter set from the manifest configuration. */
public final class TBLLogger {
    private static int logLevel = Log.ERROR;

    private TBLLogger() {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String message) {
        if (logLevel <= Log.VERBOSE) Log.v(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        if (logLevel <= Log.DEBUG) Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        if (logLevel <= Log.INFO) Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        if (logLevel <= Log.WARN) Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        if (logLevel <= Log.ERROR) Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (logLevel <= Log.ERROR) Log.e(tag, String.valueOf(message), throwable);
    }
}
