/*
 * Decides for RecyclerView's DiffUtil how two snapshots of lock-screen list items relate: the
 * sizes come straight from the lists, identity comes from a type-specific key in the public item
 * overload of areItemsTheSame, and content comes from plain equality.
 */
package com.welrovan.smart.android.screenlock.ui.adapter

import androidx.recyclerview.widget.DiffUtil
import com.welrovan.smart.android.Utilities

class LockNotificationDiffCallback(
    private val oldList: List<LockNotificationListItem>,
    private val newList: List<LockNotificationListItem>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]
        // Delegates to the item-based overload, so the same identity rule can be applied to two
        // items directly as well as to two list positions.
        return areItemsTheSame(oldItem, newItem)
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Uses the item type's equals; when it returns true, DiffUtil treats the row as unchanged
        // and dispatches no change for it.
        return oldList[oldItemPosition] == newList[newItemPosition]
    }

    fun areItemsTheSame(oldItem: LockNotificationListItem, newItem: LockNotificationListItem): Boolean {
        // Music player pairs are matched only while Utilities.ATLEAST_O is true; otherwise they
        // fall through to the branches below, match none of them, and return false.
        if (Utilities.ATLEAST_O && oldItem is LockNotificationListItem.MusicPlayer
                && newItem is LockNotificationListItem.MusicPlayer) {
            return newItem.musicOverlay.equals(oldItem.musicOverlay)
        }

        return if (oldItem is LockNotificationListItem.Header && newItem is LockNotificationListItem.Header) {
            oldItem.key.packageName.equals(newItem.key.packageName)
        } else if (oldItem is LockNotificationListItem.Notification && newItem is LockNotificationListItem.Notification) {
            // A notification with the same key but a different cancelable flag or postTime counts
            // as a different item, not a changed one.
            oldItem.notification.mKey.equals(newItem.notification.mKey)
                    && ( oldItem.notification.cancelable == newItem.notification.cancelable )
                    && ( oldItem.notification.postTime == newItem.notification.postTime )
        } else {
            // Items of different kinds are never the same item.
            false
        }
    }
}
