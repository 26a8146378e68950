/*
 * Defines a lock screen look that is read by key from a theme pack, with the caller's defaults
 * used wherever the pack lacks an entry.
 */
package com.welrovan.smart.android.diy.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** The lock screen's look from a theme pack: colours, images, wallpaper and fonts by name. */
public interface LockInterface {
    /**
     * The pack's colour of that name, else defaultColor.
     */
    int getColor(String key, int defaultColor);

    /** The pack's drawable of that name, or null. */
    Drawable loadDrawable(String key);

    /** The pack's drawable of that name as a bitmap, or null. */
    Bitmap loadBitmap(String key);

    /** The lock's background: the pack's lock wallpaper, else the device wallpaper, or null. */
    Bitmap getWallpaper(Context context);

    /** Sets the pack's drawable of that name, else the app's own drawable defaultResId. */
    void setImageDrawable(ImageView view, String key, int defaultResId);

    /**
     * The font for the lock screen's date, or null when the pack has none.
     */
    Typeface getDateTypeface();

    /**
     * The font for the lock screen's time, or null when the pack has none.
     */
    Typeface getTimeTypeface();
}
