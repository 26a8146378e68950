package com.welrovan.smart.android;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/** Factory for the animators of launcher transitions. */
public class LauncherAnimUtils {
    public static AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }

    public static ObjectAnimator ofFloat(View target, String propertyName, float... values) {
        ObjectAnimator anim = new ObjectAnimator();
        anim.setTarget(target);
        anim.setPropertyName(propertyName);
        anim.setFloatValues(values);
        return anim;
    }
}
