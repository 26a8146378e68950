/*
 * Shows a scrollable news feed inside a swipe-to-refresh container, driven by a FeedViewModelX
 * shared through the hosting FragmentActivity. create must run first: it builds the adapter with
 * callbacks into the view model, applies a stored color scheme, initialises the view model once
 * and, from its init callback, starts collecting uiState to push news and tblList into the
 * adapter. A scroll listener hides the game button and banner past a threshold, asks for more data
 * near the end, reports completely visible items and sometimes starts a looping zoom on one item's
 * image. onShow and onHide switch visibleContent and re-init or reload the feed, using the
 * feedInitialized, feedLoaded and isLoading flags.
 */
package com.welrovan.smart.android.news

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welrovan.smart.android.core.utils.ThemeColors
import com.welrovan.smart.android.news.adapter.NewsItemBackgroundDecoration
import com.welrovan.smart.android.news.adapter.RVNewsAdapter
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.ReasonModel
import com.welrovan.smart.android.news.vm.FeedViewModelX
import com.taboola.android.TBLPublisherInfo
import com.taboola.android.Taboola

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.random.Random

import kotlinx.coroutines.launch

import me.crosswall.lib.coverflow.core.Utils

/**
 * The layout is inflated in init, so every view lookup works right after construction, while
 * everything that touches the feed waits until create.
 */
class NewsListLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseNewsLayout(context, attrs, defStyleAttr) {

    private val recyclerView: RecyclerView
    var btnFab: FloatingActionButton
    var imgBanner: FloatingActionImage
    private val refreshLayout: SwipeRefreshLayout
    /**
     * Created in create, so it is null before then and every call on it goes through a safe call.
     */
    private var adapter: RVNewsAdapter? = null

    /**
     * Assigned once in create from a ViewModelProvider scoped to the activity; lambdas that may
     * run before that check isInitialized.
     */
    private lateinit var viewModel: FeedViewModelX
    /**
     * Mirrors loading from the latest uiState and blocks load-more while true.
     */
    private var isLoading: Boolean = false
    /**
     * True from onShow until onHide or destroy; gates visibility reports and whether ads are
     * turned on in the adapter.
     */
    private var visibleContent = false
    /**
     * Set when any init callback succeeds and never cleared in this class.
     */
    private var feedInitialized: Boolean = false
    /**
     * Becomes true the first time a finished state carries news or tblList entries and is cleared
     * when create's init fails; load-more waits for it.
     */
    private var feedLoaded: Boolean = false

    /**
     * Defaults to false, is set from isProInstalled in create, and is overwritten by the argument
     * of onShow.
     */
    private var showAds = false

    init {
        inflate(context, R.layout.layout_news_list, this)
        recyclerView = findViewById(R.id.rv_news)
        recyclerView.layoutManager = LinearLayoutManager(context)
        btnFab = findViewById(R.id.fab_to_game)
        imgBanner = findViewById(R.id.fab_gamezop_banner)
        refreshLayout = findViewById(R.id.swipe_refresh)
    }

    /**
     * The nullable lookup means a layout without the banner view does nothing here.
     */
    override fun hideGameFabBanner() {
        findViewById<View?>(R.id.fab_gamezop_banner)?.visibility = GONE
    }

    /**
     * Applies the given params and makes the game button visible in the same step.
     */
    override fun setGameFabLayoutParam(lp: FrameLayout.LayoutParams) {
        findViewById<View?>(R.id.fab_to_game)?.apply {
            layoutParams = lp
            visibility = VISIBLE
        }
    }

