/*
 * Implements LockInterface on top of a BaseThemeHelper. Every key is looked up by name and type in
 * the helper's package. Each read turns a missing entry or a failing load into null or the
 * caller's default, so a partial pack still gives a complete lock screen.
 */
package com.welrovan.smart.android.diy.themepack;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.welrovan.smart.android.diy.theme.LockInterface;

/**
 * A theme pack's lock screen look: colour/&lt;key&gt;, drawable/&lt;key&gt; and the fonts
 * fonts/lock_date.ttf and fonts/lock_time.ttf of the pack's package.
 */
public class LockPack implements LockInterface {
    private final BaseThemeHelper mHelper;

    private LockPack(BaseThemeHelper helper) {
        mHelper = helper;
    }

    /** The lock look of the pack, or null without a pack. */
    public static LockInterface getLockPackFactory(BaseThemeHelper helper) {
        // A null helper gives null; ThemeHelper.getLock always passes a helper.
        return helper == null ? null : new LockPack(helper);
    }

    @Override
    public int getColor(String key, int defaultColor) {
        // Identifier 0 means the pack has no colour of that name.
        int id = mHelper.getIdentifier(key, "color");
        return id != 0 ? mHelper.getResources().getColor(id, null) : defaultColor;
    }

    @Override
    public Drawable loadDrawable(String key) {
        int id = mHelper.getIdentifier(key, "drawable");
        // A failing load, such as a broken drawable, gives null instead of an exception.
        try {
            return id != 0 ? mHelper.getResources().getDrawable(id, null) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public Bitmap loadBitmap(String key) {
        return toBitmap(loadDrawable(key));
    }

    private static Bitmap toBitmap(Drawable d) {
        if (d == null) return null;
        // A BitmapDrawable gives its own bitmap; other drawables are drawn into a new ARGB bitmap
        // of their intrinsic size, at least 1x1.
        if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap();
        int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(b));
        return b;
    }

    @Override
    public Bitmap getWallpaper(Context context) {
        // The pack's drawable "lock_wallpaper" wins over the device wallpaper.
        Bitmap own = loadBitmap("lock_wallpaper");
        if (own != null) return own;
        try {
            // Any runtime or linkage error while reading the device wallpaper gives null.
            return toBitmap(WallpaperManager.getInstance(context).getDrawable());
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    @Override
    public void setImageDrawable(ImageView view, String key, int defaultResId) {
        if (view == null) return;
        Drawable d = loadDrawable(key);
        // The pack's drawable replaces the default; defaultResId is read from the app's own
        // resources through the view.
        if (d != null) view.setImageDrawable(d);
        else view.setImageResource(defaultResId);
    }

    private Typeface font(String asset) {
        try {
            // Fonts are read from the pack's assets; a missing file throws a RuntimeException,
            // which gives null.
            return Typeface.createFromAsset(mHelper.getResources().getAssets(), asset);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public Typeface getDateTypeface() {
        return font("fonts/lock_date.ttf");
    }

    @Override
    public Typeface getTimeTypeface() {
        return font("fonts/lock_time.ttf");
    }
}
