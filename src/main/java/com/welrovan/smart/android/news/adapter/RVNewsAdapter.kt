/*
 * Adapts a mixed news feed to a RecyclerView: a trending header at position 0, news rows, tbl
 * rows, loading, empty and load-more rows, and at most one native ad row. Callers pass raw lists
 * to submitList, which builds a flat AdapterItem list, interleaves tbl rows among news, adds the
 * ad when not loading, then diffs on a background thread and swaps the rows in on the main thread.
 * Holders read the shared companion colorScheme and colorMode only when they are constructed, so a
 * scheme change reaches the screen only through recreateAllHolders. That method bumps an epoch
 * encoded into each view type, so RecyclerView cannot reuse old holders. The update, onShow,
 * onHide and onDestroy methods manage the single ad with time gates.
 */
package com.welrovan.smart.android.news.adapter

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.toColorInt
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.core.utils.CardColorScheme
import com.welrovan.smart.android.core.utils.ThemeColors
import com.welrovan.smart.android.news.FeedLoader
import com.welrovan.smart.android.news.FullNewsActivity
import com.welrovan.smart.android.news.LanguagesLayout
import com.welrovan.smart.android.news.R
import com.welrovan.smart.android.news.TrendingLayout
import com.welrovan.smart.android.news.model.AdapterItem
import com.welrovan.smart.android.news.model.FeedLanguage
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.NewsFeedMode
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.utils.NativeAdUtils
import com.welrovan.smart.android.news.utils.getLang

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.max
import kotlin.math.min

/**
 * The callbacks are invoked from bound rows: onViewTbl on each bind of an unmarked tbl row,
 * onClick after a tbl row opens, onFilterTap and modeUpdate from the first-row language and mode
 * controls, onReport from the news popup menu, and onReload from the error row's reload button.
 * The init block copies scheme into the companion colorScheme.
 */
