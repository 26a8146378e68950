package com.welrovan.smart.android.diy;

import android.graphics.Typeface;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.diy.themepack.BaseThemeHelper;
import com.welrovan.smart.android.diy.themepack.LockPack;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;
import com.welrovan.smart.android.settings.LockSetting;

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

    /** The lock screen look of the lock pack chosen in the lock settings. */
    public LockInterface getLock() {
        LockSetting lock = LockSetting.get();
        return LockPack.getLockPackFactory(BaseThemeHelper.getThemeHelperInstance(
                LauncherAppState.getInstance().getContext(), lock.getIconPack(), lock.getIconPackType()));
    }
}
