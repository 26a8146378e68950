/*
 * Implements Animation.AnimationListener with no-op bodies, so a listener can override just the
 * callback it needs, such as onAnimationEnd.
 */
package com.welrovan.smart.android.screenlock.locker;

import android.view.animation.Animation;

/** Animation listener with empty bodies; subclasses override what they need. */
public class AnimListenerAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
