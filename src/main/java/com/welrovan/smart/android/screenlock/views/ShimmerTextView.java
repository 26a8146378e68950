/*
 * Sweeps a white band across the text by putting a moving linear gradient shader on the text
 * paint, rebuilt on every animation frame. start() does nothing while already running, and stop()
 * removes the shader so the plain colour returns.
 */
package com.welrovan.smart.android.screenlock.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/** "Slide to unlock" text with a light band running across it while started. */
public class ShimmerTextView extends TextView {
    private ValueAnimator mAnimator;
    private final Matrix mMatrix = new Matrix();

    public ShimmerTextView(Context context) {
        super(context);
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isShimmering() {
        return mAnimator != null && mAnimator.isStarted();
    }

    public void start() {
        if (isShimmering()) return;
        // The colour is captured once, so a text colour set while shimmering is not used until the
        // next start.
        final int color = getCurrentTextColor();
        // The offset runs from -1 to 2 widths: the third-width band only shows between about -1/3
        // and 1, so every 1.5 s pass begins and ends with no band visible.
        mAnimator = ValueAnimator.ofFloat(-1f, 2f);
        mAnimator.setDuration(1500);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(a -> {
            // At least 1 so the gradient has a nonzero length before layout gives the view a
            // width.
            int w = Math.max(1, getWidth());
            // CLAMP repeats the edge colours outside the band, so the rest of the text keeps its
            // own colour.
            LinearGradient gradient = new LinearGradient(0, 0, w / 3f, 0,
                    new int[]{color, 0xffffffff, color}, null, Shader.TileMode.CLAMP);
            mMatrix.setTranslate((float) a.getAnimatedValue() * w, 0);
            gradient.setLocalMatrix(mMatrix);
            getPaint().setShader(gradient);
            invalidate();
        });
        mAnimator.start();
    }

    public void stop() {
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = null;
        getPaint().setShader(null);
        invalidate();
    }
}
