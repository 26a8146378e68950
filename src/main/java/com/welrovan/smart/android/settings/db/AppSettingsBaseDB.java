/*
 * Stores typed app settings in two places: a row in the UserPreferenceProvider content provider
 * and a mirrored entry in a private SharedPreferences file. Each typed setter turns its value into
 * a string and passes it to putValue, which writes both copies inside a task handed to
 * AppExecutors; each getter passes a string default to getValue and parses the string it gets
 * back. getValue prefers the provider row and reads SharedPreferences only when the query returns
 * no cursor or, in the main process, throws a SecurityException. Booleans travel as "1" and "0",
 * and string lists are joined into one string with a token.
 */
package com.welrovan.smart.android.settings.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.core.api.AppExecutors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppSettingsBaseDB {

    /**
     * Split token used by getStringList; stored join tokens are turned into this before splitting.
     */
    public static final String ARRAY_SEPARATOR = "%%%";
    /**
     * Join token that setStringList writes between list items.
     */
    protected static final String ARRAY_SEPARATOR_SUBSTITUTE = "§§§";
    protected final String _prefAppName;
    protected final Context _context;
    protected final SharedPreferences _prefApp;

    /**
     * Uses the preference file name "app".
     */
    public AppSettingsBaseDB(final Context context) {
        this(context, "app");
    }

    public AppSettingsBaseDB(final Context context, final String prefAppName) {
        _context = context.getApplicationContext();
        // A null or empty name falls back to the package name plus "_preferences".
        _prefAppName = TextUtils.isEmpty(prefAppName) ? _context.getPackageName() + "_preferences" : prefAppName;
        _prefApp = _context.getSharedPreferences(_prefAppName, Context.MODE_PRIVATE);
    }

    /**
     * Runs its work inside the lambda passed to AppExecutors.INSTANCE.executeOnIoThread. It
     * inserts key, string value and type name into the provider, then mirrors the value into
     * SharedPreferences under the same key. Any exception, such as a value that fails to parse, is
     * logged and dropped without reaching the caller.
     */
    private void putValue(String key, String value, UserPreferenceProvider.KeyType type) {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            try {

                final ContentValues cv = new ContentValues();
                cv.put("pref_key", key);
                cv.put("value", value);
                cv.put("type", type.name());

                // A null insert result is only logged; the SharedPreferences copy below is still
                // written.
                if (_context.getContentResolver().insert(UserPreferenceProvider.CONTENT_URI, cv) == null) {
                    Log.e("TAG", "Error writing to DB ");
                }

                switch (type) {
                    case Bool:
                        // Bool values arrive as "1" or "0"; anything other than "1" is stored as
                        // false.
                        _prefApp.edit().putBoolean(key, value.equals("1")).apply();
                        break;

                    case Int:
                        _prefApp.edit().putInt(key, Integer.parseInt(value)).apply();
                        break;
                    case Long:
                        _prefApp.edit().putLong(key, Long.parseLong(value)).apply();
                        break;

                    case Float:
                    // Double shares the float slot, so a double mirrored here keeps only float
                    // precision in SharedPreferences.
                    case Double:
                        _prefApp.edit().putFloat(key,Float.parseFloat(value)).apply();
                        break;

                    case String:
                    default:
                        _prefApp.edit().putString(key,value).apply();
                        break;
                }


            } catch (Exception e) {
                Log.e("TAG", "Error while put ", e);
            }
        });
    }

    /**
     * Returns the provider's value when a row for the key exists and its stored type name matches
     * the requested type; a missing row or a type mismatch returns defValue. For example, a key
     * saved with setInt and then read with getBool yields the Bool default.
     */
    public String getValue(String key, String defValue, UserPreferenceProvider.KeyType type) {
        Cursor cu = null;
        // Starts as "0" so the Bool branches return "0" unless the stored boolean is true.
        String valueResult = "0";
        try {
            cu = _context.getContentResolver().query(UserPreferenceProvider.CONTENT_URI,
                    new String[]{"value", "type"},
                    "pref_key=?", new String[]{key}, null);
            // With a null cursor the value comes from the SharedPreferences mirror instead, with
            // defValue parsed to the matching type as that lookup's default.
            if (cu != null) {
                if (cu.moveToFirst()) {
                    valueResult = cu.getString(0);
                    final String objType = cu.getString(1);
                    if (!type.name().equals(objType)) valueResult = defValue;
                } else {
                    valueResult = defValue;
                }
                return valueResult;
            } else {
                switch (type) {
                    case Bool:
                        boolean defBoolValue = defValue.equals("1");
                        if (_prefApp.getBoolean(key, defBoolValue))
                            valueResult = "1";
                        return valueResult;
                    case Int:
                        // A defValue that is not an integer throws here; the generic catch below
                        // then returns defValue unchanged.
                        int defIntValue = Integer.parseInt(defValue);
                        return String.valueOf(_prefApp.getInt(key, defIntValue));
                    case Long:
                        long defLongValue = Long.parseLong(defValue);
                        return String.valueOf(_prefApp.getLong(key, defLongValue));
                    case Float:
                    case Double:
                        float defFloatValue = Float.parseFloat(defValue);
                        return String.valueOf(_prefApp.getFloat(key,defFloatValue));

                    case String:
                    default:
                        return _prefApp.getString(key, defValue);

                }
            }
        } catch (SecurityException e) {
            // After a SecurityException the SharedPreferences mirror is read only when
            // ExtensionKt.isMainProcess says this is the main process; otherwise defValue is
            // returned.
            Log.e("TAG", "Error while get  " + key, e);
            if (ExtensionKt.isMainProcess(_context)) {
                switch (type) {
                    case Bool:
                        boolean defBoolValue = defValue.equals("1");
                        if (_prefApp.getBoolean(key, defBoolValue))
                            valueResult = "1";
                        return valueResult;
                    case Int:
                        int defIntValue = Integer.parseInt(defValue);
                        return String.valueOf(_prefApp.getInt(key, defIntValue));
                    case Long:
                        long defLongValue = Long.parseLong(defValue);
                        return String.valueOf(_prefApp.getLong(key, defLongValue));
                    case Float:
                    case Double:
                        float defFloatValue = Float.parseFloat(defValue);
                        return String.valueOf(_prefApp.getFloat(key,defFloatValue));

                    case String:
                    default:
                        return _prefApp.getString(key, defValue);
                }
            }
            return defValue;

        } catch (Exception e) {
            // Any other failure, including a defValue that fails to parse, returns the default.
            Log.e("TAG", "Error while get  " + key, e);
            return defValue;

        } finally {
            // Closes the cursor on every path, including the returns inside the try block.
            if (cu != null) cu.close();
        }
    }


    /**
     * Resource helpers; each int-key overload below first turns the id into a string through rstr,
     * so both overloads reach the same stored key.
     */
    public String rstr(int id) {
        return _context.getString(id);
    }

    public boolean rbool(int id) {
        return _context.getResources().getBoolean(id);
    }

    public int rcolor(int id) {
        return ContextCompat.getColor(_context, id);
    }

    public void setString(String key, String value) {
        putValue(key, value, UserPreferenceProvider.KeyType.String);
    }

    public void setString(int resKey, String value) {
        putValue(rstr(resKey), value, UserPreferenceProvider.KeyType.String);
    }

    public String getString(String key, String defaultValue) {
        return getValue(key, defaultValue, UserPreferenceProvider.KeyType.String);
    }

    public String getString(int resKey, String defaultValue) {
        return getValue(rstr(resKey), defaultValue, UserPreferenceProvider.KeyType.String);
    }

    public void setStringList(int keyResId, List<String> value) {
        setStringList(rstr(keyResId), value);
    }

    /**
     * Prefixes every item with the join token and then removes the first token: ["a", "b"] becomes
     * "§§§a§§§b" and then "a§§§b". A null or empty list is stored as the empty string.
     */
    public void setStringList(String key, List<String> value) {
        if ((value == null) || (value.isEmpty())) {
            putValue(key, "", UserPreferenceProvider.KeyType.StringList);
        } else {
            StringBuilder sb = new StringBuilder();
            for (String str : value) {
                sb.append(ARRAY_SEPARATOR_SUBSTITUTE).append(str);
            }
            putValue(key, sb.toString().replaceFirst(ARRAY_SEPARATOR_SUBSTITUTE, ""), UserPreferenceProvider.KeyType.StringList);
        }
    }

    public List<String> getStringList(String key) {
        String s = getValue(key, "", UserPreferenceProvider.KeyType.StringList);
        // The empty string written for an empty list reads back as a new empty list.
        if ((s == null) || s.isEmpty()) return new ArrayList<String>();
        // Turns join tokens into the split token, so "a§§§b" becomes "a%%%b" and splits into [a,
        // b].
        s = s.replaceAll("§§§", "%%%");
        // A value holding only the separator is returned as an empty list.
        if (s.equals(ARRAY_SEPARATOR))
            return new ArrayList<String>();
        // String.split treats the separator as a regular expression, and trailing empty items are
        // dropped from its result.
        return new ArrayList<String>(Arrays.asList(s.split(ARRAY_SEPARATOR)));
    }

    public void setInt(int key, int value) {
        putValue(rstr(key), String.valueOf(value), UserPreferenceProvider.KeyType.Int);
    }

    public void setInt(String key, int value) {
        putValue(key, String.valueOf(value), UserPreferenceProvider.KeyType.Int);
    }

    public int getInt(String key, int defaultValue) {
        String valueResult = getValue(key, String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Int);
        // The string returned here is either a provider value whose type check passed, the
        // SharedPreferences value or the default, all parsed as a decimal int.
        return Integer.parseInt(valueResult);
    }

    public int getInt(int key, int defaultValue) {
        String valueResult = getValue(rstr(key), String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Int);
        return Integer.parseInt(valueResult);
    }

    public void setLong(String key, long value) {
        putValue(key, String.valueOf(value), UserPreferenceProvider.KeyType.Long);
    }

    public long getLong(String key, long defaultValue) {
        String valueResult = getValue(key, String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Long);
        return Long.parseLong(valueResult);
    }

    public void setLong(int key, long value) {
        putValue(rstr(key), String.valueOf(value), UserPreferenceProvider.KeyType.Long);
    }

    public long getLong(int key, long defaultValue) {
        String valueResult = getValue(rstr(key), String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Long);
        return Long.parseLong(valueResult);
    }

    public void setFloat(String key, float value) {
        putValue(key, String.valueOf(value), UserPreferenceProvider.KeyType.Float);
    }

    public float getFloat(String key, float defaultValue) {
        String valueResult = getValue(key, String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Float);
        return Float.parseFloat(valueResult);
    }

    public void setDouble(String key, double value) {
        putValue(key, String.valueOf(value), UserPreferenceProvider.KeyType.Double);
    }

    public double getDouble(String key, double defaultValue) {
        String valueResult = getValue(key, String.valueOf(defaultValue), UserPreferenceProvider.KeyType.Double);
        return Double.parseDouble(valueResult);
    }

    public void setBool(String key, boolean value) {
        // Booleans are sent as "1" or "0", matching the Bool branch in putValue.
        putValue(key, value ? "1" : "0", UserPreferenceProvider.KeyType.Bool);
    }

    public boolean getBool(String key, boolean defaultValue) {
        String valueResult = getValue(key, defaultValue ? "1" : "0", UserPreferenceProvider.KeyType.Bool);
        // Only "1" counts as true, so any other returned string gives false.
        return "1".equals(valueResult);
    }

    public void setBool(int key, boolean value) {
        putValue(rstr(key), value ? "1" : "0", UserPreferenceProvider.KeyType.Bool);
    }

    public boolean getBool(int key, boolean defaultValue) {
        String valueResult = getValue(rstr(key), defaultValue ? "1" : "0", UserPreferenceProvider.KeyType.Bool);
        return "1".equals(valueResult);
    }

    /**
     * Takes the default from a boolean resource, resolved before the lookup.
     */
    public boolean getBool(int key, int defaultResValue) {
        String valueResult = getValue(rstr(key), rbool(defaultResValue) ? "1" : "0", UserPreferenceProvider.KeyType.Bool);
        return "1".equals(valueResult);
    }

    public boolean getBool(String key, int defaultResValue) {
        String valueResult = getValue(key, rbool(defaultResValue) ? "1" : "0", UserPreferenceProvider.KeyType.Bool);
        return "1".equals(valueResult);
    }

}
