/*
 * Gives process-wide access to the current theme through a lazily created singleton. getTheme
 * resolves the theme through ThemeFactory with the context stored by init, or with the launcher's
 * context when init was not called. getTypeface, reload and getLock always use LauncherAppState's
 * context, and getLock builds the lock screen look from the pack chosen in the lock settings.
 */
package com.welrovan.smart.android.diy;

import android.content.Context;
import android.graphics.Typeface;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.diy.themepack.BaseThemeHelper;
import com.welrovan.smart.android.diy.themepack.LockPack;
import com.welrovan.smart.android.diy.themepack.ThemeFactory;
import com.welrovan.smart.android.diy.themepack.ThemePack;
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

    private Context mContext;

    /** Keeps the application context the theme is read with. */
    public static void init(Context context) {
        get().mContext = context.getApplicationContext();
    }

    /** The theme in use: the selected theme package, else the built-in one. */
    public ThemePack getTheme() {
        return ThemeFactory.get(mContext != null ? mContext : LauncherAppState.getInstance().getContext()).getTheme();
    }

    /** The theme's typeface, or null for the system font. */
    public Typeface getTypeface() {
        return ThemeFactory.get(LauncherAppState.getInstance().getContext()).getTheme().getTypeface();
    }

    /** Loads the current theme again off the main thread, then runs {@code done} on the main thread. */
    public void reload(Runnable done) {
        final android.content.Context context = LauncherAppState.getInstance().getContext();
        // The context is read on the calling thread and the theme on the I/O executor, and done is
        // posted to the main thread only after that read returns.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            ThemeFactory.get(context).getTheme();
            AppExecutors.INSTANCE.executeOnMainThread(done);
        });
    }

    /** The lock screen look of the lock pack chosen in the lock settings. */
    public LockInterface getLock() {
        LockSetting lock = LockSetting.get();
        // The result is never null, because getThemeHelperInstance always returns a helper,
        // falling back to the launcher's own resources, and LockPack wraps any non-null helper.
        return LockPack.getLockPackFactory(BaseThemeHelper.getThemeHelperInstance(
                LauncherAppState.getInstance().getContext(), lock.getIconPack(), lock.getIconPackType()));
    }
}
