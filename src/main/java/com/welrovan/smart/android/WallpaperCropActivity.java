/*
 * Cuts a wallpaper-shaped region from a bundled image resource and passes the decoded bitmap on to
 * become the theme wallpaper. getMaxCropRect picks the region from the image and target sizes.
 * cropImageAndSetWallpaper decodes only that region with a region decoder, so the full image is
 * never decoded. When finishing is requested, it waits for the wallpaper callback on success and
 * happens at once on any failure.
 */
package com.welrovan.smart.android;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.android.gallery3d.common.Utils;
import com.welrovan.smart.android.diy.themepack.CustomIconUtils;

import java.io.InputStream;

/** Base of the wallpaper picker: crops an image to the wallpaper's shape and sets it. */
public class WallpaperCropActivity extends Activity {

    /**
     * The largest rectangle of the output's aspect ratio inside an image of the given size, centred
     * (or at the left edge when leftAligned).
     */
    public static RectF getMaxCropRect(int inWidth, int inHeight, int outWidth, int outHeight, boolean leftAligned) {
        RectF crop = new RectF();
        // Compares aspect ratios: an image wider than the target keeps its full height and trims
        // the sides; otherwise it keeps the full width and trims top and bottom, centred
        // vertically. For example, 4000×2000 into 2160×1920: 2 > 1.125, so the width is
        // 2000×2160/1920 = 2250, with left 875 and right 3125.
        if (inWidth / (float) inHeight > outWidth / (float) outHeight) {
            float width = inHeight * outWidth / (float) outHeight;
            crop.left = leftAligned ? 0 : (inWidth - width) / 2f;
            crop.right = crop.left + width;
            crop.bottom = inHeight;
        } else {
            float height = inWidth * outHeight / (float) outWidth;
            crop.top = (inHeight - height) / 2f;
            crop.bottom = crop.top + height;
            crop.right = inWidth;
        }
        return crop;
    }

    /** Crops the image resource to the wallpaper size's shape and sets it as the theme wallpaper. */
    public void cropImageAndSetWallpaper(Resources res, int resId, boolean finishAtEnd) {
        InputStream in = null;
        try {
            in = res.openRawResource(resId);
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in);
            Point size = WallpapersActivity.getDefaultWallpaperSize(getResources(), getWindowManager());
            Rect crop = new Rect();
            // roundOut pushes fractional edges outward to whole pixels.
            getMaxCropRect(decoder.getWidth(), decoder.getHeight(), size.x, size.y, false).roundOut(crop);
            Bitmap bitmap = decoder.decodeRegion(crop, null);
            // The decoder is recycled once the region is decoded; the bitmap stays valid.
            decoder.recycle();
            if (bitmap != null) {
                // On success, finishing waits for the callback, and the return skips the finish at
                // the end.
                CustomIconUtils.setCurrentThemeWallpaper(this, bitmap, () -> {
                    if (finishAtEnd) finish();
                });
                return;
            }
        } catch (Exception e) {
            // Any failure, including a resource that cannot be decoded, is only logged and falls
            // through to the finish below.
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return after a successful decode.
            Utils.closeSilently(in);
        }
        if (finishAtEnd) finish();
    }
}
