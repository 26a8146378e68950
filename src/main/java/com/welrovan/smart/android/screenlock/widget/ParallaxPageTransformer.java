/*
 * Shifts each page against its travel by half its width times its position, so a page at 0.5 moves
 * back a quarter width; pages fully off screen are reset to zero.
 */
package com.welrovan.smart.android.screenlock.widget;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Pages move at half speed as they slide, so the lock page seems to sit behind the others. */
public class ParallaxPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        if (position > -1 && position < 1) {
            page.setTranslationX(-position * page.getWidth() / 2f);
        } else {
            page.setTranslationX(0);
        }
    }
}
