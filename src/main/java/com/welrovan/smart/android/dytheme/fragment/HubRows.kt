/*
 * Fills the hub's header rows. The category row is rebuilt on the main thread from each loaded
 * list, and trending items with no stored entity are drawn from their colours alone.
 */
package com.welrovan.smart.android.dytheme.fragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import androidx.core.view.isGone
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fills the header's category row of [fragment]'s [view] with [categories]; the row is gone when there are none. */
suspend fun updateCategoriesLoad(categories: List<DyCategoryEntity>, view: View, fragment: BaseSectionListFragment<*>) =
    withContext(Dispatchers.Main) {
        val row = view.findViewById<RecyclerView>(R.id.recyclerViewCategories)
        row.isGone = categories.isEmpty()
        // The layout manager is set only on the first call, so later calls just swap in a new
        // adapter.
        if (row.layoutManager == null) {
            row.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
        }
        row.adapter = fragment.CategoryAdapter(categories)
    }

/** A trending item not stored yet is drawn by its colours: their names. */
fun TrendingItem.colorNames(): String = colorsList.joinToString(" ") { it.name }

/** ...and its first colour filling the circle. */
fun ImageView.showSwatch(item: TrendingItem) {
    // Clears any pending Glide load on a recycled view, so an earlier image cannot land on top of
    // the swatch later.
    Glide.with(this).clear(this)
    // If there are no colours, or parseColor rejects the hex code, the swatch is gray.
    val color = item.colorsList.firstOrNull()?.let { runCatching { Color.parseColor(it.hexCode) }.getOrNull() } ?: Color.GRAY
    setImageDrawable(ColorDrawable(color))
}
