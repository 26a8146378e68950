/*
 * Drives a RecyclerView feed with a trending header at position 0, followed by news rows or a
 * loading, load-more or empty row. submitList rebuilds the whole item list, diffs it against the
 * current one with NewsDiffCallback and dispatches the changes. getItemViewType maps each item's
 * kind and position to a view type, which onCreateViewHolder turns into a holder for
 * onBindViewHolder to fill. Unmarked news items reach the onViewTbl callback when bound, through
 * onVisibleItemAt, or are returned by getVisibleBetween. The loading flag is shared state read by
 * update, empty and getVisibleBetween.
 */
package com.welrovan.smart.android.news.adapter

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welrovan.smart.android.news.FullNewsActivity
import com.welrovan.smart.android.news.R
import com.welrovan.smart.android.news.TrendingLayout
import com.welrovan.smart.android.news.model.AdapterItem
import com.welrovan.smart.android.news.tbl.model.NewsTbl

/**
 * The adapter never changes an item's marked flag, so onViewTbl can receive the same item again on
 * every rebind until the caller marks it.
 */
class TblRVNewsAdapter(
    private val activity: Activity,
    private val onViewTbl: (NewsTbl) -> Unit,
) : RecyclerView.Adapter<TblRVNewsAdapter.Companion.VH>() {

    /**
     * Position 1 decides between the first-row variants: the centred loader versus load-more, and
     * the first news layout versus the regular one.
     */
    companion object {
        const val TYPE_TRENDS = 0
        const val TYPE_CENTER_LOADING = 1
        const val TYPE_EMPTY = 2
        const val TYPE_LOAD_MORE = 3
        const val TYPE_NEWS_TBL = 4
        const val TYPE_NEWS_TBL_FIRST = 5

        /**
         * Used as-is for rows that bind no data: loading, load-more, empty and unknown types.
         */
        open class VH(view: View) : RecyclerView.ViewHolder(view)

        class TrendsVH(
            private val view: TrendingLayout,
            ac: Activity
        ) : VH(view) {
            init {
                view.create(
                    ac,
                    Color.parseColor("#666666"),
                    true
                )
                // The layout is built in code rather than inflated into the parent, so it needs
                // explicit params to span the full width.
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            fun onBind() {
                view.update(true, Color.parseColor("#666666"))
            }
        }

        open class NewsTblVH(
            view: View,
        ) : VH(view) {
            private val imageViewNews = itemView.findViewById<ImageView>(R.id.imageViewNews)
            private val textViewTitle = itemView.findViewById<TextView>(R.id.textViewTitle)
            private val textViewPublishedAt = itemView.findViewById<TextView>(R.id.textViewPublishedAt)
            private val textViewSource = itemView.findViewById<TextView>(R.id.textViewSource)
            private val imageViewSource = itemView.findViewById<ImageView>(R.id.imageViewSource)
            val imageViewShare = itemView.findViewById<ImageView>(R.id.newsMore)
            private val tvSponsored = itemView.findViewById<TextView>(R.id.tv_sponsored)

            init {
                imageViewShare.setColorFilter(Color.parseColor("#777777"), PorterDuff.Mode.SRC_ATOP)
                imageViewSource.visibility = View.GONE
            }

            open fun onBind(newsItem: NewsTbl) {
                textViewTitle.text = newsItem.data.name
                // The safe call lets a layout without tv_sponsored work, and INVISIBLE keeps the
                // label's space reserved.
                tvSponsored?.let {
                    it.visibility = if (newsItem.isSponsored) View.VISIBLE else View.INVISIBLE
                }
                textViewSource.text = newsItem.data.branding.toString()
                // Only the first thumbnail is loaded; with no thumbnails the image is hidden with
                // GONE.
                imageViewNews.visibility = newsItem.data.thumbnail.firstOrNull()?.let {
                    Glide.with(itemView.context)
                        .load(it.url)
                        .into(imageViewNews)
                    View.VISIBLE
                } ?: View.GONE
            }

        }

        /**
         * Differs from NewsTblVH only by the layout inflated for it in onCreateViewHolder.
         */
        class NewsTblVHFirst(view: View) : NewsTblVH(view)
    }

    private val layoutInflater = activity.layoutInflater
    private var loading = true
    /**
     * Starts as [Header, Loading], so the first screen shows the trends and a centred spinner at
     * position 1.
     */
    private var items: List<AdapterItem> = mutableListOf<AdapterItem>().also {
        it.add(AdapterItem.HeaderItem)
        it.add(AdapterItem.LoadingItem)
        loading = true
    }

    /**
     * Ends loading while keeping the current news items; if there are none, submitList adds an
     * EmptyItem row.
     */
    fun empty() {
        loading = false
        submitList(items.filterIsInstance(AdapterItem.TblItem::class.java).map {
            it.data
        }, loading)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = when (viewType) {
        TYPE_CENTER_LOADING -> VH(layoutInflater.inflate(R.layout.holder_content_loading, parent, false))
        TYPE_TRENDS -> TrendsVH(TrendingLayout(activity), activity)
        TYPE_NEWS_TBL -> NewsTblVH(layoutInflater.inflate(R.layout.holder_content_news_tb, parent, false))
        TYPE_NEWS_TBL_FIRST -> NewsTblVHFirst(layoutInflater.inflate(R.layout.holder_content_news_first_tb, parent, false))
        TYPE_EMPTY -> VH(layoutInflater.inflate(R.layout.holder_content_empty, parent, false))
        TYPE_LOAD_MORE -> VH(layoutInflater.inflate(R.layout.holder_content_loading_more, parent, false))
        else -> VH(View(activity))
    }

    override fun getItemViewType(position: Int): Int {
        if (items.isEmpty()) {
            return TYPE_CENTER_LOADING
        } else {
            val item = items[position]
            return when {
                item is AdapterItem.HeaderItem -> TYPE_TRENDS
                // For example, [Header, Loading] gives the centred loader at position 1, while
                // [Header, Tbl, Tbl, Loading] gives load-more at position 3.
                item is AdapterItem.LoadingItem -> if (position == 1) TYPE_CENTER_LOADING else TYPE_LOAD_MORE
                item is AdapterItem.TblItem -> if (position == 1) TYPE_NEWS_TBL_FIRST else TYPE_NEWS_TBL
                item is AdapterItem.EmptyItem -> TYPE_EMPTY
                else -> TYPE_EMPTY
            }

        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        when {
            (item is AdapterItem.HeaderItem) -> {
                if (holder is TrendsVH) {
                    holder.onBind()
                }
            }
            (item is AdapterItem.TblItem) -> {
                if (holder is NewsTblVH) {
                    holder.onBind(item.data)
                    // Reports an item as viewed as soon as it is bound.
                    if (!item.data.marked) {
                        onViewTbl(item.data)
                    }
                    // The listeners are reset on every bind, so a recycled holder opens or shares
                    // the item it currently shows.
                    holder.itemView.findViewById<View>(R.id.itemRoot).setOnClickListener {
                        FullNewsActivity.openLink(activity, item.data.data.name, item.data.data.url)
                    }
                    holder.imageViewShare.setOnClickListener {
                        FullNewsActivity.shareNews(activity, item.data.data.name, item.data.data.url)
                    }
                }
            }
            else -> {
            }
        }
    }

    fun update(loadAd: Boolean) {
        // Rebinds only the header row, and only when not loading.
        if (itemCount >= 1 && !loading)
            notifyItemChanged(0)
    }

    /**
     * For example, an empty list with loading false builds [Header, Empty], and two items with
     * loading true build [Header, Tbl, Tbl, Loading].
     */
    fun submitList(tblList: List<NewsTbl>, loading: Boolean) {
        val newList = mutableListOf<AdapterItem>()
        newList += AdapterItem.HeaderItem
        if (tblList.isNotEmpty()) {
            tblList.forEach {
                newList += AdapterItem.TblItem(it)
            }
        } else if (!loading) {
            newList += AdapterItem.EmptyItem
        }
        if (loading)
            newList += AdapterItem.LoadingItem
        this.loading = loading
        // The diff is computed against the old list before items is replaced, and dispatched only
        // after the swap, so callbacks see the new list.
        val result = DiffUtil.calculateDiff(NewsDiffCallback(items, newList))
        items = newList
        result.dispatchUpdatesTo(this)
    }

    fun onVisibleItemAt(position: Int) {
        // The bounds check ignores positions that no longer exist after the list shrank.
        if (items.size > position) {
            val item = items[position]
            when (item) {
                is AdapterItem.TblItem -> {
                    if (!item.data.marked) onViewTbl(item.data)
                }
                else -> {
                }
            }

        }
    }

    fun getVisibleBetween(firstVisible: Int, lastVisible: Int): List<NewsTbl> {
        val list = mutableListOf<NewsTbl>()
        // Returns nothing while loading, so the loading row never counts as visible news.
        if (loading) return list
        // The range is inclusive, and indexes past the end are skipped: 0..3 over three items
        // checks only 0 to 2.
        for (i in firstVisible..lastVisible) {
            if (items.size > i) {
                val item = items[i]
                when (item) {
                    is AdapterItem.TblItem -> if (!item.data.marked) {
                        list.add(item.data)
                    }
                    else -> {
                    }
                }
            }
        }
        return list
    }

    fun onDestroy() {

    }

    fun onHide() {

    }
}
