package com.welrovan.smart.android.diy;

import android.graphics.Typeface;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.core.api.AppExecutors;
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

    /** Loads the current theme again off the main thread, then runs {@code done} on the main thread. */
    public void reload(Runnable done) {
        final android.content.Context context = LauncherAppState.getInstance().getContext();
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            ThemeFactory.get(context).getTheme();
            AppExecutors.INSTANCE.executeOnMainThread(done);
        });
    }
}
