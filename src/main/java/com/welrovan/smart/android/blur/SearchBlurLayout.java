/*
 * Draws its own background in onDraw: first a flat colour, then, when one is set and not recycled,
 * the bitmap stretched over the whole view. setWillNotDraw(false) is what makes onDraw run for a
 * FrameLayout. The children are drawn over both afterwards.
 */
package com.welrovan.smart.android.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The search overlay's frame: the wallpaper tint (until the blur arrives) and the blur BlurLayout hands it, under its children. */
public class SearchBlurLayout extends FrameLayout {
    /**
     * White at 0x40 alpha until setBackground replaces it.
     */
    private int mColor = 0x40ffffff;
    private Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mSrc = new Rect();
    private final Rect mDst = new Rect();

    public SearchBlurLayout(Context context) {
        this(context, null);
    }

    public SearchBlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * Takes a colour int, not a drawable; the next onDraw paints it under the bitmap.
     */
    public void setBackground(int color) {
        mColor = color;
        invalidate();
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(mColor);
        // A recycled bitmap is skipped rather than drawn, which leaves only the colour.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mSrc.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            // The whole bitmap is scaled to the view's size without keeping its aspect ratio.
            mDst.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(mBitmap, mSrc, mDst, mPaint);
        }
    }
}
