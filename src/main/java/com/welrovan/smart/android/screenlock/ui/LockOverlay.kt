/*
 * Creates accessibility-overlay window params for the lock layout, adds the layout and wraps it in
 * a BaseLockUi. The last params created are kept in layoutParam.
 */
package com.welrovan.smart.android.screenlock.ui

import android.graphics.PixelFormat
import android.view.ViewGroup
import android.view.WindowManager
import com.welrovan.smart.android.screenlock.locker.ServiceLayout

/** Puts the lock layout on screen as an accessibility overlay (no draw-over permission needed). */
object LockOverlay {
    var layoutParam: WindowManager.LayoutParams? = null

    fun addViewToScreen(service: CallAccessibilityService, layout: ServiceLayout, windowManager: WindowManager?): BaseLockUi? {
        // With no window manager nothing is shown and null is returned, the same as on failure
        // below.
        if (windowManager == null) return null
        val lp = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_FULLSCREEN,
            PixelFormat.TRANSLUCENT
        )
        layoutParam = lp
        return try {
            // An already attached layout is not added again, but it still gets a new BaseLockUi.
            if (layout.parent == null) windowManager.addView(layout, lp)
            BaseLockUi(layout)
        } catch (e: Exception) {
            null
        }
    }

    /** Takes the lock off screen and opens what the user picked on it. */
    fun removeViewFromScreen(windowManager: WindowManager?, lockUi: BaseLockUi) {
        // Removal comes first; only then is the picked intent opened.
        lockUi.onRemove(windowManager)
        lockUi.launchPending()
    }
}
