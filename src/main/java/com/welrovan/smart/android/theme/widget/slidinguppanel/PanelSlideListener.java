/*
 * SlidingUpPanelLayout calls onPanelSlide with the clamped offset (0 collapsed, 1 expanded) on
 * every change, and onPanelStateChanged only when the state really differs.
 */
package com.welrovan.smart.android.theme.widget.slidinguppanel;

import android.view.View;

/** Told as the panel moves and when it settles. */
public interface PanelSlideListener {
    void onPanelSlide(View panel, float slideOffset);

    void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
}
