package com.welrovan.smart.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.WindowManager;

/** The wallpaper picker; in this build only its wallpaper size is used (onboarding). */
public class WallpapersActivity extends Activity {

    /**
     * The size a wallpaper is set at: the screen's height, and twice the short side wide (at least
     * the long side) so it can scroll with the home pages; large screens keep the long side square.
     */
    public static Point getDefaultWallpaperSize(Resources res, WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        int maxDim = Math.max(size.x, size.y);
        int minDim = Math.min(size.x, size.y);
        boolean large = (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        int width = large ? maxDim : Math.max(minDim * 2, maxDim);
        return new Point(width, maxDim);
    }
}
