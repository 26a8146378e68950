/*
 * Keeps the lock's notifications in beans, newest first, plus a separate music card built from
 * media notifications. onItemsAdded, onRemoved and onNewNotificationPosted change that state, and
 * update turns it into rows. update calls buildItems on the main thread and hands the result to
 * ItemAdapter, which diffs the old rows against the new. Clicks queue an intent on the ScreenLock
 * and ask the view controller to open the lock. initList must run first, since update does nothing
 * without an adapter, and unregister drops the adapter again.
 */
package com.welrovan.smart.android.screenlock.ui

import android.app.Notification
import android.app.Service
import android.service.notification.StatusBarNotification
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.screenlock.locker.INotificationController
import com.welrovan.smart.android.screenlock.locker.ScreenLock
import com.welrovan.smart.android.screenlock.ui.adapter.LockNotificationDiffCallback
import com.welrovan.smart.android.screenlock.ui.adapter.LockNotificationListItem
import com.welrovan.smart.android.utils.NotificationData

/**
 * The lock's notification list on O+: a music card for the playing media, then the notifications
 * grouped under a header per app, newest app first. Rows are diffed with
 * LockNotificationDiffCallback. In music-only mode only the music card shows.
 */
class NotificationControllerCompat<T : View>(service: Service) : INotificationController(service) {
    /**
     * Newest first; every read and write here locks on the list itself.
     */
    private val beans = ArrayList<NTBean>()
    var musicOverlay: MusicOverlay? = null
        private set
    private var adapter: ItemAdapter? = null
    private var screenLock: ScreenLock? = null

    override fun initList(screenLock: ScreenLock, lockView: View) {
        val box = container ?: return
        this.screenLock = screenLock
        // Clears what the container held before, so a second initList still leaves a single list.
        box.removeAllViews()
        val list = RecyclerView(mContext)
        list.layoutManager = LinearLayoutManager(mContext)
        val a = ItemAdapter()
        adapter = a
        list.adapter = a
        box.addView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        clearNotification = lockView.findViewById(R.id.im_clear_all_notification)
        clearNotification?.setOnClickListener {
            // Local rows go at once. The service then clears its notifications and is asked to
            // resend all, so anything it still holds can come back.
            synchronized(beans) { beans.clear() }
            update()
            screenLock.service?.let {
                it.onClearAll()
                reloadAll(it)
            }
        }
    }

    override fun onNewNotificationPosted(sbn: StatusBarNotification) {
        val n = sbn.notification
        // Only notifications carrying a media session change the card. Each one replaces the
        // previous card with a new, unreleased one, and a missing title or text becomes an empty
        // string. Other notifications do nothing here.
        if (n.extras.containsKey(Notification.EXTRA_MEDIA_SESSION)) {
            musicOverlay = MusicOverlay(
                sbn.packageName,
                n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "",
                n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: "",
                n.contentIntent
            )
        }
    }

    override fun onItemsAdded(items: List<NTBean>, clearAll: Boolean) {
        synchronized(beans) {
            // clearAll empties the list before the new batch goes in.
            if (clearAll) beans.clear()
            for (bean in items) {
                // Removing before inserting at index 0 moves a bean already present (by equals) to
                // the front instead of duplicating it; items [a, b] end up as [b, a, ...]. Rows
                // are not refreshed here, so update() must follow.
                beans.remove(bean)
                beans.add(0, bean)
            }
        }
    }

    override fun onRemoved(id: Int, key: String, packageName: String) {
        synchronized(beans) {
            // Matches on package plus either id or key, so one call can drop several beans; the
            // rows refresh right away.
            beans.removeAll { it.packageName == packageName && (it.mId == id || it.mKey == key) }
        }
        update()
    }

    /** The rows to show now. */
    fun buildItems(): List<LockNotificationListItem> {
        val out = ArrayList<LockNotificationListItem>()
        // A released card is left out even though musicOverlay still holds it.
        musicOverlay?.let { if (!it.released) out.add(LockNotificationListItem.MusicPlayer(it)) }
        // Music-only mode ends the list after the card, even when notifications are stored.
        if (isMusicOnly()) return out
        // LinkedHashMap keeps the order in which apps are first seen, and beans is newest first,
        // so apps are ordered by their newest notification. For example, beans [A1, B1, A2] give
        // Header A, A1, A2, Header B, B1.
        val byApp = LinkedHashMap<String, MutableList<NTBean>>()
        synchronized(beans) { for (b in beans) byApp.getOrPut(b.packageName) { ArrayList() }.add(b) }
        for ((pkg, list) in byApp) {
            out.add(LockNotificationListItem.Header(NotificationData(pkg)))
            list.forEach { out.add(LockNotificationListItem.Notification(it)) }
        }
        return out
    }

