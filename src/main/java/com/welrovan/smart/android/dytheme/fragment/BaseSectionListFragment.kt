/*
 * An abstract fragment shows a sectioned, paged grid for one TagType under a header that collapses
 * and shrinks as the list scrolls, with an optional strip of trending items above it. The subclass
 * provides viewModel, recyclerAdapter, topAdapter, tagType and nameRes. onViewReady connects them:
 * view-model LiveData feeds the adapters, and one scroll listener drives the header animation in
 * onScroll, paging through loadMore and the scroll-up button. A fresh view starts loading at once;
 * a restored one waits for reload or onRecreated. A main-thread handler ends a stalled loading
 * state after ten seconds.
 */
package com.welrovan.smart.android.dytheme.fragment

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.core.view.isGone
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.welrovan.smart.android.common.dip2px
import com.welrovan.smart.android.common.isTablet
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.core.view.CircleImageView
import com.welrovan.smart.android.core.view.FloatingActionButton
import com.welrovan.smart.android.dytheme.DySearchThemeActivity
import com.welrovan.smart.android.dytheme.DynamicThemesActivity
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.adapterx.DySectionedAdapter
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.utils.colorToAlpha
import com.welrovan.smart.android.dytheme.utils.isNetworkAvailable
import com.welrovan.smart.android.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl
import com.welrovan.smart.android.dytheme.utils.WrappedGridLayoutManager
import com.welrovan.smart.android.dytheme.vm.DyViewModelX
import java.util.ArrayList
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.welrovan.smart.android.core.R as CoreR

/**
 * Subclasses must assign viewModel before the view is created and must make initAdapter assign
 * recyclerAdapter and topAdapter. onViewReady reads all three, and reading an unassigned lateinit
 * throws UninitializedPropertyAccessException.
 */
abstract class BaseSectionListFragment<T> : Fragment(), IFragmentCallback {

    /**
     * Header elevation at full collapse; onViewReady replaces this default with 4dp in pixels.
     */
    private var maxElevation: Float = 12f

    /**
     * Scroll distance in pixels over which the header goes from expanded to collapsed; onViewReady
     * sets it to 40% of the screen height.
     */
    private var maxHeightToScroll = 360f
    /**
     * Header lift at full collapse; onViewReady sets it to 240dp, and the trending observer raises
     * it to 280dp once a trending strip is shown.
     */
    internal var maxTranslate = 20f
    /**
     * Pixels per dp for the current display, used to turn every dp constant here into pixels.
     */
    internal var oneDp = 1f
    /**
     * Caption background that onScroll fades in; dark theme replaces the white default in
     * onViewReady.
     */
    private var colorBg = Color.WHITE
    /**
     * The featured strip when trending items exist, otherwise null; onScroll skips the strip and
     * search-icon animation while it is null.
     */
    internal var storyView: View? = null


    protected lateinit var viewModel: DyViewModelX<T>
    protected lateinit var recyclerAdapter: DySectionedAdapter<T>
    protected abstract val tagType: TagType

    protected abstract val nameRes : Int

    /**
     * Resolved on each read, so it needs the fragment attached to a context.
     */
    private val titleName : String get() =  resources.getString(nameRes)

    override fun getScreenName(): String = titleName

    /**
     * Skips the update until onViewReady has created the adapter; before that there is nothing to
     * refresh.
     */
    override fun onVisible() {
        if(isAdapterInitialized()){
            lifecycleScope.launch(Dispatchers.Main) {
                recyclerAdapter.update()
            }
        }
    }

    /**
     * Inflates only; all wiring happens in onViewReady once the view exists.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dy_section, container, false)
    }

    fun isAdapterInitialized() = this::recyclerAdapter.isInitialized

    private fun isVMInitialized() = this::viewModel.isInitialized

    /**
     * Returns quietly when detached; otherwise shows loading and asks the view model to reload.
     * The callback gets whether anything loaded and uses it to pick the empty-state text.
     */
    override fun reload() {
        val activity = activity ?: return
        recyclerAdapter.updateLoading(true)
        viewModel.reload(activity.applicationContext, tagType) {
            println("Reload $tagType=> $it")
            if (activity is DynamicThemesActivity && tagType == TagType.Theme) {
                activity.onLoaded()
            }

            // Offline with nothing loaded gives the no-internet text; any other case gives the
            // retry text with the tag name, for example "Theme".
            recyclerAdapter.setEmptyPlaceHolderText(
                if (!activity.isNetworkAvailable() && !it) {
                    activity.getString(CoreR.string.no_internet_reload)
                } else
                    activity.getString(CoreR.string.empty_placeholder_retry, tagType.name)
            )
            recyclerAdapter.updateLoading(false)
        }
    }


