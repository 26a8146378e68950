package com.welrovan.smart.android.news

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.format.DateFormat
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Date

/** The feed's header row: its title and, when asked, today's date. */
class TrendingLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val title = TextView(context)
    private val date = TextView(context)

    init {
        orientation = VERTICAL
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        addView(title)
        addView(date)
    }

    fun create(ac: Activity, color: Int, showDate: Boolean) {
        title.text = ac.getString(R.string.news_trending)
        update(showDate, color)
    }

    fun update(showDate: Boolean, color: Int) {
        title.setTextColor(color)
        date.setTextColor(color)
        date.visibility = if (showDate) VISIBLE else GONE
        if (showDate) date.text = DateFormat.format("EEEE, d MMMM", Date())
    }

    fun clear() {
        date.text = ""
    }

    companion object {
        /** A rounded card of [color] ([radius] dp) over a soft shadow 1 dp lower. */
        @JvmStatic
        fun generateBackgroundWithShadow(context: Context, color: Int, radius: Int): Drawable {
            val density = context.resources.displayMetrics.density
            val r = radius * density
            val shadow = GradientDrawable().apply {
                cornerRadius = r
                setColor(Color.argb(40, 0, 0, 0))
            }
            val card = GradientDrawable().apply {
                cornerRadius = r
                setColor(color)
            }
            return LayerDrawable(arrayOf(shadow, card)).apply {
                setLayerInset(0, 0, density.toInt(), 0, 0)
                setLayerInset(1, 0, 0, 0, density.toInt())
            }
        }
    }
}
