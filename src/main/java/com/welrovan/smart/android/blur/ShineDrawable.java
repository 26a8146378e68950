/*
 * Layers two drawables into one: the icon is always drawn, and the shine is drawn over it only
 * while indeterminate is set. Bounds and alpha given to the wrapper are passed down to both
 * children on every change, so callers size and fade only this drawable. Toggling indeterminate
 * makes the shine appear or vanish on the next draw.
 */
package com.welrovan.smart.android.blur;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** An icon with a shine drawn over it while indeterminate (the theme icon's highlight). */
public class ShineDrawable extends Drawable {
    private final Drawable mIcon;
    private final Drawable mShine;
    private boolean mIndeterminate;

    public ShineDrawable(Drawable icon, Drawable shine) {
        mIcon = icon;
        mShine = shine;
    }

    public void setIndeterminate(boolean indeterminate) {
        // Redraws only on a real change, so repeated calls with the same value cost nothing.
        if (mIndeterminate != indeterminate) {
            mIndeterminate = indeterminate;
            invalidateSelf();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mIcon != null) mIcon.setBounds(bounds);
        if (mShine != null) mShine.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 is Drawable's value for no intrinsic size, used here when there is no icon.
        return mIcon != null ? mIcon.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mIcon != null ? mIcon.getIntrinsicHeight() : -1;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mIcon != null) mIcon.draw(canvas);
        // The shine is drawn after the icon so that it lies on top of it.
        if (mIndeterminate && mShine != null) mShine.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        if (mIcon != null) mIcon.setAlpha(alpha);
        if (mShine != null) mShine.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (mIcon != null) mIcon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
