/*
 * Drives the news feed page. init must finish first, because it sets the mode that load checks.
 * load then fetches pages from the news API, the cache and the recommendation service into one
 * StateFlow that the UI observes. Each load cancels the one before it, so only the newest request
 * writes state. Beacons are deduplicated through links, and reports remove the article from the
 * state.
 */
package com.welrovan.smart.android.news.vm

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.LauncherApplication
import com.welrovan.smart.android.news.R
import com.welrovan.smart.android.news.api.NewsApiRepository
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.NewsFeedConfig
import com.welrovan.smart.android.news.model.NewsFeedMode
import com.welrovan.smart.android.news.model.ReasonModel
import com.welrovan.smart.android.news.tbl.api.TblRepository
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.utils.getLang
import com.welrovan.smart.android.news.utils.setNewsLanguage
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * What the feed shows: CM news and recommendation items loaded so far, and the load's state.
 * Each result carries new list objects: RVNewsAdapter tells a new result by the lists' identity, and
 * its empty() passes the shared emptyList(), which must never be the state's lists.
 */
data class UiState(
    val loading: Boolean = false,
    val news: List<News> = ArrayList(),
    val tblList: List<NewsTbl> = ArrayList(),
    val errorMessage: String? = null,
    val page: Int = 0,
    val hasMore: Boolean = true
)

/** The left page's feed: config and language, pages of news and recommendations, beacons and reports. */
class FeedViewModelX : ViewModel() {

    /**
     * Internal, so code in this module can update it; the public view is read-only.
     */
    internal val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /** Beacon URLs sent, with their HTTP codes. */
    val links: MutableMap<String, Int> = ConcurrentHashMap()

    /**
     * Stays None until init has run; load refuses to fetch in that mode.
     */
    private var mode: NewsFeedMode = NewsFeedMode.None
    private var lang = "en"
    private var loadJob: Job? = null
    /**
     * The elapsedRealtime of the last page-1 load; 0 means none yet, which resetSession treats as
     * stale.
     */
    private var loadedAt = 0L

    /** Loads the feed config, picks the mode and language, readies the news API; [callback] on the main thread. */
    fun init(ac: FragmentActivity, callback: (success: Boolean, lang: String, mode: NewsFeedMode) -> Unit) {
        // The coroutine keeps only the application context, so it does not hold on to the
        // activity.
        val ctx = ac.applicationContext
        viewModelScope.launch {
            NewsFeedConfig.loadNewsFeedConfig(ctx)
            // When the loaded config offers no language at all, the config is initialised and read
            // again.
            if (NewsFeedConfig.getCMMLanguages().isEmpty() && NewsFeedConfig.getTaboolaLanguages().isEmpty()) {
                NewsFeedConfig.init(ctx)
            }
            val cm = NewsFeedConfig.getCMMLanguages()
            val tbl = NewsFeedConfig.getTaboolaLanguages()
            // Pro installs get CM news only (as NewsFeedConfig.enableNewsFeed decides for them).
            val pro = LauncherApplication.isProInstalled
            // CM languages win, and recommendations join them at 2 per page unless a pro install
            // is present. With no CM languages, a non-pro install gets recommendations alone.
            mode = when {
                cm.isNotEmpty() -> NewsFeedMode.CmNews(cm, if (tbl.isNotEmpty() && !pro) TBL_PER_10_NEWS else 0)
                tbl.isNotEmpty() && !pro -> NewsFeedMode.TaboolaOnly(tbl)
                else -> NewsFeedMode.None
            }
            lang = ctx.getLang()
            // A language the mode does not offer falls back to the mode's first one: a device set
            // to fr with modes en and hi gives en.
            if (mode.languages.isNotEmpty() && mode.languages.none { it.code == lang }) lang = mode.languages.first().code
            // Only CM news needs the API ready, and its init result must be non-empty.
            val success = when (mode) {
                is NewsFeedMode.CmNews -> NewsApiRepository.initNewsApi(ctx).isNotEmpty()
                is NewsFeedMode.TaboolaOnly -> true
                else -> false
            }
            log("init mode=${mode.javaClass.simpleName} lang=$lang success=$success")
            if (!success) _uiState.update { it.copy(loading = false, errorMessage = ctx.getString(R.string.news_load_error)) }
            callback(success, lang, mode)
        }
    }

    /**
     * Both entry points start from page 1, which replaces the lists instead of appending to them.
     */
    fun loadInitial(ac: Activity) = load(ac, 1)

    fun reload(ac: FragmentActivity) = load(ac, 1)

    /** The next page, unless a load runs or the last page came. */
    fun loadMoreData(ac: Activity) {
        val ui = _uiState.value
        // Page 0 means no load has brought anything yet, so there is nothing to continue.
        if (ui.loading || !ui.hasMore || ui.page == 0) return
        load(ac, ui.page + 1)
    }

