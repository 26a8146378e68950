/*
 * Draws a 270-degree stroked arc centred in the view and redraws it every animation frame while
 * shown, so the arc turns once per second.
 */
package com.welrovan.smart.android.core.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/** A spinning arc shown while a list loads; [setColor] picks the arc's colour. */
class LoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 3 * resources.displayMetrics.density
        color = 0xFF888888.toInt()
    }
    private val arc = RectF()

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = paint.strokeWidth
        // The stroke width comes off each side so the round-capped stroke stays inside the view;
        // 100x60 at density 2 gives stroke 6 and a 48-pixel square at (26, 6).
        val size = minOf(width, height) - 2 * inset
        if (size <= 0) return
        val left = (width - size) / 2f
        val top = (height - size) / 2f
        arc.set(left, top, left + size, top + size)
        // The start angle comes from uptime, so 250 ms into a second gives 90 degrees.
        val angle = (SystemClock.uptimeMillis() % 1000L) * 360f / 1000f
        canvas.drawArc(arc, angle, 270f, false, paint)
        // The redraw loop stops once the view or an ancestor is no longer shown.
        if (isShown) postInvalidateOnAnimation()
    }
}
