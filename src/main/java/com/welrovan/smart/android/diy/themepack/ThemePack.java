/*
 * Reads a theme's values by name from a package's Resources and assets. A missing colour or flag
 * gives the caller's default, and a missing font gives null. Subclasses only choose which package
 * and Resources to use.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.welrovan.smart.android.diy.theme.ThemeInterface;
import com.welrovan.smart.android.snake.GameColor;

/**
 * A theme: colours, flags and fonts looked up by name in a package's resources
 * (color/&lt;name&gt;, bool/&lt;name&gt;, assets fonts/label.ttf and fonts/widget.ttf).
 */
public class ThemePack implements ThemeInterface {
    protected final Context mContext;
    protected final String mPackageName;
    protected final Resources mResources;

    public ThemePack(Context context, String packageName, Resources resources) {
        mContext = context;
        mPackageName = packageName;
        mResources = resources;
    }

    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public int getColor(String name, int defaultColor) {
        // getIdentifier returns 0 when the package has no color of that name, so a pack without
        // color/game_snake gives the default.
        int id = mResources.getIdentifier(name, "color", mPackageName);
        return id != 0 ? mResources.getColor(id, null) : defaultColor;
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        int id = mResources.getIdentifier(name, "bool", mPackageName);
        return id != 0 ? mResources.getBoolean(id) : defaultValue;
    }

    private Typeface font(String asset) {
        try {
            // A missing asset makes createFromAsset throw a RuntimeException, and null then means
            // the system font.
            return Typeface.createFromAsset(mResources.getAssets(), asset);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public Typeface getTypeface() {
        return font("fonts/label.ttf");
    }

    public Typeface getWidgetTypeface() {
        return font("fonts/widget.ttf");
    }

    /** Whether the theme is a light one (bool/theme_light, default true). */
    public boolean isLight() {
        // Without bool/theme_light the theme counts as light.
        return getBoolean("theme_light", true);
    }

    /** The left page game's colours (color/game_background, game_snake, game_food, game_text). */
    public GameColor getGameColor() {
        // Each of the four colours falls back on its own, so a pack may override only some of
        // them.
        return new GameColor(getColor("game_background", 0xFF263238), getColor("game_snake", 0xFF66BB6A),
                getColor("game_food", 0xFFFF7043), getColor("game_text", 0xFFFFFFFF));
    }
}
