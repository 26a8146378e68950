/*
 * Decides for each touch event whether to intercept the gesture as a vertical scroll by comparing
 * each move with the position saved at the last ACTION_DOWN, so it needs events in order.
 */
package com.taboola.android.utils

import android.view.MotionEvent
import kotlin.math.abs

class TBLVerticalScrollBlocker {
    /**
     * Both stay 0 until the first ACTION_DOWN.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f

    fun shouldInterceptVerticalScroll(event: MotionEvent): Boolean {
        // Any multi-pointer event is intercepted, whatever its action.
        if (event.pointerCount > 1) return true

        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.x
                touchDownY = event.y
                false
            }

            MotionEvent.ACTION_MOVE -> {
                val diffY = abs(event.y - touchDownY)
                val diffX = abs(event.x - touchDownX)
                // Intercept once the gesture moves more than 5px and is mostly vertical
                diffY > 5f && diffY > diffX
            }

            else -> false
        }
    }
}
