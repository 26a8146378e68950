/*
 * Hides and shows an image button by animating scale and alpha between 0 and 1 over 200 ms, and
 * the hidden flag records the state last asked for so that repeated calls do nothing.
 */
package com.welrovan.smart.android.core.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/** A round button that scales away (hide) and back (show), e.g. the hub's scroll-to-top button. */
class FloatingActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    private var hidden = false

    fun show() {
        // After hide() the view stays VISIBLE at scale 0, so the hidden flag is what lets show()
        // run again.
        if (!hidden && visibility == VISIBLE) return
        hidden = false
        visibility = VISIBLE
        animate().cancel()
        animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).start()
    }

    fun hide() = hide(true)

    fun hide(animate: Boolean) = hide(animate, false)

    /** Hides the button; [force] hides it again even when it is already taken for hidden. */
    fun hide(animate: Boolean, force: Boolean) {
        if (hidden && !force) return
        hidden = true
        // Cancelling first stops a running show animation from finishing after the hide.
        animate().cancel()
        if (animate) animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(200).start()
        else {
            scaleX = 0f; scaleY = 0f; alpha = 0f
        }
    }
}
