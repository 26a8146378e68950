/*
 * Applies a theme in steps. setCurrentPack records the package in the settings and the database.
 * applyIconPack clears cached icons and reloads the model. setCurrentWallpaper picks the theme's
 * wallpaper bitmap and hands it to setCurrentThemeWallpaper, which sets it, sets the lock colour
 * and records its id. On every failure path the callback still runs, and it is never run both here
 * and by the next step.
 */
package com.welrovan.smart.android.diy.themepack;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.welrovan.smart.android.IconCache;
import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.blur.ImageUtils;
import com.welrovan.smart.android.dytheme.utils.DyUtilsKt;
import com.welrovan.smart.android.dytheme.utils.UIHelper;
import com.welrovan.smart.android.provider.DatabaseHandler;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;

/** Switches the icon pack and wallpaper of a theme package (this app's own package is the built-in theme). */
public class CustomIconUtils {

    /** Whether this app may set the wallpaper. */
    public static boolean isWallpaperAllowed(Context context) {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        // Both must hold: the device supports wallpapers, and setting one is allowed for the
        // caller.
        return manager.isWallpaperSupported() && manager.isSetWallpaperAllowed();
    }

    /**
     * Makes the package the current theme: ThemeFactory and the icon cache read it from the settings,
     * other apps from ThemeSettingProvider.
     */
    public static void setCurrentPack(Context context, String pack, String type) {
        AppSettings.get(context).setIconPack(pack);
        DatabaseHandler.getInstance(context).setCurrentPackage(pack);
    }

    /** Drops the icons drawn with the old pack and has the model load again; then [callback] runs. */
    public static void applyIconPack(Context context, Runnable callback) {
        LauncherAppState app = LauncherAppState.getInstance();
        if (app != null) {
            IconCache cache = app.getIconCache();
            // Flushing before the reset makes the reload draw icons from the new pack rather than
            // from the cache.
            if (cache != null) cache.flush();
            app.getModel().resetLoadedState(true, true);
        }
        // Runs even when there is no LauncherAppState.
        callback.run();
    }

    /**
     * Sets the theme's wallpaper: the drawable "wallpaper" of a theme package, the built-in wallpaper
     * for this app's own theme, the loaded wallpaper of a downloaded theme (UIHelper.loadTheme); then [callback] runs (also when the theme has none).
     */
    public static void setCurrentWallpaper(Activity activity, Runnable callback) {
        Bitmap bitmap = null;
        String pack = AppSettings.get(activity).getIconPack();
        try {
            // A null pack counts as the built-in theme.
            if (pack == null || pack.equals(activity.getPackageName())) {
                bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.single_wallpaper);
            } else if (!DyUtilsKt.isInstalled(activity, pack)) {
                bitmap = UIHelper.INSTANCE.getWallpaper();
            } else {
                Resources res = activity.getPackageManager().getResourcesForApplication(pack);
                int id = res.getIdentifier("wallpaper", "drawable", pack);
                // getIdentifier gives 0 when the package has no "wallpaper" drawable; bitmap then
                // stays null and only the callback runs.
                if (id != 0) bitmap = BitmapFactory.decodeResource(res, id);
            }
            if (bitmap != null) {
                setCurrentThemeWallpaper(activity, bitmap, callback);
                // Returning here leaves the callback to setCurrentThemeWallpaper, so it never runs
                // twice.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.run();
    }

    /** Sets the bitmap (a theme's wallpaper) as the wallpaper, with its blur and lock colour; then [callback] runs. */
    public static void setCurrentThemeWallpaper(Activity activity, Bitmap bitmap, Runnable callback) {
        try {
            // The blur flag is raised before the wallpaper changes, and the catch lowers it again
            // if any step fails.
            ImageUtils.setWallpaperBlurInProgress(true);
            WallpaperManager.getInstance(activity).setBitmap(bitmap);
            setLockColor(bitmap);
            ImageUtils.setWallpaperId(activity, bitmap, () -> {
                callback.run();
                // The lambda is a Kotlin function returning Unit, so Java must return
                // Unit.INSTANCE.
                return kotlin.Unit.INSTANCE;
            });
            return;
        } catch (Exception e) {
            e.printStackTrace();
            ImageUtils.setWallpaperBlurInProgress(false);
        }
        callback.run();
    }

    /** The lock screen's notification cards take the wallpaper's average colour, darkened to keep text readable. */
    public static void setLockColor(Bitmap wallpaper) {
        // The lock settings come from getLock, else from get() when the launcher app state exists;
        // with neither, nothing is set.
        LockSetting lock = LockSetting.getLock() != null ? LockSetting.getLock()
                : LauncherAppState.getInstance() != null ? LockSetting.get() : null;
        if (lock == null || wallpaper == null) return;
        // Scaling to one filtered pixel gives a single colour for the whole wallpaper. Each
        // channel is then halved and alpha set to 0xCC, so (200, 100, 50) becomes (100, 50, 25) at
        // alpha 204.
        int pixel = Bitmap.createScaledBitmap(wallpaper, 1, 1, true).getPixel(0, 0);
        int color = Color.argb(0xCC, Color.red(pixel) / 2, Color.green(pixel) / 2, Color.blue(pixel) / 2);
        lock.setNotificationBackgroundColor(color);
    }
}
