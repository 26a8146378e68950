/*
 * Stores the weather screen's unit choice and location mode in the private "_weather" preferences.
 * Every call opens the same SharedPreferences file, so a read sees a value as soon as its setter
 * returns.
 */
package com.welrovan.smart.android.weather.common;

import android.content.Context;
import android.content.SharedPreferences;

/** The weather settings, kept in the "_weather" preferences beside the saved city. */
public class WeatherPreference {
    private static final String KEY_UNITS = "units";
    private static final String KEY_USE_LOCATION = "use_location";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("_weather", Context.MODE_PRIVATE);
    }

    public static void saveTemperatureUnit(Context context, boolean metric) {
        // apply() updates the in-memory values at once and writes to disk in the background; false
        // is saved as "imperial".
        prefs(context).edit().putString(KEY_UNITS, metric ? "metric" : "imperial").apply();
    }

    /** "metric" (°C) or "imperial" (°F). */
    public static String getTemperatureUnit(Context context) {
        // Gives "metric" until a unit has been saved.
        return prefs(context).getString(KEY_UNITS, "metric");
    }

    /** True when the weather follows the device location (until the user chooses a city), false for a city the user chose. */
    public static boolean isUseLocationEnabled(Context context) {
        return prefs(context).getBoolean(KEY_USE_LOCATION, true);
    }

    public static void setUseLocationEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_USE_LOCATION, enabled).apply();
    }
}
