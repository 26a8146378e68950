/*
 * States reported to PanelSlideListener. DRAGGING covers both finger drags and the settle
 * animation.
 */
package com.welrovan.smart.android.theme.widget.slidinguppanel;

/** Where the sliding panel is. */
public enum PanelState {
    EXPANDED,
    COLLAPSED,
    ANCHORED,
    HIDDEN,
    DRAGGING
}
