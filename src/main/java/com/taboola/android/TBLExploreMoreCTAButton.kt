/*
 * Shows an Explore More call-to-action button with a close button beside it, both inflated into
 * this FrameLayout and clipped to their outlines. A tap on the main button runs its callback. A
 * tap on close runs the close callback and then removes every child view. @JvmOverloads also
 * creates a constructor without the close callback, which defaults to doing nothing.
 */
package com.taboola.android

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton

internal class TBLExploreMoreCTAButton @JvmOverloads constructor(
    context: Context,
    doOnButtonClick: () -> Unit,
    private val doOnCloseClick: () -> Unit = {}
) : FrameLayout(context) {

    private var exploreMoreCTA: Button
    private var exploreMoreCTAClose: ImageButton

    init {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.tbl_explore_more_button_layout, this, true)

        // The non-null assertions throw if the inflated layout lacks either id.
        exploreMoreCTA = findViewById<Button>(R.id.explore_more_cta)!!
        exploreMoreCTAClose = findViewById<ImageButton>(R.id.explore_more_cta_close)!!

        exploreMoreCTA.clipToOutline = true
        exploreMoreCTAClose.clipToOutline = true

        exploreMoreCTA.setOnClickListener {
            doOnButtonClick.invoke()
        }

        exploreMoreCTAClose.setOnClickListener {
            doOnCloseClick.invoke()
            // Runs after the close callback. The frame empties but stays attached to its parent.
            removeExploreMoreButton()
        }
    }

    protected fun removeExploreMoreButton() {
        this.removeAllViews()
    }
}
