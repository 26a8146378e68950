/*
 * Static helpers for pixel conversion, screen size and turning any Drawable into a Bitmap.
 */
package com.welrovan.smart.android.diy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/** Small unit conversions for the launcher's views. */
public class Tool {
    public static int dp2px(int dp, Context context) {
        // Rounds to the nearest pixel, so 10 dp at density 2.625 gives 26.25 and then 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dp2px(float dp, DisplayMetrics dm) {
        return Math.round(dp * dm.density);
    }

    /** The screen's width and height in pixels. */
    public static int[] screenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /** The drawable drawn into a bitmap of its own size (1x1 when it has none). */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as it is, without drawing a new one.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as a ColorDrawable, report -1, so each side is
        // kept to at least 1 pixel.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable keeps these bounds after the call.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
