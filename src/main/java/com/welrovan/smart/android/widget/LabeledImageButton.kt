/*
 * Draws the image, then the content description centred along the bottom. The constructor adds one
 * text line to the bottom padding so the image sits above the word.
 */
package com.welrovan.smart.android.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageButton

/**
 * An image button that writes its content description, a short word, under its image, so a
 * control whose art is a plain shape still says what it does; the word shows and hides with the
 * button. The word has android:textColor (light when none is given), or takes the image's colour
 * filter where the code tints the icon for its background.
 */
class LabeledImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageButton(context, attrs, defStyleAttr) {

    private val wordSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9f, resources.displayMetrics)
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.textColor)).run {
            getColor(0, Color.WHITE).also { recycle() }
        }
        textAlign = Paint.Align.CENTER
        textSize = wordSize
    }

    init {
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + paint.fontSpacing.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val word = contentDescription ?: return
        // colorFilter is the ImageView's current filter, so a tint set on the icon at any time
        // also tints the word.
        paint.colorFilter = colorFilter
        paint.textSize = wordSize
        val wide = paint.measureText(word, 0, word.length)
        // The size is reset every frame and shrunk in proportion when the word is wider than the
        // button: a 90 px word in a 60 px button is drawn at two thirds of 9 sp.
        if (wide > width) paint.textSize = wordSize * width / wide
        // The baseline sits one descent above the bottom edge so that descenders stay inside the
        // view.
        canvas.drawText(word, 0, word.length, width / 2f, height - paint.descent(), paint)
    }
}
