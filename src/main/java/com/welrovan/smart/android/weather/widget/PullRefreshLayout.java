/*
 * Subclasses SwipeRefreshLayout with only its two constructors, so layouts can name this class
 * while all refresh behaviour comes from the AndroidX base.
 */
package com.welrovan.smart.android.weather.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** The weather screen's pull-to-refresh container (AndroidX SwipeRefreshLayout). */
public class PullRefreshLayout extends SwipeRefreshLayout {
    public PullRefreshLayout(Context context) {
        super(context);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
