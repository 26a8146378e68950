/*
 * A sectioned grid adapter for any item type. The caller supplies how to read an item's name,
 * thumbnail and uuid, and what a tap does. The sections list inherited from DySectionedAdapter
 * holds the data. onBindItem receives each cell's column position and sets its padding, text,
 * image and click. updateItemUUID replaces items by uuid and redraws the whole grid.
 */
package com.welrovan.smart.android.dytheme.fragment

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.adapterx.DySectionedAdapter
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto

/** The hub's grid of one item type: a thumbnail and a name per cell; a tap hands the item to [onClick]. */
class DyListAdapter<T>(
    private val context: Context,
    private val spanCount: Int,
    onReloadTap: () -> Unit,
    private val nameOf: (T) -> String,
    private val thumbOf: (T) -> String,
    private val uuidOf: (T) -> String,
    private val onClick: (T) -> Unit,
) : DySectionedAdapter<T>(context, spanCount, onReloadTap) {

    /**
     * The layout must contain item_thumb and item_name, because ItemHolder looks both up.
     */
    override val itemLayoutId: Int = R.layout.adapter_item_dyitem

    /**
     * Finds the two views once per holder, so binding does no lookups.
     */
    class ItemHolder<T>(view: View) : ItemViewHolder<T>(view) {
        val image: ImageView = view.findViewById(R.id.item_thumb)
        val name: TextView = view.findViewById(R.id.item_name)
    }

    /**
     * Every item holder comes from here, which is what lets onBindItem cast to ItemHolder.
     */
    override fun onCreateItem(view: View): ItemViewHolder<T> = ItemHolder(view)

    override fun onBindItem(holder: ItemViewHolder<T>, item: T, isLeft: Boolean, isRight: Boolean) {
        // The cast holds because onCreateItem always builds an ItemHolder.
        holder as ItemHolder<T>
        // Outer columns keep a wider margin to the screen edge than the gap between columns.
        val edge = (16 * context.resources.displayMetrics.density).toInt()
        // At density 2.0, edge is 32 px and gap is 16 px, so a left-column cell gets padding 32,
        // 16, 16, 16.
        val gap = edge / 2
        holder.itemView.setPadding(if (isLeft) edge else gap, gap, if (isRight) edge else gap, gap)
        holder.name.text = nameOf(item)
        // Glide is bound to the adapter's context, and the thumbnail string from thumbOf is loaded
        // into the cell's image.
        Glide.with(context).load(thumbOf(item)).loadScaleCropInto(holder.image)
        // The listener is set again on every bind, so a recycled holder taps the item it now
        // shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    /** Puts the [downloaded] copy in place of the listed item with [uuid]. */
    override fun updateItemUUID(uuid: String, downloaded: T) {
        // Every section holding the uuid is replaced by a copy, and inside it every item with that
        // uuid is swapped for downloaded.
        sections.forEachIndexed { index, section ->
            if (section.items.any { uuidOf(it) == uuid }) {
                sections[index] = section.copy(items = section.items.map { if (uuidOf(it) == uuid) downloaded else it })
            }
        }
        // Refreshes the whole grid, since the changed positions are not worked out.
        notifyDataSetChanged()
    }
}
