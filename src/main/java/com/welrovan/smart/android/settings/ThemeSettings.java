/*
 * Holds one process-wide set of launcher colors and flags, taken from a ThemePack chosen at
 * construction. get(Context) builds the instance lazily from ThemeFactory's current theme, init
 * replaces it with an explicit pack, and the no-argument get only returns whatever was built last.
 * Most getters read a named color or boolean from the pack, with a hard-coded fallback when the
 * pack has no such entry. A few first read a stored user preference through the inherited getInt
 * or getBool and use the pack value only as that preference's default; matching setters overwrite
 * the preference.
 */
package com.welrovan.smart.android.settings;

import android.content.Context;
import android.graphics.Color;

import com.welrovan.smart.android.diy.theme.ThemeInterface;
import com.welrovan.smart.android.diy.themepack.DefaultThemePack;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;
import com.welrovan.smart.android.diy.themepack.ThemePack;

public class ThemeSettings extends AppSettingsBase {

    /**
     * Fixed in the constructor; when no pack is supplied, a DefaultThemePack built from the same
     * context takes its place.
     */
    private final ThemeInterface themePack;

    /**
     * Shared instance, replaced by every init call and by the first get(Context) call made while
     * it is still null.
     */
    private static ThemeSettings _instance;

    private ThemeSettings(Context context, ThemePack theme) {
        // Every setting in this class lives under the "_pref_theme_settings" preference name
        // handed to the base class.
        super(context, "_pref_theme_settings");
        if (theme != null) {
            themePack = theme;
        } else {
            themePack = new DefaultThemePack(context);
        }
    }

    /**
     * Returns null until get(Context) or init has run at least once.
     */
    public static ThemeSettings get() {
        return _instance;
    }

    public static ThemeSettings get(Context context) {
        // Only the first call made while no instance exists builds one, so later contexts and
        // later factory themes are ignored until init replaces it.
        if (_instance == null) {
            _instance = new ThemeSettings(context, ThemeFactory.get(context).getTheme());
        }
        return _instance;
    }

    public static void init(Context context, ThemePack theme) {
        // Unlike get(Context), this always discards the existing instance, so callers holding an
        // older reference keep the old pack.
        _instance = new ThemeSettings(context, theme);
    }

    public int getDrawerAppTextColor() {
        if (themePack == null) return Color.BLACK;
        return themePack.getColor("drawer_label_text", Color.BLACK);
    }

    public int getWorkspaceAppTextColor() {
        if (themePack == null) return Color.BLACK;
        // The stored preference wins, and the pack's workspace_label_text color is only the
        // default used while nothing has been saved; after setWorkspaceAppTextColor(Color.RED)
        // this returns red whatever the theme says.
        return getInt("pref_workspace_textcolor", themePack.getColor("workspace_label_text",Color.BLACK));
    }

    public void setWorkspaceAppTextColor(int color) {
        // Writes the override that getWorkspaceAppTextColor reads under the same key.
        setInt("pref_workspace_textcolor", color);
    }

    public int getPagerAppTextColor() {
        return themePack.getColor("pager_label_text",Color.BLACK);
    }

    public int getWidgetAppTextColor() {
        if (themePack == null) return Color.BLACK;
        return themePack.getColor("widget_label_text",Color.BLACK);
    }

    public int getWidgetAppSecondaryTextColor() {
        if (themePack == null) return Color.BLACK;
        return themePack.getColor("widget_label_text_secondary",Color.BLACK);
    }

    public int getDrawerAppBgColor() {
        if (themePack == null) return 0xBFE2E2E2; // 75% alpha
        return themePack.getColor("drawer_bg", 0xBFE2E2E2);
    }

    public int getDrawerScrollBgOverlayColor() {
        if (themePack == null) return 0xBFE2E2E2; // 75% alpha
        return themePack.getColor("scroller_bg_overlay", 0xBFE2E2E2);
    }

    public int getPagerAppBgColor() {
        if (themePack == null) return 0xBFE2E2E2; // 75% alpha
        return themePack.getColor("pager_bg", 0xBFE2E2E2);
    }

    public int getWidgetAppBgColor() {
        // No background is drawn unless the theme sets one.
        if (themePack == null) return Color.TRANSPARENT;
        return themePack.getColor("widget_bg", Color.TRANSPARENT);
    }

    public int getDrawerSearchTint() {
        if (themePack == null) return Color.BLACK;
        return themePack.getColor("drawer_search_tint", Color.BLACK);
    }

    public int getPagerSearchTint() {
        if (themePack == null) return Color.BLACK;
        return themePack.getColor("pager_search_tint", Color.BLACK);
    }

    public int getFolderTextColor() {
        if (themePack == null) return Color.BLACK;
        return themePack.getColor("folder_text_label", Color.BLACK);
    }

    public int getFolderGlowColor() {
        if (themePack == null) return Color.TRANSPARENT;
        return themePack.getColor("folder_glow_color", Color.TRANSPARENT);
    }

