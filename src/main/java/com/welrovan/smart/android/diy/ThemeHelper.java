package com.welrovan.smart.android.diy;

import android.graphics.Typeface;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;

/** The current theme's label font. */
public class ThemeHelper {
    private static ThemeHelper sInstance;

    public static ThemeHelper get() {
        if (sInstance == null) {
            sInstance = new ThemeHelper();
        }
        return sInstance;
    }

    /** The theme's typeface, or null for the system font. */
    public Typeface getTypeface() {
        return ThemeFactory.get(LauncherAppState.getInstance().getContext()).getTheme().getTypeface();
    }
}
