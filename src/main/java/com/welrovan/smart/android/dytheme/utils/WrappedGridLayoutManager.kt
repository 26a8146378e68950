/*
 * Lays out grids like GridLayoutManager, but catches IndexOutOfBoundsException from a layout pass,
 * logs it and leaves that pass unfinished. Other exceptions still propagate.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A GridLayoutManager that survives adapter changes racing a layout pass: the "inconsistency
 * detected" error RecyclerView throws then is dropped and the next layout pass catches up.
 */
class WrappedGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            android.util.Log.w("WrappedGridLayoutManager", "layout after an inconsistent change", e)
        }
    }

    /**
     * With predictive animations off, RecyclerView runs no pre-layout pass for them.
     */
    override fun supportsPredictiveItemAnimations(): Boolean = false
}
