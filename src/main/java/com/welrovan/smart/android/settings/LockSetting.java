/*
 * Keeps lock-screen, app-lock, notification, recovery-code, icon-pack and locale settings in a
 * store named "_pref_screenlock" through the AppSettingsBaseDB getters and setters. There are two
 * independent singletons: init/get builds one on the passed or LauncherAppState context, and
 * initLock/getLock builds one on the application context. Several getters combine the stored flag
 * with runtime checks (PermissionUtils results, device brand, accessibility status), so a true
 * flag alone does not mean the lock is usable.
 */
package com.welrovan.smart.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.settings.db.AppSettingsBaseDB;
import com.welrovan.smart.android.settings.db.UserPreferenceProvider;
import com.welrovan.smart.android.utils.PermissionUtils;

import java.util.Locale;

public class LockSetting extends AppSettingsBaseDB {

    private static LockSetting _instance;
    /**
     * Separate instance for the lock side; getLock returns null until initLock has run once.
     */
    private static LockSetting _lockInstance;

    public static LockSetting getLock() {
        return _lockInstance;
    }

    public static LockSetting initLock(Context mContext) {
        if (_lockInstance == null) {
            // Using the application context keeps this static field from retaining whichever
            // activity or service was passed in.
            _lockInstance = new LockSetting(mContext.getApplicationContext());
        }

        return _lockInstance;
    }

    public static LockSetting get() {
        if (_instance == null) {
            _instance = new LockSetting(LauncherAppState.getInstance().getContext());
        }

        return _instance;
    }

    public static void init(Context mContext) {
        if (_instance == null) {
            // The first init wins; later calls with another context are ignored.
            _instance = new LockSetting(mContext);
        }
    }

    private LockSetting(Context mContext) {
        super(mContext, "_pref_screenlock");
    }

