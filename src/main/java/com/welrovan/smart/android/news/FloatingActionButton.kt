package com.welrovan.smart.android.news

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

/** A round button that shrinks away while the feed scrolls (hide) and comes back (show). */
class FloatingActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    private val circle = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    private var hidden = false

    init {
        background = circle
        scaleType = ScaleType.CENTER
    }

    /** The circle's colour. */
    fun setColor(color: Int) {
        circle.setColor(color)
        invalidate()
    }

    fun hide(animate: Boolean) {
        if (!hidden) scaleTo(this, 0f, animate)
        hidden = true
    }

    fun show(animate: Boolean) {
        if (hidden) scaleTo(this, 1f, animate)
        hidden = false
    }
}

/** Like FloatingActionButton, for the game banner image. */
class FloatingActionImage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    private var hidden = false

    fun hide(animate: Boolean) {
        if (!hidden) scaleTo(this, 0f, animate)
        hidden = true
    }

    fun show(animate: Boolean) {
        if (hidden) scaleTo(this, 1f, animate)
        hidden = false
    }
}

/** Scales (and fades) [v] to [to]: 0 hides it, 1 shows it. */
private fun scaleTo(v: View, to: Float, animate: Boolean) {
    v.animate().cancel()
    if (animate) v.animate().scaleX(to).scaleY(to).alpha(to).setDuration(200).start()
    else {
        v.scaleX = to; v.scaleY = to; v.alpha = to
    }
}