    override fun update() {
        // Nothing happens before initList or after unregister, when there is no adapter.
        val a = adapter ?: return
        AppExecutors.executeOnMainThread {
            a.submit(buildItems())
            // The clear-all button shows only when at least one row can be cancelled. The whole
            // area hides when there are no rows at all, music card included.
            val any = a.items.any { it is LockNotificationListItem.Notification && it.notification.cancelable }
            clearNotification?.visibility = if (any) View.VISIBLE else View.INVISIBLE
            container?.visibility = if (a.items.isEmpty()) View.INVISIBLE else View.VISIBLE
        }
    }

    override fun unregister() {
        super.unregister()
        // Nulling the adapter makes later update calls do nothing.
        adapter = null
        container?.removeAllViews()
    }

    private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items: List<LockNotificationListItem> = emptyList()

        fun submit(newItems: List<LockNotificationListItem>) {
            // The diff is computed against the old items before they are replaced, then the
            // changes are sent to the RecyclerView.
            val diff = DiffUtil.calculateDiff(LockNotificationDiffCallback(items, newItems))
            items = newItems
            diff.dispatchUpdatesTo(this)
        }

        override fun getItemCount() = items.size

        /**
         * Type 0 is a notification row inflated from layout_notification_item; headers and the
         * music card share type 1, a plain TextView.
         */
        override fun getItemViewType(position: Int) = when (items[position]) {
            is LockNotificationListItem.Notification -> 0
            else -> 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = if (viewType == 0) LayoutInflater.from(parent.context).inflate(R.layout.layout_notification_item, parent, false)
            else TextView(parent.context).apply { setTextColor(textColorNow()); setPadding(24, 12, 24, 12) }
            return object : RecyclerView.ViewHolder(v) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val v = holder.itemView
            when (val item = items[position]) {
                is LockNotificationListItem.Header -> (v as TextView).text = item.key.packageName
                is LockNotificationListItem.MusicPlayer -> {
                    (v as TextView).text = item.musicOverlay.title + " - " + item.musicOverlay.artist
                    // The music card queues its content intent as a quick launch, which wins over
                    // any tapped notification when the lock goes.
                    v.setOnClickListener { screenLock?.setPendingIntent(item.musicOverlay.contentIntent); openLock() }
                }
                is LockNotificationListItem.Notification -> {
                    val bean = item.notification
                    v.findViewById<TextView>(R.id.noti_appname)!!.text = bean.appName
                    v.findViewById<TextView>(R.id.noti_title)!!.text = bean.title
                    v.findViewById<TextView>(R.id.noti_subtitle)!!.text = bean.content
                    // A time of zero or less shows no time.
                    v.findViewById<TextView>(R.id.noti_time)!!.text =
                        if (bean.time > 0) DateUtils.getRelativeTimeSpanString(bean.time) else ""
                    v.findViewById<ImageView>(R.id.noti_icon)!!.setImageDrawable(bean.appIcon)
                    v.setBackgroundColor(backgroundColor)
                    v.setOnClickListener {
                        // While the control panel is expanded, taps on rows do nothing.
                        if (isExpandedController()) return@setOnClickListener
                        // Only a notification with an intent is queued, but the lock opens either
                        // way.
                        if (bean.pIntent != null) screenLock?.setNotificationBean(bean)
                        openLock()
                    }
                }
            }
        }
    }

    private fun openLock() {
        // Without a ScreenLock (before initList) or a view controller, nothing opens.
        val lock = screenLock ?: return
        lsvController?.openLock(lock)
    }

    /**
     * Luminance above 0.5 gives black text, otherwise white. The default 0xff263238 is dark, so
     * headers start white. Only headers and the music card, which are plain TextViews, use this
     * colour.
     */
    private fun textColorNow(): Int = if (android.graphics.Color.luminance(backgroundColor) > 0.5f) android.graphics.Color.BLACK else android.graphics.Color.WHITE
}
