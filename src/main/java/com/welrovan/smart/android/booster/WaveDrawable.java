/*
 * Draws an icon as if it were filled with liquid. The whole icon is drawn first at a faint alpha,
 * then again at full alpha, clipped to the area below a sine wave whose level rises with the
 * progress. The wave's phase is taken from the uptime clock at each draw, so it moves only while
 * something keeps redrawing. updateProgress is one such trigger: it clamps the value to 0..100 and
 * invalidates.
 */
package com.welrovan.smart.android.booster;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A drawable that fills its icon with a wave: the icon shows faint, and in full below a wavy
 * line whose height follows the progress (0 to 100).
 */
public class WaveDrawable extends Drawable {
    private static final int FAINT_ALPHA = 70;
    /**
     * Uptime for the wave to shift by one full wavelength.
     */
    private static final long WAVE_PERIOD_MS = 1200;

    private final Drawable mIcon;
    private final Path mWave = new Path();
    private int mProgress;

    public WaveDrawable(Drawable icon) {
        mIcon = icon;
    }

    /** Raises the wave to the given percent of the icon's height. */
    public void updateProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mIcon != null) {
            mIcon.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mIcon == null) {
            return;
        }
        Rect b = getBounds();
        mIcon.setAlpha(FAINT_ALPHA);
        mIcon.draw(canvas);
        // At zero only the faint icon is shown, and no wave path is built.
        if (mProgress == 0) {
            return;
        }
        // Y of the wave's rest line: bounds 0..200 high at progress 25 give 200 - 50 = 150.
        float level = b.bottom - b.height() * mProgress / 100f;
        // The amplitude is a twentieth of the height; at 100 the wave is flat, so the full icon
        // shows with no dips.
        float amplitude = mProgress < 100 ? b.height() / 20f : 0f;
        double phase = 2 * Math.PI * (SystemClock.uptimeMillis() % WAVE_PERIOD_MS) / WAVE_PERIOD_MS;
        mWave.reset();
        // The path starts at the bottom left, follows the wave across and returns along the
        // bottom, enclosing the region below the wave.
        mWave.moveTo(b.left, b.bottom);
        for (int x = b.left; x <= b.right; x += 4) {
            // One full sine period spans the bounds' width; Math.max guards against a zero width.
            double angle = phase + 2 * Math.PI * (x - b.left) / Math.max(1, b.width());
            mWave.lineTo(x, level + (float) (amplitude * Math.sin(angle)));
        }
        mWave.lineTo(b.right, b.bottom);
        mWave.close();
        canvas.save();
        canvas.clipPath(mWave);
        mIcon.setAlpha(255);
        mIcon.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return mIcon != null ? mIcon.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mIcon != null ? mIcon.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        // the two layers keep their own alphas
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (mIcon != null) {
            mIcon.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