    override fun create(ac: Activity, listener: IOnNewsLayoutListener) {

        // On API 25 and above the stored mode is read, defaulting to 0; older platforms always use
        // mode 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            RVNewsAdapter.colorMode =
                ac.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).getInt("color_mode", 0)
        } else RVNewsAdapter.colorMode = 1

        // colorMode and colorScheme live in the adapter's companion, so they are shared by all
        // adapter instances and read again by updateSearchBar.
        RVNewsAdapter.colorScheme =
            ThemeColors.loadScheme(
                ac, RVNewsAdapter.colorMode,
                listener.isDark, listener.getColor()
            )
        // The decoration keeps its own copy of the colors, so modeUpdate has to push new ones
        // through updateColor.
        val decoration =
            NewsItemBackgroundDecoration(
                ac.resources.displayMetrics.density,
                RVNewsAdapter.colorScheme.cardBg,
                RVNewsAdapter.colorScheme.cardBgShadow // 添加阴影色
            )
        // The bind, click and language callbacks check that the view model is set because the
        // adapter exists before the view model is assigned. onReport and onReload use
        // viewModel directly, so they assume the view model is already initialised.
        adapter = RVNewsAdapter(
            ac,
            listener.adUnitId(),
            RVNewsAdapter.colorScheme,
            onViewTbl = { news -> if (::viewModel.isInitialized) viewModel.onNewsBind(news) },
            onClick = { news -> if (::viewModel.isInitialized) viewModel.sendClickBeacons(news) },
            onFilterTap = { code -> if (::viewModel.isInitialized) viewModel.changeLanguage(ac, code) },
            onReport = { news ->
                viewModel.loadReasons(ac) { items ->
                    showReportDialog(ac, news, items)
                }
            },
            onReload = {
                refreshLayout.isRefreshing = true
                viewModel.loadInitial(ac)
            },
            modeUpdate = { mode ->
                RVNewsAdapter.colorMode = mode
                RVNewsAdapter.colorScheme =
                    ThemeColors.loadScheme(ac, RVNewsAdapter.colorMode, listener.isDark, listener.color)
                ac.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).edit {
                    // Saving the mode lets the next create on API 25 and above start with it.
                    putInt("color_mode", mode)
                }
                decoration.updateColor(RVNewsAdapter.colorScheme.cardBg, RVNewsAdapter.colorScheme.cardBgShadow)
                if (ac is FragmentActivity) {
                    // Posting moves the redraw to a later main-thread pass instead of running
                    // inside the adapter's callback; it is skipped when the activity is not a
                    // FragmentActivity.
                    recyclerView.post {
                        recyclerView.invalidate()
                        adapter?.recreateAllHolders(recyclerView)
                    }
                }
                updateSearchBar()
                RVNewsAdapter.colorScheme
            }
        )
        // Turning off change animations keeps item updates from the frequent submitList calls from
        // playing a change animation.
        val targetItemAnimator = recyclerView.itemAnimator
        val itemAnimator =
            if (targetItemAnimator is SimpleItemAnimator) targetItemAnimator else null
        itemAnimator?.supportsChangeAnimations = false
        recyclerView.addItemDecoration(decoration)
        recyclerView.adapter = adapter
        // The guard keeps a repeated create from fetching the view model again and calling init a
        // second time.
        if (!::viewModel.isInitialized) {
            viewModel = ViewModelProvider(ac as FragmentActivity).get(FeedViewModelX::class.java)

            // Feed mode is set on both outcomes; a failure empties the adapter, and startObserve
            // runs either way, so state is collected even after a failed init.
            viewModel.init(ac) { success, lan, contentType ->
                adapter?.setFeedMode(contentType, lan)
                if (success) {
                    feedInitialized = true
                } else {
                    feedLoaded = false
                    adapter?.empty()
                    recyclerView.invalidateItemDecorations()
                }
                startObserve(ac)
            }
        }

        btnFab.setImageResource(R.drawable.ic_mt_game)
        btnFab.setOnClickListener {
            listener.onSwithToGameClicked()
        }
        updateSearchBar()
        findViewById<View>(R.id.mt_searchbar).setOnClickListener { listener.onSearchClicked() }

        // 75 dp converted to pixels; once the list has scrolled further than this, the game button
        // and banner hide.
        val threshold = Utils.dpToPx(ac.resources, 75)

        val layoutManager = recyclerView.layoutManager
        // The layout manager is set to a LinearLayoutManager in init, so lm is normally non-null;
        // if it is null, load-more and visibility tracking are skipped.
        val lm = if (layoutManager != null && layoutManager is LinearLayoutManager) {
            layoutManager
        } else null
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // computeVerticalScrollOffset is the total vertical distance scrolled, so this is
                // decided on every scroll event, not once.
                if (recyclerView.computeVerticalScrollOffset() > threshold) {
                    btnFab.hide(true)
                    imgBanner.hide(true)
                } else {
                    btnFab.show(true)
                    imgBanner.show(true)
                }
                if (lm != null) {
                    val itemCount = lm.itemCount
                    val pos = lm.findLastVisibleItemPosition()
                    // With 20 items and last visible position 17, 20 <= 20 triggers a load; at
                    // position 16, 20 <= 19 does not. The load is posted so it starts after this
                    // scroll callback returns.
                    if (feedLoaded && !isLoading && itemCount <= pos + 3) {
                        recyclerView.post {
                            viewModel.loadMoreData(ac)
                        }
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Dragging is ignored; only settling and idle states reach the visibility and
                // animation logic.
                if (RecyclerView.SCROLL_STATE_DRAGGING != newState) {
                    println("scroll newState=> $newState ")
                    if (lm != null) {
                        updateVisible(lm)
                        // While the list is settling, any zoom is stopped and the index forgotten,
                        // so the effect only runs on a still list.
                        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                            animatedIndex = -1
                            animationRunnable?.cancel()
                            animationRunnable = null
                        } else {
                            // nextInt(5) returns 0 to 4, so about one idle stop in five tries to
                            // start a zoom.
                            if (Random.nextInt(5) == 2) {
                                val start = lm.findFirstCompletelyVisibleItemPosition()
                                // A start of 0 means the top item is fully shown, and -1 means no
                                // item is, so both cases skip the zoom.
                                if (start >= 1) {
                                    val end = lm.findLastCompletelyVisibleItemPosition()
                                    val idx = adapter?.getVisibleNewsPosition(start, end)
                                    // If the chosen index is already zooming, the running
                                    // animation is left as it is.
                                    if (idx != null && animatedIndex != idx) {
                                        animationRunnable?.cancel()
                                        // 找到该 idx 对应的 item 视图
                                        val v = lm.findViewByPosition(idx)
                                        // Only a row that contains imageViewNews gets a zoom;
                                        // otherwise animatedIndex stays unchanged.
                                        val card = v?.findViewById<View>(R.id.imageViewNews)
                                        if (card != null) {
                                            animatedIndex = idx
                                            val runnable = ScaleLoopRunnable(card, handler)
                                            handler.post(runnable)
                                            animationRunnable = runnable
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })

        // Pull to refresh and the adapter's onReload both restart loading through loadInitial;
        // startObserve turns the spinner off.
        refreshLayout.setOnRefreshListener {
            refreshLayout.isRefreshing = true
            viewModel.loadInitial(ac)
        }
        showAds = !listener.isProInstalled
    }

    /**
     * Reads the shared colorScheme, so it must run after that is set; both create and modeUpdate
     * call it.
     */
    private fun updateSearchBar() {
        val barView = findViewById<View>(R.id.mt_searchbar)
        val scheme = RVNewsAdapter.colorScheme
        val cardBg = scheme.cardBg
        // 图标 tint
        barView.findViewById<ImageView>(R.id.ic_mt_search)
            .setColorFilter(scheme.icon, PorterDuff.Mode.SRC_ATOP)
        barView.findViewById<ImageView>(R.id.ic_mt_arrow)
            .setColorFilter(scheme.icon, PorterDuff.Mode.SRC_ATOP)
        barView.findViewById<TextView>(R.id.tv_mt_search_hint)
            .setTextColor(scheme.time)
        barView.findViewById<View>(R.id.div_mt_search)
            .setBackgroundColor(scheme.time)
        // A white card color uses the rounded drawable resource; any other color gets a generated
        // background with a shadow.
        if (cardBg != Color.WHITE) {
            barView.background = TrendingLayout.generateBackgroundWithShadow(
                barView.context,
                cardBg,
                18
            )
        } else barView.setBackgroundResource(R.drawable.rounded_search_bg)
    }

    /**
     * At most one zoom runs at a time; it is cancelled when scrolling resumes, in onHide and in
     * destroy.
     */
    private var animationRunnable: ScaleLoopRunnable? = null

    /**
     * -1 means no item is zooming.
     */
    private var animatedIndex = -1

    /**
     * Scales a view between 1.0 and 1.2 in 6000 ms steps. Each step's end action flips growing and
     * posts the runnable again, so the loop runs until cancel sets the flag, removes pending posts
     * and starts a 200 ms return to 1.0, which replaces the running animation.
     */
    class ScaleLoopRunnable(
        private val view: View,
        private val handler: Handler
    ) : Runnable {
        private var canceled = false
        private var growing = true

        override fun run() {
            if (canceled) return
            if (growing) {
                view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(6000).withEndAction {
                    growing = false
                    handler.post(this)
                }.start()
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(6000).withEndAction {
                    growing = true
                    handler.post(this)
                }.start()
            }
        }

        fun cancel() {
            canceled = true
            handler.removeCallbacks(this)
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
        }
    }

    /**
     * Main-looper handler shared by all zoom runnables so that their posts and removals run on the
     * UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Only acts when the feed has Taboola content and the view is shown; positions are -1 when no
     * item is completely visible, and only a non-empty list is sent.
     */
    internal fun updateVisible(lm: LinearLayoutManager) {
        if (isTaboola() && visibleContent) {
            val first = lm.findFirstCompletelyVisibleItemPosition()
            val last = lm.findLastCompletelyVisibleItemPosition()
            if (first >= 0 && last >= 0)
                adapter?.getVisibleBetween(first, last)?.let {
                    if (it.isNotEmpty()) {
                        viewModel.updateVisible(it)
                    }
                }
        }
    }

    /**
     * Collection runs in the activity's lifecycleScope, so it lasts as long as the activity and
     * does not depend on visibility. A loading state is submitted with the loading flag set; a
     * finished state stops the spinner, marks the feed loaded and updates ads, an error with no
     * results empties the list, and an empty state without an error leaves the list unchanged.
     */
    private fun startObserve(ac: FragmentActivity) {
        ac.lifecycleScope.launch {

            viewModel.uiState.collect { ui ->
                isLoading = ui.loading
                if (isLoading) {
                    adapter?.submitList(ui.news, ui.tblList, true, false)
                    recyclerView.invalidateItemDecorations()
                } else {
                    refreshLayout.isRefreshing = false
                    val hasResult = ui.news.isNotEmpty() || ui.tblList.isNotEmpty()
                    if (!feedLoaded && hasResult) feedLoaded = true
                    if (hasResult) {
                        recyclerView.layoutManager?.apply {
                            updateVisible(this as LinearLayoutManager)
                        }
                        adapter?.submitList(ui.news, ui.tblList, false, false)
                        recyclerView.invalidateItemDecorations()
                        adapter?.update(showAds && visibleContent)
                    } else if (ui.errorMessage != null) {
                        adapter?.empty()
                        recyclerView.invalidateItemDecorations()
                    }
                }
            }
        }
    }

    /**
     * Retries init only when the view model exists but no init has succeeded yet.
     */
    override fun onShowDelayed(runnable: Runnable) {
        if (::viewModel.isInitialized && !feedInitialized) {
            (context as? FragmentActivity)?.let { ac ->
                viewModel.init(ac) { success, lan, contentType ->
                    adapter?.setFeedMode(contentType, lan)
                    if (success) {
                        feedInitialized = true
                    } else {
                        adapter?.empty()
                    }
                }
            }
        }
    }

    /**
     * Returns false without running the runnable if the context is not a FragmentActivity, and
     * false after running it if create has not yet set the view model. Otherwise, a loaded feed
     * either re-inits and reloads when resetSession says so or just updates ads, an initialised
     * but unloaded feed reloads, and an uninitialised one inits first and reloads on success.
     */
    override fun onShow(showAds: Boolean, runnable: Runnable): Boolean {
        this.showAds = showAds
        visibleContent = true
        val ac = context as? FragmentActivity ?: return false
        if (::viewModel.isInitialized) {

            if (feedInitialized) {
                adapter?.onShow()
                if (feedLoaded) {
                    if (viewModel.resetSession(context)) {
                        viewModel.init(ac) { success, lan, contentType ->
                            adapter?.setFeedMode(contentType, lan)
                            if (success) {
                                feedInitialized = true
                                viewModel.reload(context as FragmentActivity)
                            } else {
                                adapter?.empty()
                            }
                        }
                    } else {
                        adapter?.update(showAds)
                    }
                } else {
                    viewModel.reload(context as FragmentActivity)
                }
                // Scrolling to the top runs only for an initialised feed, right after the refresh
                // is requested.
                recyclerView.smoothScrollToPosition(0)
            } else {
                viewModel.init(ac) { success, lan, contentType ->
                    adapter?.setFeedMode(contentType, lan)
                    if (success) {
                        feedInitialized = true
                        viewModel.reload(context as FragmentActivity)
                    } else {
                        adapter?.empty()
                    }
                }
            }
            runnable.run()
            return true
        }
        runnable.run()
        return false
    }

    /**
     * Stops the zoom and tells the adapter and view model that the feed is hidden; viewModel is
     * used without a check, so create must have run.
     */
    override fun onHide() {
        visibleContent = false
        animatedIndex = -1
        animationRunnable?.cancel()
        animationRunnable = null
        adapter?.onHide()
        viewModel.onHide(context)
    }

    /**
     * Stops the zoom and hands cleanup to the adapter.
     */
    override fun destroy() {
        println("destroy called")
        visibleContent = false
        animationRunnable?.cancel()
        adapter?.onDestroy()
    }

    /**
     * Returns false until create has set the view model.
     */
    override fun isTaboola(): Boolean {
        if (::viewModel.isInitialized) {
            return viewModel.hasTaboolaContent()
        }
        return false
    }

    /**
     * Builds one radio button per reason with the reason id in its tag; submitting reports only
     * when a button is checked and its tag is an Int, and passes the typed text even when it is
     * empty.
     */
    private fun showReportDialog(ac: Activity, news: News, items: List<ReasonModel>) {
        // 1) 直接 infate 你的 layout
        val inflater = ac.layoutInflater
        val dialogView = inflater.inflate(R.layout.alert_report_news, null)

        // 2) 找到 RadioGroup
        val rg = dialogView.findViewById<RadioGroup>(R.id.dialog_radio_group)

        // 3) 动态添加每个 RadioButton
        items.forEach { item ->
            val rb = RadioButton(ac).apply {
                // A generated id is unique, so findViewById with the checked id finds this button.
                id = generateViewId()
                text = item.name          // 展示名称
                tag = item.id             // 把 id 存在 tag 上
            }
            rg.addView(rb)
        }

        // 4) 构建对话框
        AlertDialog.Builder(ac)
            .setView(dialogView)
            .setPositiveButton(R.string.dy_btn_submit) { _, _ ->
                val etInput = dialogView.findViewById<EditText>(R.id.dialog_input)
                val checkedId = rg.checkedRadioButtonId
                val inputValue = etInput.text.toString()
                // -1 means no button is checked, and then nothing is reported.
                if (checkedId != -1) {
                    val selectedRb = dialogView.findViewById<RadioButton>(checkedId)
                    val selectedId = selectedRb.tag as? Int ?: return@setPositiveButton
                    viewModel.reportNews(ac,news, selectedId, inputValue)
                }
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .create()
            .show()
    }

    companion object {
        /**
         * JvmStatic lets Java callers use NewsListLayout.initTaboola() without the Companion
         * reference.
         */
        @JvmStatic
        fun initTaboola() {
            Taboola.init(TBLPublisherInfo("YOUR_TABOOLA_PUBLISHER_NAME"))
        }
    }
}
