/*
 * Keeps a downscaled copy of the given bitmap and, while blur is on, stretches it over the whole
 * view with bitmap filtering, which gives the soft look. setBlurredView and setBlurEnabled can
 * come in any order; nothing is drawn until a bitmap is held and blur is on.
 */
package com.welrovan.smart.android.screenlock.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a blurred copy of the lock wallpaper (scaled down and up again, which softens it) while
 * blur is enabled.
 */
public class BlurringView extends View {
    private static final int FACTOR = 16;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mBlurred;
    private boolean mBlurEnabled = false;

    public BlurringView(Context context) {
        super(context);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(Bitmap source) {
        if (source == null || source.isRecycled()) {
            mBlurred = null;
        } else {
            // Each side is divided by FACTOR but kept at least 1 pixel: a 1080x1920 source becomes
            // 67x120, and a 10-pixel-high source still gives one row.
            int w = Math.max(1, source.getWidth() / FACTOR), h = Math.max(1, source.getHeight() / FACTOR);
            mBlurred = Bitmap.createScaledBitmap(source, w, h, true);
        }
        invalidate();
    }

    public void setBlurEnabled(boolean enabled) {
        mBlurEnabled = enabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBlurEnabled && mBlurred != null) {
            // A null source rect takes the whole small bitmap, and the destination is rebuilt on
            // every draw so it follows the view's current size.
            canvas.drawBitmap(mBlurred, null, new Rect(0, 0, getWidth(), getHeight()), mPaint);
        }
    }
}