    public boolean isLockScreenEnablePref() {
        // Raw stored flag with no permission or brand check. When no value is stored it defaults
        // to on only below Lollipop.
        return getBool("_pref_lockscreen_enabled", Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }

    public void setNotificationHideEnabled(boolean enabled) {
        setBool("_pref_notification_hide_sensitive", enabled);
    }

    public boolean isNotificationMusicOnlyEnabled() {
        return getBool("_pref_notification_music_only", false);
    }

    public void setNotificationMusicOnlyEnabled(boolean enabled) {
        setBool("_pref_notification_music_only", enabled);
    }

    public boolean isLockAmoledEnabled() {
        return getBool("_pref_lock_amoled", false);
    }

    public void setLockAmoledEnabled(boolean enabled) {
        setBool("_pref_lock_amoled", enabled);
    }

    public boolean isNotificationHideEnabled() {
        return getBool("_pref_notification_hide_sensitive", false);
    }

    public boolean isVibrationEnabled() {
        return getBool("_pref_vibration", true);
    }

    public boolean isVibrationAppLockEnabled() {
        return getBool("_pref_applock_vibration", true);
    }

    public boolean isSecLockEnabled() {
        // Any positive lock mode counts as a secure lock; 0 is both the default and what
        // clearPasscode restores.
        return getInt("_pref_seclock_mode", 0) > 0;
    }

    /**
     * The flag defaults to false here and is reported false whenever PermissionUtils.canDraw fails
     * for the activity.
     */
    public boolean wasLockEnabled(Activity activity) {
        boolean result = getBool("_pref_lockscreen_enabled", false);
        if (result && !PermissionUtils.canDraw(activity)) {
            return false;
        }

        return result;
    }

    /**
     * Static check needing no instance. After PermissionUtils.canDrawLock passes, it reads the
     * platform SharedPreferences file "_pref_screenlock" directly, where an absent flag counts as
     * true. Any brand containing "Amazon" (case-sensitive) gives false.
     */
    public static boolean canLock(Context mContext) {
        if (!PermissionUtils.canDrawLock(mContext)) {
            return false;
        }

        SharedPreferences prefs = mContext.getSharedPreferences("_pref_screenlock", Context.MODE_PRIVATE);
        return !Build.BRAND.contains("Amazon") && prefs.getBoolean("_pref_lockscreen_enabled", true);
    }

    public boolean isLockScreenEnable() {
        if (!PermissionUtils.canDrawLock(_context)) {
            return false;
        }

        // Same gates as canLock, but through the instance store, where an absent flag defaults to
        // on only below Lollipop.
        return !Build.BRAND.contains("Amazon") && getBool("_pref_lockscreen_enabled", Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Disabling is always written. Enabling is written only when canDrawLock passes and the
     * accessibility service is enabled; otherwise the stored value stays unchanged and nothing is
     * reported.
     */
    public void setLockScreenEnable(boolean enable) {
        if (!enable || PermissionUtils.canDrawLock(_context)) {
            if (!enable || AccessibilityUtils.isAccessibilityServiceEnabled(_context)) {
                setBool("_pref_lockscreen_enabled", enable);
            }
        }
    }

    public Context getLockResources() {
        return UserPreferenceProvider.getLocalizedResources(this, _context);
    }

    public Locale getLocaleSaved() {
        try {
            String locale = getString("locale_lang", null);
            // The whole saved string is used as the language code; an absent value or any
            // exception falls back to the device default locale.
            return locale == null ? Locale.getDefault() : new Locale(locale);
        } catch (Exception e) {
            return Locale.getDefault();
        }
    }

    public void setVibrationEnabled(boolean enabled) {
        setBool("_pref_vibration", enabled);
    }

    public void setLockMode(int value) {
        setInt("_pref_seclock_mode", value);
    }

    public int getLockMode() {
        return getInt("_pref_seclock_mode", 0);
    }

    public int getAppLockMode() {
        return getInt("_pref_secapplock_mode", 0);
    }

    public boolean isRandomKeyboardEnabled() {
        return getBool("_pref_random_keyboard_enabled", false);
    }

    public boolean isRandomKeyboardAppLockEnabled() {
        return getBool("_pref_random_keyboard_applock_enabled", false);
    }

    public void setRandomKeyboardEnabled(boolean enable) {
        setBool("_pref_random_keyboard_enabled", enable);
    }

    public boolean isPatternHidden() {
        return getBool("_pref_pattern_hidden", false);
    }

    public void setPatternHidden(boolean enable) {
        setBool("_pref_pattern_hidden", enable);
    }

    public void setNotificationEnabled(boolean enabled) {
        setBool("_pref_notification_enabled", enabled);
    }

    public boolean isNotificationEnabled() {
        return getBool("_pref_notification_enabled", false);
    }

    public void setNotificationOnGoingEnabled(boolean enabled) {
        setBool("_pref_notification_ongoing_enabled", enabled);
    }

    public boolean isNotificationOnGoingEnabled() {
        return getBool("_pref_notification_ongoing_enabled", false);
    }

    public void setNotificationBackgroundColor(int color) {
        setInt("notification_bg_color", color);
    }

    public int getNotificationBackgroundColor(int defaultColor) {
        return getInt("notification_bg_color", defaultColor);
    }


    public boolean isFingerprintEnabled() {
        return getBool("_pref_fingerprint_enabled", false);
    }

    public void setFingerprintEnabled(boolean enabled) {
        setBool("_pref_fingerprint_enabled", enabled);
    }

    public String getRecoveryPattern() {
        return getString("pref_pattern", "");
    }

    public void setRecoveryPattern(String pattern) {
        setString("pref_pattern", pattern);
    }

    public void setRecoveryPasscodeDigit(int digits) {
        setInt("pref_passcode_digit", digits);
    }

    public int getRecoveryPasscodeDigit() {
        // Passcodes are stored per length, and this count picks the key the no-argument getter
        // reads: with nothing saved it is 4, giving "pref_passcode_4".
        return getInt("pref_passcode_digit", 4);
    }

    public String getRecoveryPasscode() {
        return getString("pref_passcode_" + getRecoveryPasscodeDigit(), "");
    }

    public String getRecoveryPasscode(int number) {
        return getString("pref_passcode_" + number, "");
    }

    /**
     * Leaves the stored digit count unchanged. Example: digits 6 writes "pref_passcode_6", which
     * getRecoveryPasscode() returns only once setRecoveryPasscodeDigit(6) has been stored.
     */
    public void setRecoveryPasscode(String passcode, int digits) {
        setString("pref_passcode_" + digits, passcode);
    }

    /**
     * Blanks only the key for the current digit count, then sets mode 0 so isSecLockEnabled turns
     * false.
     */
    public void clearPasscode() {
        setString("pref_passcode_" + getRecoveryPasscodeDigit(), "");
        setLockMode(0);
    }

    public String getIconPack() {
        // Keys come from string resources; with nothing saved, the pack is the app's own package
        // and the type is "package".
        return getString(R.string.pref_key__icon_pack, "com.welrovan.smart.android");
    }

    public String getIconPackType() {
        return getString(R.string.pref_key__icon_pack_type, "package");
    }

    public void setIconPack(String pack, String type) {
        Log.d("setIconPack:", pack + " type:" + type);
        setString(R.string.pref_key__icon_pack, pack);
        setString(R.string.pref_key__icon_pack_type, type);
    }

    public void setLocale(String loc) {
        setString("locale_lang", loc);
    }
}
