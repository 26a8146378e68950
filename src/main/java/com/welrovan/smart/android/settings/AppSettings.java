/*
 * Hands out one shared instance over the store named "app", with a typed getter and setter for
 * each launcher setting. Each getter's default is what a device sees before that setting is first
 * written. initInstance and get(Context) rebuild the instance when the application context
 * changes, while get() only creates one when none exists and otherwise returns what is there.
 * Gesture getters return LauncherAction ids, and the effect getters return the raw values that
 * EffectChooser stores.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.db.AppSettingsBaseDB;

import java.util.ArrayList;

/** The launcher's own settings (home screen, drawer, icon pack, first launch), in the preference store. */
public class AppSettings extends AppSettingsBaseDB {
    /**
     * The single instance every accessor returns. When initInstance sees another context, it is
     * replaced rather than updated.
     */
    private static AppSettings _instance;

    private AppSettings(Context context) {
        super(context, "app");
    }

    /** The settings of this application (one per application object). */
    public static AppSettings initInstance(Context context) {
        // Compared by identity with the application context, so any other stored context object
        // leads to a new instance.
        if (_instance == null || _instance._context != context.getApplicationContext()) {
            _instance = new AppSettings(context);
        }
        return _instance;
    }

    /** Needs the application (or LauncherAppState) to have been created when no instance exists yet. */
    public static AppSettings get() {
        if (_instance == null) {
            // Unlike initInstance, this returns an existing instance as it is, even one built for
            // another context.
            _instance = new AppSettings(LauncherAppState.getInstance().getContext());
        }
        return _instance;
    }

    public static AppSettings get(Context context) {
        // Same as initInstance, so this call can also replace the shared instance.
        return initInstance(context);
    }

    public boolean isAppFirstLaunch() {
        // An unset value reads as true, so every launch counts as a first launch until
        // setAppFirstLaunch(false) is stored.
        return getBool("pref_app_first_launch", true);
    }

    public void setAppFirstLaunch(boolean firstLaunch) {
        setBool("pref_app_first_launch", firstLaunch);
    }

    /** The package of the theme / icon pack in use; this app's own package is the built-in theme. */
    public String getIconPack() {
        return getString(R.string.pref_key__icon_pack, _context.getPackageName());
    }

    public void setIconPack(String pack) {
        setString(R.string.pref_key__icon_pack, pack);
    }

    /** The icon pack's package alone (what an uninstall is compared with). */
    public String getIconPackOnly() {
        // Returns exactly getIconPack(); there is no separate key.
        return getIconPack();
    }

    /** When the user last changed the theme (ms); 0 when never. */
    public long getLastThemeChange() {
        return getLong("pref_last_theme_change", 0);
    }

    public boolean canAddBooster() {
        // An unset value reads as true; setAddBooster stores the choice under the same key.
        return getBool("pref_booster_shortcut", true);
    }

    /** Whether clocks show 24-hour time: the device's own time format setting. */
    public boolean is24Time(Context context) {
        // Reads the device setting with the given context on every call; nothing is stored under
        // this class's keys.
        return android.text.format.DateFormat.is24HourFormat(context);
    }

    public boolean isDesktopWidgetInfo() {
        return getBool("pref_desktop_widget_info", true);
    }

    public void setDesktopWidgetInfo(boolean show) {
        setBool("pref_desktop_widget_info", show);
    }

    public void setAddBooster(boolean add) {
        setBool("pref_booster_shortcut", add);
    }

    /** Whether the desktop clock widget shows the weather (WeatherLayout). */
    public boolean isDesktopWeatherInfo() {
        return getBool("pref_desktop_weather_info", true);
    }

    /** Flattened component names of the apps hidden from the drawer and the workspace. */
    public ArrayList<String> getHiddenAppsList() {
        // The result is a new list, so changing it has no effect until setHiddenAppsList stores
        // it.
        return new ArrayList<>(getStringList("pref_hidden_apps"));
    }

    public void setHiddenAppsList(ArrayList<String> hiddenApps) {
        setStringList("pref_hidden_apps", hiddenApps);
    }

    /** Icon size as a factor of the default size (1 = 100%). */
    public float getIconSizeModifier() {
        // Stored as a whole percent. For example, 85 gives 0.85, and an unset key gives 100 / 100
        // = 1.0.
        return getInt("pref_icon_size", 100) / 100f;
    }

    /** Icon size in percent of the default size. */
    public void setIconSize(int percent) {
        setInt("pref_icon_size", percent);
    }

    public String getDesktopEffect() {
        // An unset key reads "none"; any other value is the raw text EffectChooser stored.
        return getString("pref_desktop_effect", "none");
    }

    public void setDesktopEffect(String effect) {
        setString("pref_desktop_effect", effect);
    }

    public String getPagerScreenTransition() {
        return getString("pref_pager_effect", "none");
    }

    public void setPagerScreenTransition(String effect) {
        setString("pref_pager_effect", effect);
    }

    // Gesture -> action (LauncherAction ids), set in GestureFragment and run by the Launcher.
    public int getGestureDoubleTap() {
        return getInt("pref_gesture_double_tap", LauncherAction.ACTION_LOCK);
    }

    public void setGestureDoubleTap(int action) {
        setInt("pref_gesture_double_tap", action);
    }

    public int getGestureSwipeUp() {
        return getInt("pref_gesture_swipe_up", LauncherAction.ACTION_SHOWAPPS);
    }

    public void setGestureSwipeUp(int action) {
        setInt("pref_gesture_swipe_up", action);
    }

    /**
     * The second swipes and unpinch default to ACTION_NONE, unlike the first swipes and pinch,
     * which each default to another action.
     */
    public int getGestureSwipeUp2() {
        return getInt("pref_gesture_swipe_up2", LauncherAction.ACTION_NONE);
    }

    public void setGestureSwipeUp2(int action) {
        setInt("pref_gesture_swipe_up2", action);
    }

    public int getGestureSwipeDown() {
        return getInt("pref_gesture_swipe_down", LauncherAction.ACTION_NOTIFICATION);
    }

    public void setGestureSwipeDown(int action) {
        setInt("pref_gesture_swipe_down", action);
    }

    public int getGestureSwipeDown2() {
        return getInt("pref_gesture_swipe_down2", LauncherAction.ACTION_NONE);
    }

    public void setGestureSwipeDown2(int action) {
        setInt("pref_gesture_swipe_down2", action);
    }

    public int getGesturePinch() {
        return getInt("pref_gesture_pinch", LauncherAction.ACTION_SHOWMENU);
    }

    public void setGesturePinch(int action) {
        setInt("pref_gesture_pinch", action);
    }

    public int getGestureUnpinch() {
        return getInt("pref_gesture_unpinch", LauncherAction.ACTION_NONE);
    }

    public void setGestureUnpinch(int action) {
        setInt("pref_gesture_unpinch", action);
    }

    public boolean isGestureFeedback() {
        return getBool("pref_gesture_feedback", true);
    }

    public void setGestureFeedback(boolean feedback) {
        setBool("pref_gesture_feedback", feedback);
    }

    public boolean getAnalytics() {
        // Both sending settings read true when unset, so they stay on until set to false.
        return getBool("pref_analytics", true);
    }

    public void setAnalytics(boolean send) {
        setBool("pref_analytics", send);
    }

    public boolean getCrash() {
        return getBool("pref_crash", true);
    }

    public void setCrash(boolean send) {
        setBool("pref_crash", send);
    }
}
