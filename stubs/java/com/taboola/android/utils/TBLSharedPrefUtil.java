// Stand-in for an internal of the com.taboola.android (Taboola) SDK slice, not served by any registry:
// plain, no network.
package com.taboola.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's default SharedPreferences file. */
public final class TBLSharedPrefUtil {
    private TBLSharedPrefUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String getStringFromDefaultSharedPref(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static long getLongFromDefaultSharedPref(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void removeFromDefaultSharedPref(Context context, String... keys) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : keys) editor.remove(key);
        editor.apply();
    }
}