    /**
     * A null savedInstanceState means a first creation, so init is true and loading starts; after
     * a restore, loading waits for reload or onRecreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { ac ->
            onViewReady(view, ac, savedInstanceState == null)
        }
    }

    /**
     * Returns true only if the activity is attached and both the view model and adapter exist, so
     * init could start; a missing piece or any exception gives false and leaves the screen as it
     * was.
     */
    override fun onRecreated(): Boolean {
        val activity = activity ?: run {
            println("reloadHeader called but no activity attached vm=>${isVMInitialized()}")
            return false
        }
        return try {
            if (isVMInitialized() && isAdapterInitialized()) {
                recyclerAdapter.updateLoading(true)
                viewModel.init(activity.applicationContext, tagType) {
                    println("reloadHeader $tagType=> $it")
                    if (activity is DynamicThemesActivity && tagType == TagType.Theme) {
                        activity.onLoaded()
                    }
                    recyclerAdapter.setEmptyPlaceHolderText(
                        if (!activity.isNetworkAvailable() && !it) {
                            activity.getString(CoreR.string.no_internet_reload)
                        } else
                            activity.getString(CoreR.string.empty_placeholder_retry, tagType.name)
                    )
                    recyclerAdapter.updateLoading(false)
                    // Posted so it runs after the current layout pass, when the button has been
                    // measured.
                    fabScrollUp.post {
                        fabScrollUp.isGone = false
                        fabScrollUp.hide(false, true)
                    }

                }
                true
            } else {
                println("VM =>${isVMInitialized()} adapter=> ${isAdapterInitialized()}")
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Must run before any scroll or observer callback, because it sets the pixel sizes and view
     * references that those callbacks read.
     */
    private fun onViewReady(view: View, ac: Activity, init: Boolean) {
        val context = ac
        val displayMetrics = context.resources.displayMetrics
        this.oneDp = 1f * displayMetrics.density
        maxElevation = 4f * oneDp
        // For example, a 2000px-tall screen gives 800px of scroll to collapse the header fully.
        maxHeightToScroll = 0.4f * displayMetrics.heightPixels
        screenWidth = displayMetrics.widthPixels
        maxTranslate = 240 * oneDp
        maxPadding = (290 * oneDp).toInt()
        rightEdge = (100 * oneDp).toInt()

        // Only the dark theme changes the caption fade color; light keeps the white default.
        if (ThemeUtils.isDark) {
            colorBg = Color.parseColor("#1B1D1F")
        }

        mRecyclerView = view.findViewById(R.id.recyclerView)
        fabScrollUp = view.findViewById(R.id.fab_scrollUp)
        fabScrollUp.visibility = View.INVISIBLE

        val headerTop = view.findViewById<View>(R.id.header_top)
        val imSearchTop = view.findViewById<View>(R.id.im_search_top)
        val header = view.findViewById<View>(R.id.header)
        topCaption = view.findViewById(R.id.header_caption)
        val title: TextView = view.findViewById(R.id.header_title)

        headerTop.isGone = true
        title.text = titleName
        view.findViewById<TextView>(R.id.tv_search).apply {
            text =
                context.resources.getString(CoreR.string.search_hint) + " " + titleName
        }

        // A foldable host decides the column count; any other host gives -1, which selects the
        // default below.
        var numColumn = if (ac is LocalizationFragmentActivity && ac.isFoldable) {
            ac.numColumns
        } else
            -1

        // The default is 3 columns on tablets and 2 elsewhere.
        if (numColumn == -1)
            numColumn = if (isTablet()) 3 else 2

        val layoutManager = WrappedGridLayoutManager(context, numColumn)
        mRecyclerView.layoutManager = layoutManager
        initAdapter(numColumn)
        mRecyclerView.adapter = recyclerAdapter
        // Top padding leaves room for the expanded header that sits over the list; the trending
        // observer later changes it.
        val maxExtraPadding = (290 * oneDp).toInt()
        mRecyclerView.setPadding(0, maxExtraPadding, 0, 0)

        recyclerAdapter.setEmptyPlaceHolderText(
            context.resources.getString(
                R.string.empty_placeholder_retry,
                tagType.name
            )
        )

        // The button shows only when loading has finished and the list is scrolled past eight
        // header paddings.
        viewModel.loadingState.observe(viewLifecycleOwner) {
            if (mCurrentY > maxPadding * 8 && !it)
                fabScrollUp.show()
            else
                fabScrollUp.hide()
            recyclerAdapter.setLoading(it)
        }
        // Categories are shuffled on each emission, so their order changes with every update.
        viewModel.categories.observe(viewLifecycleOwner) {
            updateCategories(view, it.shuffled())
        }

        // Makes the host loaded/empty notification below fire at most once for this view.
        var handled = false
        // An error cancels the pending loading timeout; an empty string clears the error text.
        viewModel.errorState.observe(viewLifecycleOwner) {
            if (it) {
                handler.removeCallbacks(callback)
            }
            recyclerAdapter.setErrorPlaceHolderText(
                if (it) context.getString(CoreR.string.no_reload_error) else ""
            )
        }

        // For Theme tabs, the first emission with any non-empty section tells the host whether to
        // show an empty state. It does so only if both the theme repository and the wallpaper
        // repository report no data.
        viewModel.sections.observe(viewLifecycleOwner) { list ->
            recyclerAdapter.setSections(list)
            if (!handled && tagType == TagType.Theme) {
                if (list.find { sec -> sec.items.isNotEmpty() } != null) {
                    if (context is DynamicThemesActivity) {
                        val repo = DyThemeRepository.getInstance()
                        if (repo is DyThemeRepository) {
                            handled = true
                            if (repo.isNoData()
                                && DyWallpaperRepository.getInstance().hasEmptyItems()
                            ) {
                                context.onLoadEmpty()
                            } else
                                context.onLoaded()
                        }
                    }
                }
            }
            // While the adapter is still loading, the ten-second timeout restarts; otherwise it is
            // cancelled.
            if (recyclerAdapter.isStillLoading()) {
                handler.removeCallbacks(callback)
                handler.postDelayed(callback, 10000L)
            } else
                handler.removeCallbacks(callback)

        }

        // Recent items are appended, and the timeout is cancelled once items arrive or loading has
        // already ended.
        viewModel.recentItems.observe(viewLifecycleOwner) {
            recyclerAdapter.appendItems(it)
            if (!recyclerAdapter.isStillLoading() || it.isNotEmpty())
                handler.removeCallbacks(callback)
        }

        // The featured strip gets topAdapter here, so topAdapter must already exist.
        val featuredView: RecyclerView =
            view.findViewById(R.id.recyclerViewFeatured)
        featuredView.adapter = topAdapter

        // The completion callback moves into lifecycleScope, which runs it on the main thread and
        // drops it if the lifecycle is destroyed.
        if (init) {
            recyclerAdapter.updateLoading(true)
            viewModel.init(context.applicationContext, tagType) { loaded ->
                lifecycleScope.launch {
                    println("Init $tagType=> $loaded")
                    if (ac is DynamicThemesActivity && tagType == TagType.Theme) {
                        ac.onLoaded()
                    }
                    recyclerAdapter.setEmptyPlaceHolderText(
                        if (!ac.isNetworkAvailable() && !loaded) {
                            ac.getString(CoreR.string.no_internet_reload)
                        } else
                            ac.getString(CoreR.string.empty_placeholder_retry, tagType.name)
                    )
                    recyclerAdapter.updateLoading(false)
                }
            }
        } else {
            // A restored view hides the trending header until loading is started again.
            headerTop.isGone = true
            storyView = null
            println("Waiting until called reload")
        }

        val columnSize = numColumn
        // With 2 columns, each item takes 1 span, so two sit side by side, while headers and other
        // rows take both.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // An item takes a single column, everything else spans the full row
                if (recyclerAdapter.getItemViewType(position) == DySectionedAdapter.TYPE_ITEM) {
                    return 1
                }
                return columnSize
            }
        }

        // From far down (first visible item past 30), smooth-scrolling to 0 would be slow. It
        // smooth-scrolls to 20, and after 500ms stops and jumps to the top.
        fabScrollUp.setOnClickListener {
            val pos: Int = layoutManager.findFirstVisibleItemPosition()
            if (pos > 30) {
                mRecyclerView.smoothScrollToPosition(20)
                mRecyclerView.postDelayed({
                    mRecyclerView.stopScroll()
                    mRecyclerView.scrollToPosition(0)
                }, 500)
            } else
                mRecyclerView.smoothScrollToPosition(0)

        }
        //manually add padding
        //set padding
        viewModel.trendingList.observe(viewLifecycleOwner) {
            // Header padding and lift depend on whether trending items exist: none gives 290dp and
            // no strip; some give 370dp padding, 280dp lift and a visible strip, then a posted
            // scroll back to the top.
            if (it.isEmpty()) {
                maxPadding = (oneDp * 290).toInt()
                mRecyclerView.setPadding(0, maxPadding, 0, 0)
                storyView =  null
                headerTop.isGone = true
            } else {
                title.text = DyViewModelX.topCaption
                headerTop.isGone = false
                storyView = featuredView
                maxTranslate = 280f * oneDp
                maxPadding = (370f * oneDp).toInt()
                mRecyclerView.setPadding(0, maxPadding, 0, 0)
                topAdapter.updateItems(it)
                mRecyclerView.post {
                    fabScrollUp.hide(false)
                    mRecyclerView.scrollToPosition(0)
                }
            }
        }
        // mCurrentY is a running sum of dy, not a position the RecyclerView reports.
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Update the scroll position of RecyclerView
                mCurrentY += dy
                // Resets the sum at the top so rounding drift or layout changes can't leave a
                // non-zero offset there.
                if (!recyclerView.canScrollVertically(-1))
                    mCurrentY = 0

                if (viewModel.canLoadMore()) {
                    // Example: 40 items on 2 columns trigger loadMore when the last visible
                    // position reaches 37. Lists of 10 items or fewer never page.
                    val lastPosition: Int = layoutManager.findLastVisibleItemPosition()
                    // Load more if we scroll to the bottom
                    if ((lastPosition >= recyclerAdapter.itemCount - layoutManager.spanCount - 1) && recyclerAdapter.itemCount > 10) {
                        viewModel.loadMore(context.applicationContext)
                    }
                }
                // Passes the accumulated offset; onScroll clamps it and turns it into a collapse
                // fraction.
                onScroll(header, title, storyView, imSearchTop, mCurrentY)

                //show button
                if (mCurrentY > maxPadding * 8)
                    // Two thresholds keep the button from flickering. At 3 pixels per dp, 290dp is
                    // 870px, so it shows past 6960px, hides below 3480px and keeps its state in
                    // between.
                    fabScrollUp.show()
                else if (mCurrentY < maxPadding * 4)
                    fabScrollUp.hide()
            }
        })

        // The compact search icon opens search without a shared-element transition.
        imSearchTop.setOnClickListener {
            val ac = requireActivity()
            DySearchThemeActivity.openSearch(ac, tagType)
        }
        view.findViewById<View>(R.id.adapter_search)?.setOnClickListener {
            val ac = requireActivity()
            val searchIntent =
                DySearchThemeActivity.searchIntent(ac, tagType)

            // Create pairs of shared elements
            val searchIcon = Pair.create(
                header.findViewById<View>(R.id.im_search),
                "search_icon"
            )
            // The transition names here must match those on the search screen's views, or the
            // shared-element animation has nothing to pair.
            val text = header.findViewById<View>(R.id.tv_search)
            val searchText: Pair<View, String> = Pair.create(text, "text")
            val searchBar = Pair.create(
                it,
                "search_bar"
            )

            // Create the transition animation
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                context,
                searchBar, searchIcon, searchText
            )
            // Starts the search screen with a scene transition built from the three view pairs.
            context.startActivity(searchIntent, options.toBundle())

        }
    }

    /**
     * Subclasses supply only bindItem; the list, view holders and Glide options live here.
     */
    abstract inner class TopAdapter : RecyclerView.Adapter<TopItemHolder>() {
        /**
         * Filled only through updateItems, which replaces the whole list.
         */
        private val topItems: MutableList<TrendingItem> = ArrayList()
        protected val options: RequestOptions

        /**
         * Calls requireActivity, so the adapter must be built while the fragment is attached, or
         * it throws IllegalStateException.
         */
        init {
            options = RequestOptions()
                .transform(
                    CenterCrop(),
                    RoundedCorners(requireActivity().dip2px(8f))
                )
        }


        /**
         * Replaces the contents and redraws every row; no diffing.
         */
        fun updateItems(items: List<TrendingItem>) {
            topItems.clear()
            topItems.addAll(items)
            this.notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopItemHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.adapter_item_top, parent, false)
            return TopItemHolder(view)
        }

        /**
         * Gets its item by position in topItems, which is only valid while the list matches the
         * count from getItemCount.
         */
        override fun onBindViewHolder(holder: TopItemHolder, position: Int) {
            bindItem(holder, topItems[position])
        }

        override fun getItemCount(): Int {
            return topItems.size
        }

        abstract fun bindItem(holder: TopItemHolder, item: TrendingItem)

    }

    /**
     * Both are set in onViewReady; onScroll uses them to size the strip and slide the search icon.
     */
    private var screenWidth = 0
    private var rightEdge = 0
    /**
     * Gets the column count chosen in onViewReady and must assign recyclerAdapter, which is used
     * right after it returns.
     */
    protected abstract fun initAdapter(columnCount: Int)

    /**
     * Cancels the pending timeout so it can't run after the fragment is gone.
     */
    override fun onDestroy() {
        handler.removeCallbacks(callback)
        super.onDestroy()
    }

    /**
     * Bound to the main looper, so the timeout runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Runs ten seconds after the last restart during loading and forces the adapter out of its
     * loading state.
     */
    val callback = Runnable {
        val activity = activity
        // A finishing or destroyed host is ignored, and exceptions from the adapter are swallowed.
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            try {
                if (isAdapterInitialized()) {
                    recyclerAdapter.setLoadingCallbackDone()
                }
            } catch (e: Exception) {
                // ignore it
            }
        }
    }

    /**
     * Nested inside the companion object, so these holders do not capture the fragment.
     */
    companion object {

        class CategoryHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.category_item)

        }

        class TopItemHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            val image: CircleImageView = view.findViewById(R.id.top_icon)
            val title: TextView = view.findViewById(R.id.top_title)

        }

    }

    /**
     * The last fraction applied to the header; onScroll compares against it to skip redundant
     * updates.
     */
    private var mLastFraction = 0.0f
    internal lateinit var mRecyclerView: RecyclerView
    /**
     * Running vertical scroll sum kept by the scroll listener; the loading observer also reads it.
     */
    internal var mCurrentY = 0
    protected lateinit var topAdapter: TopAdapter
    /**
     * Caption view whose background onScroll fades in.
     */
    private var topCaption : View? = null
    /**
     * The layout's scroll-to-top button; onViewReady starts it invisible.
     */
    internal lateinit var fabScrollUp: FloatingActionButton

    /**
     * Maps scroll offset to a fraction from 0 to 1 and drives every header effect from it.
     */
    fun onScroll(
        header: View,
        textView: TextView,
        topStoryView: View?,
        headerSearch: View,
        scrollY: Int
    ) {
        // Negative offsets count as 0, and anything past maxHeightToScroll counts as fully
        // collapsed.
        val clampedScroll = maxOf(scrollY, 0).toFloat().coerceAtMost(maxHeightToScroll)
        // Example: 400px of scroll with maxHeightToScroll at 800px gives 0.5.
        val fraction = clampedScroll / maxHeightToScroll
        // The header is only re-laid out when the fraction moves by more than 0.001, so small
        // scroll deltas past the clamp cost nothing.
        if (abs(mLastFraction - fraction) > 0.001f) {
            mLastFraction = fraction
            val headerElevation = fraction * maxElevation
            val storyTranslate = maxTranslate * fraction

            // The strip, caption and search icon react only while a trending strip is shown.
            if (topStoryView != null) {
                topCaption?.apply {
                    setBackgroundColor(colorBg.colorToAlpha(fraction))
                }
                // At fraction 0.5 the strip scales to 0.825 with its left edge fixed, and its
                // height factor is 0.89.
                val transitionFactor = 1 - 0.35f * fraction
                val heightFactor = 1 - 0.22f * fraction
                topStoryView.pivotX = 0f
                topStoryView.scaleX = transitionFactor
                topStoryView.scaleY = transitionFactor
                // Full width when uncollapsed; otherwise (screenWidth − 68dp) × (1 + scale)
                // pixels.
                topStoryView.layoutParams.width =
                    if (transitionFactor == 1f) ViewGroup.LayoutParams.MATCH_PARENT else ((screenWidth - 68 * oneDp) * (1 + transitionFactor)).toInt()
                // 100dp times the height factor, for example 89dp at fraction 0.5.
                topStoryView.layoutParams.height =
                    topStoryView.context.dip2px(100f * heightFactor)
                // Slides the search icon in from rightEdge pixels at fraction 0 to its own spot at
                // fraction 1.
                headerSearch.translationX = rightEdge * (1f - fraction)
            }

            // set header title size
            val titleSize = 12 + 6 * (1 - fraction)
            // Title goes from 18sp to 12sp, for example 15sp at fraction 0.5.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize)

            // set Header Elevation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Shadow rises with the fraction, and translationZ is twice the elevation.
                header.elevation = headerElevation
                header.translationZ = headerElevation * 2
            }
            // Lifts the header by up to maxTranslate at full collapse.
            header.translationY = -storyTranslate
        }
    }

    /**
     * Calls requireActivity, so it throws when the fragment is detached.
     */
    fun isTablet(): Boolean {
        return requireActivity().isTablet()
    }


    /**
     * Top padding in pixels for the expanded header; the FAB thresholds are multiples of it.
     */
    private var maxPadding = 0

    protected fun resetCategories() {

    }

    /**
     * The shuffled list goes to updateCategoriesLoad in lifecycleScope, with the view and this
     * fragment.
     */
    private fun updateCategories(
        view : View,
        categories: List<DyCategoryEntity>
    ) {
        lifecycleScope.launch {
            updateCategoriesLoad(categories, view, this@BaseSectionListFragment)
        }
    }

    /**
     * As a member, this private function takes priority over the standard println for calls in
     * this class, so those messages are not printed.
     */
    private fun println(message: String) {
    }

    /**
     * Holds the list it was built with; a new list needs a new adapter.
     */
    inner class CategoryAdapter(val categories: List<DyCategoryEntity>) :
        RecyclerView.Adapter<CategoryHolder>() {
        /**
         * Same 8dp rounded center-crop as the top strip; needs the fragment attached when built.
         */
        private val options: RequestOptions

        init {
            options = RequestOptions().transform(
                CenterCrop(),
                RoundedCorners(requireActivity().dip2px(8f))
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryHolder {
            val context = parent.context
            val itemView = LayoutInflater.from(context).inflate(
                R.layout.adapter_item_category,
                parent, false
            )
            return CategoryHolder(itemView)
        }


        /**
         * The path stored for the category is turned into a wallpaper URL before Glide loads it.
         */
        override fun onBindViewHolder(holder: CategoryHolder, position: Int) {
            val imagePath = categories[position].imagePath

            Glide.with(requireActivity())
                .load(imagePath.toWallpaperUrl())
                .apply(options)
                .loadScaleCropInto(holder.image)

            // A tap serializes the category to JSON with Gson and opens search by category for
            // this tag type.
            holder.itemView.setOnClickListener {
                DySearchThemeActivity.openSearch(requireActivity(), tagType, QueryType.CATEGORY,
                    Gson().toJson(categories[position])
                )
            }
        }

        override fun getItemCount(): Int {
            return categories.size
        }
    }


}