    private fun load(ac: Activity, page: Int) {
        if (mode == NewsFeedMode.None) {
            _uiState.update { it.copy(loading = false, errorMessage = ac.getString(R.string.news_load_error)) }
            return
        }
        val ctx = ac.applicationContext
        // Cancelling the earlier load keeps a stale page from landing after this one.
        loadJob?.cancel()
        // loading stays true until the job writes its result, which keeps loadMoreData from
        // starting another page.
        _uiState.update { it.copy(loading = true, errorMessage = null) }
        loadJob = viewModelScope.launch {
            val cm = mode is NewsFeedMode.CmNews
            val data = if (cm) NewsApiRepository.getNews(ctx, lang, page) else null
            var news = data?.content ?: emptyList()
            // Offline, the first page comes from the cache.
            if (cm && page == 1 && news.isEmpty()) news = try {
                NewsApiRepository.getCacheNewsItems(ctx, lang, PAGE_SIZE)
            } catch (e: Exception) {
                // A failing cache read counts as having no cached news.
                emptyList()
            }
            // A mixed page asks for mode.ratio items, 2 when recommendations are enabled;
            // recommendations alone ask for a full page of 10.
            val tblCount = if (cm) mode.ratio else PAGE_SIZE
            val tbl = if (tblCount > 0) TblRepository.loadRecommendations(ac, lang, page, tblCount) else emptyList()
            // Recommendations alone have more only while a full batch returns: asking for 10 and
            // getting 7 ends paging.
            val hasMore = if (cm) data?.last == false && news.isNotEmpty() else tbl.size >= tblCount
            _uiState.update { cur ->
                val allNews = if (page == 1) ArrayList(news) else cur.news + news
                val allTbl = if (page == 1) ArrayList(tbl) else cur.tblList + tbl
                // The error message appears only when nothing at all is shown, so a failed later
                // page keeps the earlier items without an error.
                val failed = allNews.isEmpty() && allTbl.isEmpty()
                UiState(
                    loading = false, news = allNews, tblList = allTbl,
                    errorMessage = if (failed) ctx.getString(R.string.news_load_error) else null,
                    page = if (news.isEmpty() && tbl.isEmpty()) cur.page else page,
                    hasMore = hasMore
                )
            }
            // Stamped even when page 1 came back empty.
            if (page == 1) loadedAt = SystemClock.elapsedRealtime()
        }
    }

    /** True when the feed is older than the session time, so the page loads it anew. */
    fun resetSession(context: Context): Boolean =
        loadedAt == 0L || SystemClock.elapsedRealtime() - loadedAt > SESSION_MS

    /**
     * Pruning the cache runs on the IO dispatcher and uses the application context.
     */
    fun onHide(context: Context) {
        viewModelScope.launch(Dispatchers.IO) { NewsApiRepository.deleteOldNews(context.applicationContext) }
    }

    /**
     * True in recommendations-only mode, even before any item arrives.
     */
    fun hasTaboolaContent(): Boolean = mode is NewsFeedMode.TaboolaOnly || _uiState.value.tblList.isNotEmpty()

    /** A recommendation item was shown: its available beacon (and its visible ones) go out once. */
    fun onNewsBind(news: NewsTbl) {
        // Items already marked send nothing, and only the first load beacon counts.
        if (news.marked) return
        val url = news.loadBeacons.firstOrNull() ?: return
        if (links.containsKey(url)) return
        // The URL is claimed with 0 before the request starts, so a rebind during the call cannot
        // send it twice.
        links[url] = 0
        viewModelScope.launch { sendBeacon(news, this@FeedViewModelX, url) }
    }

    fun updateVisible(list: List<NewsTbl>) = list.forEach { onNewsBind(it) }

    fun sendClickBeacons(news: NewsTbl) {
        viewModelScope.launch { sendClickBeacons(news, this@FeedViewModelX) }
    }

    fun sendBeacons(beacons: List<String>) = viewModelScope.sendBeacons(beacons, this)

    fun changeLanguage(ac: Activity, code: String) {
        ac.setNewsLanguage(code)
        lang = code
        loadInitial(ac)
    }

    fun loadReasons(ac: Activity, callback: (List<ReasonModel>) -> Unit) {
        viewModelScope.launch {
            val reasons = NewsApiRepository.getAllReportReasons(ac.applicationContext)
            // An empty result never calls back, so the caller hears nothing on failure.
            if (reasons.isNotEmpty()) callback(reasons)
        }
    }

    /** Reports [news]; once the API takes the report, the article leaves the feed. */
    fun reportNews(ac: Activity, news: News, reasonId: Int, reason: String) {
        viewModelScope.launch {
            if (NewsApiRepository.reportNews(ac.applicationContext, news.id, reasonId, reason)) {
                // Every article with that id is filtered out of the shown list.
                _uiState.update { cur -> cur.copy(news = cur.news.filter { it.id != news.id }) }
            }
        }
    }

    fun log(message: String) {
        Log.v("FeedViewModelX", message)
    }

    companion object {
        private const val PAGE_SIZE = 10
        /** Recommendation items per page of 10 news in a mixed feed. */
        private const val TBL_PER_10_NEWS = 2
        /**
         * 30 minutes in milliseconds.
         */
        private const val SESSION_MS = 30 * 60 * 1000L
    }
}
