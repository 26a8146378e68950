/*
 * Reserves the margins each card needs through getItemOffsets and paints the cards in onDraw,
 * which runs before the rows themselves are drawn. Both skip adapter position 0 and any child
 * without a position (-1), so the header and views that are leaving stay bare.
 */
package com.welrovan.smart.android.news.adapter

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Spaces the feed's rows and draws a rounded card (with a shadow edge) behind each, the header row excepted. */
class NewsItemBackgroundDecoration(
    private val density: Float,
    cardBg: Int,
    cardBgShadow: Int
) : RecyclerView.ItemDecoration() {

    private val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cardBg }
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cardBgShadow }
    /**
     * One rect is reused for every card, so drawing allocates nothing per frame.
     */
    private val rect = RectF()

    fun updateColor(cardBg: Int, cardBgShadow: Int) {
        cardPaint.color = cardBg
        shadowPaint.color = cardBgShadow
    }

    /**
     * With density 2.0, every row gets 24px left and right and 12px top and bottom, so
     * neighbouring cards sit 24px apart.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) <= 0) return
        val h = (12 * density).toInt()
        val v = (6 * density).toInt()
        outRect.set(h, v, h, v)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val radius = 14 * density
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) <= 0) continue
            // translationY is added so the cards follow rows while they animate.
            rect.set(child.left.toFloat(), child.top + child.translationY, child.right.toFloat(), child.bottom + child.translationY)
            // The shadow is the card shifted down 1dp, and the card drawn over it leaves a 1dp
            // band of shadow at the bottom.
            rect.offset(0f, density)
            c.drawRoundRect(rect, radius, radius, shadowPaint)
            rect.offset(0f, -density)
            c.drawRoundRect(rect, radius, radius, cardPaint)
        }
    }
}
