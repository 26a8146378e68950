/*
 * Gates both touch paths of the pager on one flag: with paging off the pager neither intercepts
 * nor handles touches, so they reach the children and swipes move no page.
 */
package com.welrovan.smart.android.screenlock.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** The lock's page swiper; swiping can be turned off (while the control panel is open). */
public class DisableViewPager extends ViewPager {
    private boolean mPagingEnabled = true;

    public DisableViewPager(Context context) {
        super(context);
    }

    public DisableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit skips the pager's own intercept logic entirely while disabled, so it
        // never sees those events.
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onTouchEvent(ev);
    }
}
