/*
 * When the wallpaper changes, rebuilds its blur on the IO pool, unless the app is itself in the
 * middle of setting a wallpaper.
 */
package com.welrovan.smart.android.core.blur;

import android.content.Context;

import com.welrovan.smart.android.core.api.AppExecutors;

/** Rebuilds the stored wallpaper blur off the main thread after the wallpaper changed. */
public class BlurImageTask {
    public static void fetchAndUpdateWallpaper(Context context) {
        // A wallpaper the app sets itself gets its blur through ImageUtils.setWallpaperId.
        if (ImageUtils.isWallpaperBlurInProgress()) return;
        // The background task keeps the application context rather than the caller's.
        final Context app = context.getApplicationContext();
        AppExecutors.INSTANCE.executeOnIoThread(() -> ImageUtils.updateBlur(app));
    }
}
