/*
 * Lets DiffUtil compare two snapshots of the feed's rows by index. An item is matched across
 * snapshots by getStableId, and it is redrawn only when the two instances are not equal, so a row
 * that moved but did not change is just moved.
 */
package com.welrovan.smart.android.news.adapter

import androidx.recyclerview.widget.DiffUtil
import com.welrovan.smart.android.news.model.AdapterItem

/** Rows are the same item when their stable ids match, and unchanged when equal. */
class NewsDiffCallback(
    private val oldList: List<AdapterItem>,
    private val newList: List<AdapterItem>
) : DiffUtil.Callback() {
    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition].getStableId() == newList[newItemPosition].getStableId()

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition] == newList[newItemPosition]
}