class RVNewsAdapter(
    private val activity: Activity,
    private val adUnitId: String,
    scheme: CardColorScheme,
    private val onViewTbl: (NewsTbl) -> Unit,
    private val onClick: (NewsTbl) -> Unit,
    private val onFilterTap: (String) -> Unit,
    private val onReport: (News) -> Unit,
    private val onReload: () -> Unit,
    private val modeUpdate: (Int) -> CardColorScheme
) : RecyclerView.Adapter<RVNewsAdapter.Companion.VH>() {

    /**
     * These are companion vars, so every adapter instance shares them. Holders read them at
     * construction only, which means a change reaches only holders created afterwards.
     */
    companion object {

        /**
         * Base type codes must stay below 16 so they fit in the low BASE_BITS bits;
         * getItemViewType adds the epoch above them and onCreateViewHolder masks it off again.
         */
        const val TYPE_TRENDS = 0
        const val TYPE_CENTER_LOADING = 1
        const val TYPE_EMPTY = 2
        const val TYPE_LOAD_MORE = 3
        const val TYPE_NEWS = 4
        const val TYPE_NEWS_TOP = 5
        const val TYPE_NEWS_TBL = 6
        const val TYPE_NEWS_TBL_FIRST = 7
        const val TYPE_NATIVE_AD = 8

        /**
         * Assigned from the constructor's scheme in init. It is read by every holder's constructor
         * and by the popup menu theme.
         */
        var colorScheme = ThemeColors.defaultLight()
        /**
         * This file only reads it: it is passed to LanguagesLayout and used as the base for the
         * 0→1→2→0 mode cycle in the first-row holders.
         */
        var colorMode = 0

        /**
         * Keeps the RGB channels and replaces the alpha, for example 0xFF336699.optAlpha(128)
         * gives 0x80336699; alpha is passed straight to Color.argb.
         */
        fun Int.optAlpha(alpha: Int): Int {
            val red = Color.red(this)
            val green = Color.green(this)
            val blue = Color.blue(this)
            return Color.argb(alpha, red, green, blue)
        }

        /**
         * Plain holder used for the empty row and for any unknown view type.
         */
        open class VH(view: View) : RecyclerView.ViewHolder(view)
        /**
         * The inflated root must be a TrendingLayout, or the cast throws. The view is created once
         * with the title color, and each bind only refreshes that color.
         */
        class TrendsVH(ac: Activity, itemView: View) : VH(itemView) {
            val view = itemView as TrendingLayout

            init {
                view.create(ac, colorScheme.title, true)
                view.layoutParams =
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            }

            fun onBind() {
                view.update(true, colorScheme.title)
            }

            /**
             * Clears the layout's content.
             */
            fun recycle() {
                view.clear()
            }
        }

        /**
         * The loader lookup is nullable, so a layout without loader_feed is tolerated; its color
         * is fixed to the scheme's source color when the holder is built.
         */
        class LoaderHolder(view: View, color: Int) : VH(view) {
            init {
                view.findViewById<FeedLoader?>(R.id.loader_feed)?.setColor(color)
            }
        }

        /** NATIVE AD VIEW HOLDER */
        class NativeAdHolder(view: View, val activity: Activity) : VH(view) {
            /**
             * Text colors are applied only on API 23 and up; below that the layout's own colors
             * stay. update() never loads ads below API 23 either.
             */
            init {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    itemView.findViewById<TextView>(R.id.native_ad_title).setTextColor(colorScheme.title)
                    itemView.findViewById<TextView>(R.id.native_ad_body).setTextColor(colorScheme.subtitle)
                    itemView.findViewById<TextView>(R.id.sponsored_label).setTextColor(colorScheme.source)
                    itemView.findViewById<TextView>(R.id.native_ad_social_context).setTextColor(colorScheme.time)
                }
            }
        }

        open class NewsVH(view: View) : VH(view) {
            private val imageViewNews: ImageView = itemView.findViewById(R.id.imageViewNews)
            private val textViewTitle: TextView = itemView.findViewById(R.id.textViewTitle)
            private val textViewDescription: TextView = itemView.findViewById(R.id.textViewDescription)
            private val textViewPublishedAt: TextView = itemView.findViewById(R.id.textViewPublishedAt)
            private val textViewSource: TextView = itemView.findViewById(R.id.textViewSource)
            private val imageViewSource: ImageView = itemView.findViewById(R.id.imageViewSource)
            val imageViewMore: ImageView = itemView.findViewById(R.id.newsMore)
            /**
             * Rounded corners of 10dp, applied only to the source logo request and not to the main
             * image.
             */
            private val options =
                RequestOptions()
                    .transform(
                        RoundedCorners(itemView.context.dip2px(10f))
                    )

            /**
             * On API 25 and below the more icon gets a fixed gray tint and the text keeps the
             * layout colors; from API 26 the icon and all four texts take the shared scheme.
             */
            init {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    imageViewMore.setColorFilter(
                        Color.parseColor("#434343"),
                        PorterDuff.Mode.SRC_ATOP
                    )
                } else {
                    imageViewMore.setColorFilter(
                        colorScheme.icon,
                        PorterDuff.Mode.SRC_ATOP
                    )
                    textViewTitle.setTextColor(colorScheme.title)
                    textViewDescription.setTextColor(colorScheme.subtitle)
                    textViewPublishedAt.setTextColor(colorScheme.time)
                    textViewSource.setTextColor(colorScheme.source)
                }


            }

            open fun onBind(newsItem: News) {
                textViewTitle.text = newsItem.heading
                textViewDescription.text = newsItem.subHeadline
                // The published time is shown with a bullet prefix, for example "● 2h ago".
                textViewPublishedAt.text = "● " + newsItem.newsTime
                textViewSource.text = newsItem.sourceName + " | " + newsItem.categoryName
                // The logo and the main image load independently; only the main image has a
                // placeholder while loading.
                Glide.with(itemView.context)
                    .load(newsItem.logoUrl)
                    .apply(options)
                    .into(imageViewSource)
                Glide.with(itemView.context)
                    .load(newsItem.imageUrl)
                    .placeholder(R.drawable.news_placeholder)
                    .into(imageViewNews)
            }
        }

        /**
         * Holder for tbl rows; it reuses the news field ids but shows sponsored state, hides the
         * source logo and turns the more button into a share button.
         */
        open class NewsTblVH(view: View) :
            VH(view) {
            private val imageViewNews: ImageView = itemView.findViewById<ImageView>(R.id.imageViewNews)
            private val textViewTitle: TextView = itemView.findViewById<TextView>(R.id.textViewTitle)
            private val textViewDescription: TextView =
                itemView.findViewById<TextView>(R.id.textViewDescription)
            private val textViewPublishedAt: TextView =
                itemView.findViewById<TextView>(R.id.textViewPublishedAt)
            private val textViewSource: TextView = itemView.findViewById<TextView>(R.id.textViewSource)
            private val imageViewSource: ImageView = itemView.findViewById<ImageView>(R.id.imageViewSource)
            val imageViewMore: ImageView = itemView.findViewById<ImageView>(R.id.newsMore)
            /**
             * Nullable lookup, so layouts without tv_sponsored bind without error.
             */
            private val tvSponsored: TextView? = itemView.findViewById(R.id.tv_sponsored)

            init {

                // The icon becomes a share glyph because onBindViewHolder wires this button to
                // sharing, not to the popup menu.
                imageViewMore.setImageResource(R.drawable.dy_menu_share)
                imageViewSource.isVisible = false

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    imageViewMore.setColorFilter(
                        "#434343".toColorInt(),
                        PorterDuff.Mode.SRC_ATOP
                    )
                } else {
                    imageViewMore.setColorFilter(
                        colorScheme.icon,
                        PorterDuff.Mode.SRC_ATOP
                    )
                    textViewTitle.setTextColor(colorScheme.title)
                    textViewDescription.setTextColor(colorScheme.subtitle)
                    textViewPublishedAt.setTextColor(colorScheme.time)
                    textViewSource.setTextColor(colorScheme.source)
                }
            }

            open fun onBind(newsItem: NewsTbl) {
                textViewTitle.text = newsItem.data.name
                // INVISIBLE rather than GONE, so the row keeps the same height whether or not the
                // item is sponsored.
                tvSponsored?.visibility = if (newsItem.isSponsored) View.VISIBLE else View.INVISIBLE
                textViewDescription.text = newsItem.data.description
                textViewPublishedAt.text = ""
                textViewSource.text = "${newsItem.data.branding}"
                // Only the first thumbnail is used. The image view is visible only when one
                // exists, and Glide is started only in that case, so an empty thumbnail list hides
                // the view without loading anything.
                imageViewNews.isVisible = newsItem.data.thumbnail.firstOrNull()?.also {
                    Glide.with(itemView.context)
                        .load(it.url)
                        .into(imageViewNews)
                } != null

            }
        }

        /**
         * Holder for the news row at position 1, which also hosts the language filter and the
         * color-mode switch. The language list and code are fixed when the holder is created.
         */
        class NewsVHFirst(
            view: View,
            code: String,
            list: List<FeedLanguage>,
            onFilterTap: (String) -> Unit,
            modeUpdate: (Int) -> CardColorScheme
        ) : NewsVH(view) {

            private val ibFilter = itemView.findViewById<ImageButton>(R.id.ib_filter)

            private val newsFlow: LanguagesLayout = itemView.findViewById(R.id.flow_languages)

            init {
                // The mode row is shown only on API 25 and up; on older devices it stays hidden in
                // every branch below.
                val vModes = itemView.findViewById<View>(R.id.lin_mode).apply {
                    this.isVisible = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

                    itemView.findViewById<TextView?>(R.id.text_headline)?.let {
                        it.setTextColor(colorScheme.title)
                        it.compoundDrawableTintList = ColorStateList.valueOf(colorScheme.icon)
                    }

                }
                // Filter controls appear only when more than one language is offered; with zero or
                // one language, only the mode switch is wired, and only on API 25 and up.
                if (list.size > 1) {

                    newsFlow.isVisible = true

                    // Maps language code to display name; if two entries share a code, the later
                    // one wins.
                    val named = list.associate { it.code to it.name }

                    // The boolean returned tells whether the flow starts open, and it picks the
                    // initial button icon.
                    val isOpen = newsFlow.create(
                        code, colorScheme, colorMode, vModes, named, onFilterTap, modeUpdate
                    )

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                        ibFilter.setColorFilter(
                            "#434343".toColorInt(),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    } else {
                        ibFilter.setColorFilter(
                            colorScheme.icon,
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }

                    // Open shows a close icon; closed shows a settings icon on API 25 and up, or a
                    // language icon below.
                    ibFilter.setImageResource(
                        if (isOpen) {
                            R.drawable.ic_close_34
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                R.drawable.ic_mt_setting
                            } else {
                                R.drawable.ic_language
                            }
                        }
                    )

                    // Each tap toggles the flow, shows the mode row only while the flow is open on
                    // API 25 and up, and swaps the icon by the same rule as at creation.
                    ibFilter.setOnClickListener {
                        val open = newsFlow.toggle()
                        vModes.visibility =
                            if (open && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)) View.VISIBLE else View.INVISIBLE
                        ibFilter.setImageResource(
                            if (open) {
                                R.drawable.ic_close_34
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                    R.drawable.ic_mt_setting
                                } else {
                                    R.drawable.ic_language
                                }
                            }
                        )
                    }

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    newsFlow.updateMode(colorMode, colorScheme, vModes)
                    vModes.setOnClickListener {
                        // Cycles through three modes, for example colorMode 2 gives 3, which wraps
                        // to 0. The scheme that modeUpdate returns is ignored here.
                        var newMode = colorMode + 1
                        if (newMode > 2) {
                            newMode = 0
                        }
                        modeUpdate(newMode)
                    }
                }

            }

            /**
             * The language flow is reset on every bind, after the shared news fields are filled.
             */
            override fun onBind(newsItem: News) {
                super.onBind(newsItem)
                newsFlow.reset()
            }


        }

        /**
         * Same controls as NewsVHFirst, but for a tbl row at position 1. getItemViewType picks it
         * only when the feed mode is tbl-only.
         */
        class NewsTblVHFirst(
            view: View,
            code: String,
            list: List<FeedLanguage>,
            onFilterTap: (String) -> Unit,
            modeUpdate: (Int) -> CardColorScheme
        ) : NewsTblVH(view) {

            private val ibFilter = itemView.findViewById<ImageButton>(R.id.ib_filter)

            private val newsFlow: LanguagesLayout = itemView.findViewById(R.id.flow_languages)

            init {
                val vModes = itemView.findViewById<View>(R.id.lin_mode).apply {
                    isVisible = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

                    itemView.findViewById<TextView?>(R.id.text_headline)?.let {
                        it.setTextColor(colorScheme.title)
                        it.compoundDrawableTintList = ColorStateList.valueOf(colorScheme.icon)
                    }

                }
                if (list.size > 1) {

                    newsFlow.isVisible = true

                    val named = list.associate { it.code to it.name }

                    val isOpen = newsFlow.create(
                        code, colorScheme, colorMode, vModes, named, onFilterTap, modeUpdate
                    )

                    // Here the fixed gray filter tint applies only up to API 21, and the scheme
                    // icon color is used above that.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        ibFilter.setColorFilter(
                            "#434343".toColorInt(),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    } else {
                        ibFilter.setColorFilter(
                            colorScheme.icon,
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }
                    // Within the multi-language branch, the headline color is applied again on any
                    // API level, not only on API 25 and up as above.
                    itemView.findViewById<TextView?>(R.id.text_headline)?.setTextColor(
                        colorScheme.title
                    )

                    ibFilter.setImageResource(
                        if (isOpen) {
                            R.drawable.ic_close_34
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                R.drawable.ic_mt_setting
                            } else {
                                R.drawable.ic_language
                            }
                        }
                    )

                    ibFilter.setOnClickListener {
                        val open = newsFlow.toggle()
                        vModes.visibility =
                            if (open && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)) View.VISIBLE else View.INVISIBLE
                        ibFilter.setImageResource(
                            if (open) {
                                R.drawable.ic_close_34
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                                    R.drawable.ic_mt_setting
                                } else {
                                    R.drawable.ic_language
                                }
                            }
                        )
                    }

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    newsFlow.updateMode(colorMode, colorScheme, vModes)
                    vModes.setOnClickListener {
                        var newMode = colorMode + 1
                        if (newMode > 2) {
                            newMode = 0
                        }
                        modeUpdate(newMode)
                    }
                }

            }

        }
    }

    /**
     * Current rows, replaced as a whole and never mutated in place. submitList assigns it on the
     * main thread after a diff; updateLoadingRow swaps it directly.
     */
    private var items: List<AdapterItem> = emptyList()
    private val layoutInflater = activity.layoutInflater

    /**
     * Identity of the lists last passed to submitList; a repeat call with the same objects skips
     * the rebuild. update() nulls lastNewsRef to force one.
     */
    private var lastNewsRef: List<News>? = null
    private var lastTblRef: List<NewsTbl>? = null
    /**
     * The flags from the last submitList call, kept so that update() can resubmit with the same
     * state after an ad loads.
     */
    private var lastLoading = true
    private var lastIsError = false

    /**
     * Loading state of the rows currently shown; after a rebuild it is set only once the diff is
     * applied.
     */
    private var loading = true

    /**
     * Passed to the first-row holders when they are created. setFeedMode changes it without
     * notifying, so existing holders keep the old code.
     */
    var langCode = activity.getLang()


    /**
     * Supplies the interleave ratio, the language list for first-row holders and the tbl-only
     * check for the first-row type.
     */
    private var feedMode : NewsFeedMode = NewsFeedMode.None

    /**
     * The same header object always sits at index 0.
     */
    private val header = AdapterItem.HeaderItem

    /**
     * Starts as header plus loading row, which getItemViewType maps to trends and center loading.
     * Stable ids are enabled, so each item's getStableId must be unique across rows.
     */
    init {
        val empty = mutableListOf<AdapterItem>()
        empty.add(header)
        empty.add(AdapterItem.LoadingItem)
        colorScheme = scheme
        loading = true
        items = empty.toList()
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {

        // Guards the empty case by returning 0.
        if (this.items.isEmpty()) {
            return 0L
        }

        return items[position].getStableId()
    }

    /**
     * Only stores the values; they take effect on the next submitList and on holders created
     * later.
     */
    fun setFeedMode(feedMode: NewsFeedMode, lang: String) {
        this.feedMode = feedMode
        this.langCode = lang
    }

    /**
     * Submits empty lists as not loading and in error. That builds header plus EmptyItem, and the
     * error flag bypasses the identity bail-out even when both lists are the same empty object.
     */
    fun empty() {
        submitList(emptyList(), emptyList(), false, true)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {

        // Drops the epoch bits, for example type 20 (epoch 1, base 4) becomes 4 (TYPE_NEWS).
        val base = viewType and BASE_MASK

        return when (base) {

            TYPE_TRENDS ->
                TrendsVH(activity, layoutInflater.inflate(R.layout.holder_trending, parent, false))

            TYPE_CENTER_LOADING ->
                LoaderHolder(layoutInflater.inflate(R.layout.holder_content_loading, parent, false),colorScheme.source)

            TYPE_EMPTY ->
                VH(layoutInflater.inflate(R.layout.holder_content_empty, parent, false))

            TYPE_LOAD_MORE ->
                LoaderHolder(layoutInflater.inflate(R.layout.holder_content_loading_more, parent, false),colorScheme.source)

            TYPE_NEWS ->
                NewsVH(layoutInflater.inflate(R.layout.holder_content_news_ct, parent, false))

            // Language code and list are captured here, so later feed-mode changes need new
            // holders to show up.
            TYPE_NEWS_TOP ->
                NewsVHFirst(
                    layoutInflater.inflate(R.layout.holder_content_news_first_ct, parent, false),
                    langCode, feedMode.languages, onFilterTap, modeUpdate
                )

            TYPE_NEWS_TBL ->
                NewsTblVH(layoutInflater.inflate(R.layout.holder_content_news_tb, parent, false))

            TYPE_NEWS_TBL_FIRST ->
                NewsTblVHFirst(
                    layoutInflater.inflate(R.layout.holder_content_news_first_tb, parent, false),
                    langCode, feedMode.languages, onFilterTap, modeUpdate
                )

            TYPE_NATIVE_AD ->
                NativeAdHolder(
                    layoutInflater.inflate(R.layout.layout_native_admob_feed, parent, false), activity
                )

            else -> VH(View(activity))
        }
    }

    /**
     * A bumped epoch changes every type code, so RecyclerView cannot match cached holders, and
     * clearing the pool drops the old ones. notifyDataSetChanged then rebuilds all rows with
     * holders reading the current colorScheme. It must run on the main thread.
     */
    fun recreateAllHolders(recyclerView: RecyclerView) {
        viewTypeEpoch++
        recyclerView.recycledViewPool.clear()
        notifyDataSetChanged()
    }

    /**
     * Position 0 is trends, whatever the item. A news row at position 1 gets the first-row layout;
     * a tbl row gets it only in tbl-only mode. A loading row at position 1 means nothing but the
     * header precedes it, so it shows as the centered loader; otherwise it is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        if (items.isEmpty()) return TYPE_CENTER_LOADING

        if (position == 0) return TYPE_TRENDS

        val item = items[position]

        val base = when (item) {

            is AdapterItem.HeaderItem -> TYPE_TRENDS
            is AdapterItem.NewsItem ->
                if (position == 1) TYPE_NEWS_TOP else TYPE_NEWS
            is AdapterItem.TblItem ->
                if (feedMode is NewsFeedMode.TaboolaOnly && position == 1) TYPE_NEWS_TBL_FIRST else TYPE_NEWS_TBL
            is AdapterItem.LoadingItem ->
                if (position == 1) TYPE_CENTER_LOADING else TYPE_LOAD_MORE
            is AdapterItem.EmptyItem ->
                TYPE_EMPTY
            is AdapterItem.AdItem ->
                TYPE_NATIVE_AD
        }

        // The epoch sits above the base bits, for example epoch 2 with TYPE_NATIVE_AD: (2 shl 4)
        // or 8 = 40.
        return (viewTypeEpoch shl BASE_BITS) or (base and BASE_MASK)
    }

    override fun getItemCount() = items.size

    /**
     * Each branch checks the holder class, so a row whose holder was built for another type is
     * skipped instead of crashing. Listeners are set again on every bind and capture the item now
     * at that position.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        if (items.isEmpty()) return

        when (val item = items[position]) {

            // ---------------------------------------------------------
            // 🔶 HEADER (Trending)
            // ---------------------------------------------------------
            AdapterItem.HeaderItem -> {
                if (holder is TrendsVH) {
                    holder.onBind()
                }
            }

            // ---------------------------------------------------------
            // 📰 NORMAL NEWS ITEM
            // ---------------------------------------------------------
            is AdapterItem.NewsItem -> {
                if (holder is NewsVH) {
                    holder.onBind(item.news)
                    holder.itemView.findViewById<View>(R.id.itemRoot).setOnClickListener {
                        FullNewsActivity.openLink(activity, item.news.heading, item.news.url)
                    }
                    holder.imageViewMore.setOnClickListener {
                        showMenuPopup(it, item.news)
                    }
                }
            }

            // ---------------------------------------------------------
            // 🔰 NATIVE AD (AdMob)
            // ---------------------------------------------------------
            is AdapterItem.AdItem -> {
                if (holder is NativeAdHolder) {
                    // An ad is bound only when it exists and the inflated root is a NativeAdView.
                    // The adBinded flag set here counts the ad as shown for update() and onShow().
                    if (item.ad != null && holder.itemView is NativeAdView) {
                        adBinded = true
                        NativeAdUtils.bindAdMobView(
                            launcher = activity,
                            adView = holder.itemView as NativeAdView,
                            nativeAd = item.ad
                        )
                    }
                }
            }

            // ---------------------------------------------------------
            // 📊 TABOOLA ITEM
            // ---------------------------------------------------------
            is AdapterItem.TblItem -> {
                if (holder is NewsTblVH) {
                    holder.onBind(item.data)
                    // onViewTbl fires on every bind until the item reports itself as marked.
                    if (!item.data.marked) {
                        onViewTbl(item.data)
                    }
                    // The link opens before onClick is reported.
                    holder.itemView.findViewById<View>(R.id.itemRoot).setOnClickListener {
                        FullNewsActivity.openLink(activity, item.data.data.name, item.data.data.url)
                        onClick(item.data)
                    }
                    holder.imageViewMore.setOnClickListener {
                        FullNewsActivity.shareNews(activity, item.data.data.name, item.data.data.url)
                    }
                }
            }
            is AdapterItem.EmptyItem -> {
                // The reload listener is attached only while the adapter-level error flag is set,
                // and that flag is updated with the rows when a diff is applied.
                if (isError) {
                    val btnReload = holder.itemView.findViewById<View?>(R.id.btn_reload)
                    btnReload?.setOnClickListener {
                        onReload()
                    }
                }
            }

            AdapterItem.LoadingItem -> Unit
        }
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)

        if (holder is TrendsVH) {
        }
    }

    /**
     * The wrapper picks a dark or light popup style from the shared scheme, so the menu matches
     * the feed's current mode.
     */
    fun showMenuPopup(mView: View?, news: News) {

        val context = ContextThemeWrapper(
            activity,
            if (colorScheme.isDark) R.style.PopupMenuDark else R.style.PopupMenuLight
        )

        val popup = PopupMenu(context, mView)
        popup.menuInflater.inflate(R.menu.menu_options, popup.menu)

        try {
            // API 29 has a public call to force icons. Below it, reflection finds the private
            // mPopup helper and calls its setForceShowIcon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                popup.setForceShowIcon(true)
            } else {
                val fields = popup.javaClass.declaredFields
                for (field in fields) {
                    if ("mPopup" == field.name) {
                        field.isAccessible = true
                        val menuPopupHelper = field[popup]
                        val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                        val setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", Boolean::class.javaPrimitiveType
                        )
                        setForceIcons.invoke(menuPopupHelper, true)
                        break
                    }
                }
            }

            // Each menu icon is wrapped and tinted with the scheme's icon color. It sits in the
            // same try as the reflection, so any exception skips the tint as well, and the popup
            // still shows.
            val tintColor = colorScheme.icon

            for (i in 0 until popup.menu.size()) {
                val item = popup.menu.getItem(i)
                item.icon?.let { icon ->
                    val wrapped = DrawableCompat.wrap(icon)
                    DrawableCompat.setTint(wrapped, tintColor)
                    item.icon = wrapped
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Share and report consume the click; any other id returns false.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_share_news -> {
                    FullNewsActivity.shareNews(activity, news.heading, news.url)
                    true
                }
                R.id.menu_report -> {
                    onReport(news)
                    true
                }
                else -> false
            }
        }

        popup.show()
    }

    /**
     * All three are uptime timestamps, which stop during deep sleep: when the current ad loaded,
     * when update() last reused or destroyed an ad (onHide resets it to 0), and when a request was
     * last sent.
     */
    private var loadedTime = 0L
    private var lastAdLoadTime = 0L
    private var lastAdRequestTime = 0L

    /**
     * 300000 ms: an unshown ad younger than this is reused instead of replaced.
     */
    private val AD_TTL = 5 * 60 * 1000L   // 5 minutes
    /**
     * 60000 ms: the minimum gap after a reuse, a destroy or a request before update() sends
     * another request.
     */
    private val AD_RETRY_TIME = 1 * 60 * 1000L

    // Debug log hook; intentionally does nothing
    fun println(message: String) {
    }

    /**
     * The checks run in order: no rows, header refresh, loadAd flag, API level, the two one-minute
     * gates, then the bound-ad limit. Only after all of them is the current ad reused, destroyed
     * or replaced.
     */
    fun update(loadAd: Boolean) {
        if (itemCount == 0) {
            println("update → exit: itemCount=0")
            return
        }

        val now = SystemClock.uptimeMillis()

        println(
            "update → start | " +
                "loadAd=$loadAd items=$itemCount " +
                "adBinded=$adBinded hasAd=${adItem?.ad != null}"
        )

        // With fewer than 10 rows the header row is redrawn on each call.
        if (itemCount < 10) {
            notifyItemChanged(0)
            println("update → UI refreshed (notifyItemChanged(0))")
        }

        if (!loadAd) {
            println("update → exit: loadAd=false")
            return
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            println("update → exit: SDK < 23")
            return
        }

        val lastLoadDiff = now - lastAdLoadTime
        val lastRequestDiff = now - lastAdRequestTime

        // For example, a request at 100000 ms and a call at 130000 ms gives 30000 < 60000, so the
        // call returns. Both gates must be at least a minute old.
        if (lastLoadDiff < AD_RETRY_TIME) {
            println("update → skip ad: lastAdLoad ${lastLoadDiff}ms ago")
            return
        }

        if (lastRequestDiff < AD_RETRY_TIME) {
            println("update → skip ad: lastAdRequest ${lastRequestDiff}ms ago")
            return
        }

        // With more than 21 rows a shown ad is kept; with 21 or fewer, a shown ad is replaced once
        // both gates pass.
        if (itemCount > 21 && adBinded) {
            println("update → skip ad: already bounded & itemCount=${itemCount}")
            return
        }



        // ─────────────────────────────────────────
        // 🔥 1. REUSE OR DESTROY THE CURRENT UNBOUND AD
        // ─────────────────────────────────────────

        adItem?.ad?.let { ad ->

            val currentAdAge = now - loadedTime

            // A young unshown ad is kept, and lastAdLoadTime is stamped, which blocks further
            // checks for another minute.
            if (!adBinded && currentAdAge < AD_TTL) {
                lastAdLoadTime = now
                println("update → reuse ad | age=${currentAdAge}ms remaining=${(AD_TTL - currentAdAge) / 1000}s")
                return
            }

            // An unshown ad older than the TTL that is not in the list is destroyed and this call
            // returns; a new request only happens on a later call at least a minute on. A listed
            // one is replaced like a shown one once a new ad loads.
            if (!adBinded && items.none { it === adItem }) {
                lastAdLoadTime = now
                println("update → destroy stale ad | age=${currentAdAge}ms")
                ad.destroy()
                adItem = null
                return
            }
        }

        println("update → request new ad")

        // Reached when no ad exists or the current one was shown. The old ad stays in place until
        // a new one loads, and is then destroyed so its native resources are released.
        val oldAd = adItem?.ad
        // Stamped before the request, so a failed load also waits a full minute before the next
        // try.
        lastAdRequestTime = now
        // ─────────────────────────────────────────
        // 🚀 2. LOAD NEW AD
        // ─────────────────────────────────────────

        NativeAdUtils.loadAdMobNative(activity, adUnitId) {

            // A null result means the load failed; adItem and the rows stay as they were.
            if (it == null) {
                println("update → ad request FAILED")
                return@loadAdMobNative
            }

            loadedTime = SystemClock.uptimeMillis()

            // The new ad replaces the holder item and counts as not shown until onBindViewHolder
            // binds it.
            adItem = AdapterItem.AdItem(it)
            adBinded = false

            println("update → ad loaded successfully")

            // Rebuilds from the lists last passed to submitList so the ad is inserted without
            // changing the feed. Clearing lastNewsRef skips the identity check in submitList and
            // forces a rebuild.
            synchronized(items) {
                val newsList = lastNewsRef ?: emptyList()
                val tblList = lastTblRef ?: emptyList()
                lastNewsRef = null

                println(
                    "update → submitList with ad | " +
                        "news=${newsList.size} tbl=${tblList.size}"
                )

                // The last submitted loading flag is passed, so while loading the ad is held in
                // adItem and added on the next submit with loading false.
                submitList(newsList, tblList, lastLoading, lastIsError)
            }
            oldAd?.destroy()
        }
    }

    /**
     * Only an ad at least TTL old is considered. If none was ever loaded, adItem is null and
     * nothing happens.
     */
    fun onShow() {

        val currentAdAge = SystemClock.uptimeMillis() - loadedTime

        if (currentAdAge >= AD_TTL) {

            adItem?.ad?.let {

                // A shown or listed ad is never destroyed here; only an expired ad that is neither
                // bound nor in the list is released.
                if (!adBinded && items.none { it === adItem }) {

                    adItem?.ad?.destroy()
                    adItem = null
                    println(" onShow Destroyed => $itemCount ${loading} ")
                }

            }

        }

    }

    /**
     * Resetting the load gate lets the next update() pass that check (the request gate still
     * applies). Clearing adBinded makes a young ad count as unshown again, so it is reused rather
     * than replaced.
     */
    fun onHide() {
        lastAdLoadTime = 0
        adBinded = false
    }

    /**
     * Releases the current ad and forgets it; update() will request a fresh one later.
     */
    fun onDestroy() {
        adItem?.ad?.destroy()
        adBinded = false

        adItem = null

    }

    /**
     * Hiding removes the last loading row with a single-item removal, for example [header, n1, n2,
     * loading] removes index 3. Showing appends one at the end only if none exists, so repeat
     * calls do nothing.
     */
    private fun updateLoadingRow(newLoading: Boolean) {

        // --------------------------------------------------
        // 🟢 HIDING LOADING
        // --------------------------------------------------
        if (!newLoading) {

            val current = items.toMutableList()

            val idx = current.indexOfLast { it is AdapterItem.LoadingItem }

            if (idx >= 0) {
                current.removeAt(idx)
                items = current
                notifyItemRemoved(idx)
            }

            return
        }

        // --------------------------------------------------
        // 🟡 SHOWING LOADING (idempotent)
        // --------------------------------------------------
        if (items.any { it is AdapterItem.LoadingItem }) return

        val current = items.toMutableList()
        current.add(AdapterItem.LoadingItem)

        val idx = current.lastIndex
        items = current
        notifyItemInserted(idx)
    }

    /**
     * Set when the ad row is bound; cleared when a new ad loads, on onHide and on onDestroy.
     */
    private var adBinded = false

    fun submitList(
        newsList: List<News>,
        tblList: List<NewsTbl>,
        loading: Boolean,
        isError: Boolean
    ) {
        // Stored before the bail-out, so update() always resubmits with the caller's latest flags.
        lastLoading = loading
        lastIsError = isError
        // ------------------------------------------------------------------
        // Bail-out: same object references and no error → just handle loading row
        // (not while a diff is pending: it was computed against the rows as they are now)
        // ------------------------------------------------------------------
        if (newsList === lastNewsRef && tblList === lastTblRef && !isError && diffJob?.isActive != true) {
            if (this.loading != loading) {
                updateLoadingRow(loading)
                this.loading = loading
            }
            this.isError = isError
            return
        }

        lastNewsRef = newsList
        lastTblRef = tblList

        val newItems = mutableListOf<AdapterItem>()
        newItems.add(header)

        // ---- build list
        when {
            // With both lists, tbl rows are spread evenly. Example: 30 news, 10 tbl, ratio 1 gives
            // tblCount = min(3, 10) = 3 and newsCount = 10, so tbl rows follow news 10, 20 and 30.
            // With fewer than 10 news, tblCount is 0 and no tbl rows appear.
            newsList.isNotEmpty() && tblList.isNotEmpty() -> {

                val ratio = feedMode.ratio

                val originalCount = newsList.count()

                var newsCount = originalCount

                // (newsCount / 10) is integer division, so 19 news count as 1.
                val tblCount = min((newsCount / 10) * ratio, tblList.count())

                if (tblCount > 0) {
                    // The step is clamped to at least 1. If tblCount exceeds the news count, each
                    // news row is followed by one tbl row.
                    newsCount = max(1, originalCount / tblCount)
                }

                var start = 0

                newsList.forEachIndexed { index, item ->
                    newItems.add(AdapterItem.NewsItem(item))

                    // insert Taboola after every N news
                    if ((index + 1) % newsCount == 0 && start < tblCount) {
                        newItems.add(AdapterItem.TblItem(tblList[start++]))
                    }
                }

                // remaining tbl (if any)
                while (start < tblCount) {
                    // Example: 10 news, ratio 20 and 30 tbl give tblCount = 20 and step 1, so 10
                    // tbl rows are interleaved and the other 10 are appended here.
                    newItems.add(AdapterItem.TblItem(tblList[start++]))
                }
            }

            newsList.isNotEmpty() -> {
                newItems.addAll(newsList.map { AdapterItem.NewsItem(it) })
            }

            tblList.isNotEmpty() -> {
                newItems.addAll(tblList.map { AdapterItem.TblItem(it) })
            }

            // The error row appears only when both lists are empty and loading is over. Empty
            // lists with no error and no loading leave just the header.
            !loading && isError -> {
                Log.e("isError"," newItems=>"+newItems.size)
                newItems.add(AdapterItem.EmptyItem)
            }
        }

        // The loading row always goes last, after any error or content rows.
        if (loading) {
            newItems.add(AdapterItem.LoadingItem)
        }

        // The ad goes at index 2 only when not loading and at least two rows exist, for example
        // [header, n1, n2] becomes [header, n1, ad, n2]. While loading, it waits in adItem for a
        // later submit.
        if (!loading) {
            adItem?.let {
                if (newItems.size >= 2) {
                    println("Ads added")
                    newItems.add(2, it)
                }
            }
        } else {
            println("Loading.... ad loaded=${adItem!=null}")
        }

        // ---- cancel previous diff
        diffJob?.cancel()

        // The diff is computed against this snapshot, which is the list RecyclerView last saw.
        val oldItems = items
        diffJob = CoroutineScope(Dispatchers.Default).launch {
            val diffResult =
                DiffUtil.calculateDiff(NewsDiffCallback(oldItems, newItems))

            withContext(Dispatchers.Main) {
                // items is swapped before the updates are dispatched, so the counts RecyclerView
                // reads match the notifications. The flags change in the same main-thread block.
                items = newItems.toList()
                diffResult.dispatchUpdatesTo(this@RVNewsAdapter)
                this@RVNewsAdapter.loading = loading
                this@RVNewsAdapter.isError = isError
            }
        }
    }

    /**
     * Launched in the lifecycle scope, so the rebuild runs on the main thread and only while the
     * owner is alive.
     */
    fun resetUI(lifecycleScope: LifecycleCoroutineScope, recyclerView: RecyclerView) {
        lifecycleScope.launch {
            recreateAllHolders(recyclerView)
        }
    }

    /**
     * Returns the first news row index in the visible range, or null while loading or when none is
     * visible. Out-of-range indexes, such as -1 from an empty layout, are skipped.
     */
    fun getVisibleNewsPosition(firstVisible: Int, lastVisible: Int): Int? {
        if (loading) return null

        for (i in firstVisible..lastVisible) {
            if (i >= 0 && items.size > i && items[i] is AdapterItem.NewsItem) {
                return i
            }
        }
        return null
    }

    /**
     * Collects the unmarked tbl rows in the visible range, in order. Returns an empty list while
     * loading or when firstVisible is negative.
     */
    fun getVisibleBetween(firstVisible: Int, lastVisible: Int): List<NewsTbl> {
        val out = mutableListOf<NewsTbl>()

        if (loading || firstVisible < 0) return out

        for (i in firstVisible..lastVisible) {
            if (items.size > i) {
                val item = items[i]
                if (item is AdapterItem.TblItem && !item.data.marked) {
                    out.add(item.data)
                }
            }
        }
        return out
    }

    /**
     * The current background diff; its isActive state blocks the bail-out in submitList.
     */
    private var diffJob: Job? = null


    /**
     * Error state of the rows currently shown; read by the empty-row bind to decide whether to
     * wire reload.
     */
    private var isError: Boolean = false



    /**
     * The single ad, kept outside items so it survives rebuilds; submitList inserts it, and
     * update, onShow and onDestroy replace or release it.
     */
    private var adItem: AdapterItem.AdItem? = null

    /**
     * Added above the base type bits; each recreateAllHolders call increments it.
     */
    private var viewTypeEpoch: Int = 0

    // -----------------------------
// VIEW TYPE ENCODING
// -----------------------------

    private val BASE_BITS = 4                     // 0–15 base types
    /**
     * Four bits leave room for 16 base types; the mask is 15 (0b1111).
     */
    private val BASE_MASK = (1 shl BASE_BITS) - 1 // 0b1111

}
