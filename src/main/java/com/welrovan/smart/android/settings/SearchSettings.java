/*
 * Wraps a store named "_search_settings" with typed getters and setters for search options: tag
 * and icon visibility, app history, keyboard behaviour, result count, history order and excluded
 * apps. A single static instance is shared, and whichever get overload runs first fixes the
 * context it is built on. getDefaultPreferences and its editor give direct access to the
 * underlying SharedPreferences for keys not wrapped here.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrovan.smart.android.LauncherAppState;

import java.util.List;

public class SearchSettings extends AppSettingsBase {
    private static SearchSettings _instance;

    private SearchSettings(Context mContext) {
        super(mContext, "_search_settings");
    }

    public static SearchSettings get() {
        if (_instance == null)
            _instance = new SearchSettings(LauncherAppState.getInstance().getContext());
        return _instance;
    }

    public static SearchSettings get(Context c) {
        if (_instance == null) {
            // The context is stored as given; once an instance exists, the argument has no effect.
            _instance = new SearchSettings(c);
        }

        return _instance;
    }

    public boolean isTagVisible() {
        return getBool("tags-visible", true);
    }

    public void setTagVisible(boolean visible) {
        setBool("tags-visible", visible);
    }

    public boolean isHideIcon() {
        return getBool("icons-hide", false);
    }

    public void setHideIcon(boolean remove) {
        setBool("icons-hide", remove);
    }

    public boolean isEnabledAppHistory() {
        return getBool("enable-app-history", false);
    }

    public void setEnabledAppHistory(boolean save) {
        setBool("enable-app-history", save);
    }

    public boolean hideHistory() {
        return getBool("history-hide", false);
    }

    public void setHideHistory(boolean remove) {
        setBool("history-hide", remove);
    }

    public boolean onClickHistoryEnabled() {
        return getBool("history-onclick", false);
    }

    public void setOnClickHistoryEnabled(boolean enabled) {
        setBool("history-onclick", enabled);
    }

    public boolean isEnabledKeyboardWorkaround() {
        return getBool("enable-keyboard-workaround", false);
    }

    public void setIsEnabledKeyboardWorkaround(boolean set) {
        setBool("enable-keyboard-workaround", set);
    }

    public boolean displayKeyboardOnStart() {
        return getBool("display-keyboard", true);
    }

    public void setDisplayKeyboardOnStart(boolean set) {
        setBool("display-keyboard", set);
    }

    public int maxSearchResult() {
        // Defaults to 8 when nothing is stored; no setter for it is defined here.
        return getInt("number-of-display-elements", 8);

    }

    /**
     * The getter and setter share a name and differ only in parameters; the stored mode defaults
     * to "recency".
     */
    public String searchHistoryOrder() {
        return getString("history-mode", "recency");
    }

    public void searchHistoryOrder(String how) {
        setString("history-mode", how);
    }

    public List<String> excludeAppInSearch() {
        return getStringList("excluded-apps-list");
    }

    public void excludeAppInSearch(Context c, List<String> excludedApps) {
        setStringList("excluded-apps-list", excludedApps);
    }

    /** The store itself: engine and provider switches ("searchenable-<engine>", "enable-<provider>"). */
    public SharedPreferences getDefaultPreferences() {
        return _prefApp;
    }

    /**
     * Each call returns a new editor, and its changes reach the store only after the caller
     * commits or applies them.
     */
    public SharedPreferences.Editor getDefaultPreferencesEditor() {
        return _prefApp.edit();
    }
}
