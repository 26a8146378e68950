/*
 * Builds a new ThemePack on each call from the icon pack stored in the settings, falling back to
 * the built-in theme.
 */
package com.welrovan.smart.android.diy.themepack;

import android.content.Context;
import android.content.pm.PackageManager;

import com.welrovan.smart.android.settings.AppSettings;

/** Gives the theme selected in the settings (an installed theme package), else the built-in one. */
public class ThemeFactory {
    private final Context mContext;

    private ThemeFactory(Context context) {
        // Keeps the application context when there is one, so a factory built from an activity
        // does not hold that activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ThemeFactory get(Context context) {
        return new ThemeFactory(context);
    }

    public ThemePack getTheme() {
        // The setting is read on every call, so a change takes effect on the next getTheme; this
        // app's own package name also means the built-in theme.
        String pack = AppSettings.get(mContext).getIconPackOnly();
        if (pack != null && !pack.equals(mContext.getPackageName())) {
            try {
                return new ThemePack(mContext, pack, mContext.getPackageManager().getResourcesForApplication(pack));
            } catch (PackageManager.NameNotFoundException e) {
                // theme uninstalled: built-in theme
            }
        }
        return new DefaultThemePack(mContext);
    }
}
