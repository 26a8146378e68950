package com.welrovan.smart.android.news

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView

/**
 * A round button that shrinks away while the feed scrolls (hide) and comes back (show). Its
 * content description, a short word, is written across its image.
 */
class FloatingActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    private val circle = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    private val paint = wordPaint(this)
    private var hidden = false

    init {
        background = circle
        scaleType = ScaleType.CENTER
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawWord(this, canvas, paint)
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

/** Like FloatingActionButton, for the game banner image; a remote image keeps the word. */
class FloatingActionImage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    private val paint = wordPaint(this)
    private var hidden = false

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawWord(this, canvas, paint)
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

private fun wordPaint(v: View) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    isFakeBoldText = true
    textAlign = Paint.Align.CENTER
    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, v.resources.displayMetrics)
}

/** Writes [v]'s content description across the middle of its image. */
private fun drawWord(v: View, canvas: Canvas, paint: Paint) {
    val word = v.contentDescription ?: return
    canvas.drawText(word, 0, word.length, v.width / 2f, (v.height - paint.ascent() - paint.descent()) / 2f, paint)
}

/** Scales (and fades) [v] to [to]: 0 hides it, 1 shows it. */
private fun scaleTo(v: View, to: Float, animate: Boolean) {
    v.animate().cancel()
    if (animate) v.animate().scaleX(to).scaleY(to).alpha(to).setDuration(200).start()
    else {
        v.scaleX = to; v.scaleY = to; v.alpha = to
    }
}
