/*
 * Wraps one private SharedPreferences file in typed get and set pairs. Every setter saves with
 * apply, so a read right after a write in the same process sees the new value even while the disk
 * write is pending. A string list is joined into a single string with ARRAY_SEPARATOR and split
 * again on read.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A settings store on one SharedPreferences file. */
public class AppSettingsBase {
    protected static final String ARRAY_SEPARATOR = "%%%";
    protected final Context _context;
    protected final SharedPreferences _prefApp;

    public AppSettingsBase(Context context, String prefAppName) {
        // Prefers the application context, so holding this object does not keep an activity alive.
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        _prefApp = _context.getSharedPreferences(prefAppName, Context.MODE_PRIVATE);
    }

    public void setString(String key, String value) {
        _prefApp.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return _prefApp.getString(key, defaultValue);
    }

    public void setStringList(String key, List<String> value) {
        setString(key, TextUtils.join(ARRAY_SEPARATOR, value));
    }

    public List<String> getStringList(String key) {
        String value = getString(key, "");
        // An empty or missing value gives an empty list. For example, "a%%%b" gives [a, b].
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(ARRAY_SEPARATOR)));
    }

    public void setInt(String key, int value) {
        _prefApp.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return _prefApp.getInt(key, defaultValue);
    }

    public void setColor(String key, int color) {
        // Colors share the int key space, so a color key and an int key must not use the same
        // name.
        setInt(key, color);
    }

    public int getColor(String key, int defaultColor) {
        return getInt(key, defaultColor);
    }

    public void setBool(String key, boolean value) {
        _prefApp.edit().putBoolean(key, value).apply();
    }

    public boolean getBool(String key, boolean defaultValue) {
        return _prefApp.getBoolean(key, defaultValue);
    }
}