    public int getBadgeIconColor() {
        if (themePack == null) return Color.RED;
        // A pack without badge_icon_color gives blue, while the no-pack branch above gives red.
        return themePack.getColor("badge_icon_color", Color.BLUE);
    }

    public int getBadgeTextColor() {
        if (themePack == null) return Color.WHITE;
        // Same override pattern as the workspace text color: a value saved by setBadgeTextColor
        // hides the pack's badge_text_color.
        return getInt("pref_badge_textcolor", themePack.getColor("badge_text_color", Color.WHITE));
    }

    public void setBadgeTextColor(int color){
        setInt("pref_badge_textcolor", color);
    }

    public int getOutlineColor() {
        if (themePack == null) return Color.WHITE;
        return themePack.getColor("app_outline", Color.WHITE);
    }

    public int getScrollerTextColor() {
        if (themePack == null) return Color.WHITE;
        return  themePack.getColor("scoller_text", Color.WHITE);
    }

    public int getScrollerDisabledTextColor() {
        if (themePack == null) return Color.GRAY;
        return themePack.getColor("scoller_text_disable", Color.GRAY);
    }

    public int getScrollerBgColor() {
        if (themePack == null) return Color.BLACK;
        return  themePack.getColor("scroller_bg", Color.BLACK);
    }

    public int getScrollerSliderTextColor() {
        if (themePack == null) return Color.GRAY;
        return  themePack.getColor("scroller_slider_text", Color.GRAY);
    }

    public boolean isBlurBackgraund() {
        if (themePack == null) return true;
        // Without a pack this answers true, but a pack lacking blur_wallpaper yields false.
        return  themePack.getBoolean("blur_wallpaper", false);
    }

    public boolean isShadowAppDrawer() {
        if (themePack == null) return true;
        // Reads the same preference key and pack key as isShadowPagerDrawer, so
        // setShadowPagerDrawer changes both results whenever a pack exists.
        return getBool("pref_isShadowPagerDrawer",themePack.getBoolean("pager_lable_is_shadow", false));
    }

    // Pager Drawer
    public boolean isShadowPagerDrawer() {
        if (themePack == null) return false;
        return getBool("pref_isShadowPagerDrawer",themePack.getBoolean("pager_lable_is_shadow", false));
    }

    public void setShadowPagerDrawer(boolean isShadow) { setBool("pref_isShadowPagerDrawer", isShadow); }

    // Workspace Label
    public boolean isShadowWorkspaceDrawer() {
        if (themePack == null) return true;
        // The pack's workspace_lable_is_shadow flag is only the default for the preference written
        // by setShadowWorkspaceDrawer.
        return getBool("pref_isShadowWorkspaceDrawer",themePack.getBoolean("workspace_lable_is_shadow", false));
    }

    public void setShadowWorkspaceDrawer(boolean isShadow) { setBool("pref_isShadowWorkspaceDrawer", isShadow); }

    public boolean isShadowScrollerSlider() {
        // The pack's scroller_is_shadow flag is the default; the one-argument overload of this
        // name stores the override.
        return  getBool("pref_isShadowScrollerSlider", themePack.getBoolean("scroller_is_shadow", false));
    }

    /**
     * This overload writes the preference that the no-argument isShadowScrollerSlider reads.
     */
    public void isShadowScrollerSlider(boolean isScrollerShadow) {
        setBool("pref_isShadowScrollerSlider", isScrollerShadow);
    }

    public int getIndicatorNormal() {
        return  themePack.getColor("indicator_normal", Color.DKGRAY);
    }

    public int getIndicatorSelected() {
        if (themePack == null) return Color.BLACK;
        return  themePack.getColor("indicator_selected", Color.BLACK);
    }

    // effect
    public int effectSelectColor() {
        if (themePack == null) return Color.BLUE;
        return themePack.getColor("effect_select", Color.BLUE);
    }

    public int getBoosterCenterTextColor() {
        if (themePack == null) return Color.BLUE;
        return themePack.getColor("booster_text", Color.BLUE);
    }

    public int getBoosterColorFill() {
        if (themePack == null) return Color.BLUE;
        return themePack.getColor("booster_progress_fill", Color.BLUE);
    }

    public int getBoosterColorUnFill() {
        if (themePack == null) return Color.WHITE;
        return themePack.getColor("booster_progress_unfill", Color.WHITE);
    }

    public int getClockTimeColor() {
        if (themePack == null) return Color.WHITE;
        return themePack.getColor("clock_time", Color.WHITE);
    }

    public int getClockTimeAmColor() {
        if (themePack == null) return Color.WHITE;
        return themePack.getColor("clock_time_am", Color.WHITE);
    }

    public int getClockTimeShadowColor() {
        if (themePack == null) return 0x1F000000;
        return themePack.getColor("clock_time_shadow", 0x1F000000);
    }

    public int getClockDateColor() {
        if (themePack == null) return 0xFFfafafa;
        return themePack.getColor("clock_date", 0xFFfafafa);
    }
}
