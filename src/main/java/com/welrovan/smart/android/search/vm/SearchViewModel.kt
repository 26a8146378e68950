package com.welrovan.smart.android.search.vm

import android.content.ComponentName
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.config.SearchAppFilter
import com.welrovan.smart.android.diy.ThemeProvider
import com.welrovan.smart.android.search.model.AppModel
import com.welrovan.smart.android.search.normalizer.AppSearchIndex
import com.welrovan.smart.android.search.result.Result
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel : ViewModel() {
    val isLoading = MutableLiveData(false)
    val recentAppList = MutableLiveData<List<AppModel>>(emptyList())
    internal var isHistory = false

    internal var loadedAll = false

    /**
     * The method returns a boolean value that indicates whether the SearchViewModel has loaded all the search data.
     *
     * @return `true` once all search providers have reported that they are loaded.
     */
    fun hasLoaded(): Boolean {
        return loadedAll
    }

    var searchAppFilter: SearchAppFilter? = null

    /**
     * The method asynchronously loads the search data and posts a callback.
     *
     * @param callback A function that will be called once all search providers are loaded.
     */
    fun loadAll(activity: Launcher, callback: () -> Unit) {
        // Returns without loading only when both the handler and this view model report ready. The
        // callback then runs synchronously on the caller's thread.
        if (SearchDataHandler.isReady() && loadedAll) {
            println("Loaded - Already loaded")
            callback()
            return
        }

        viewModelScope.launch {
            searchAppFilter = withContext(Dispatchers.IO) {
                SearchAppFilter(activity.applicationContext)
            }
            isLoading.postValue(true)

            SearchDataHandler.loadAll(
                activity.applicationContext,
                object : SearchDataHandler.IOnSearchLoadCallback {
                    override fun onLoaded(provider: String) {
                        println("Loaded - $provider")
                    }

                    override fun onLoadedAll() {
                        // Set before the callback so hasLoaded() already returns true inside it.
                        loadedAll = true
                        callback()
                        // postValue is used because the thread that calls onLoadedAll is not fixed
                        // here.
                        isLoading.postValue(false)
                    }

                })
        }
    }

    override fun onCleared() {
        dispose()
        super.onCleared()
    }

    private var loadSearchJob: Job? = null

    /**
     * The function `searchQuery` performs a search operation in the providers using the given `query` and returns a list
     * of search results through the provided callback function.
     *
     * @param query The `query` parameter is a string that represents the search term entered by the user.
     * @param callback The `callback` parameter is a function that will be called on the main thread with the search
     * results once they are available.
     */
    fun searchQuery(
        activity: Launcher,
        query: String,
        callback: (results: List<Result>) -> Unit
    ) {
        // searchQuery and onEmptyHistory share this job, so starting either cancels the other's
        // pending work. Results of a superseded request are dropped rather than passed to the
        // callback.
        loadSearchJob?.cancel()
        loadSearchJob = viewModelScope.launch {
            val results = withContext(Dispatchers.IO) {
                // Built lazily here if loadAll has not yet created it.
                searchAppFilter = searchAppFilter
                    ?: SearchAppFilter(activity.applicationContext)

                SearchDataHandler.getResults(
                    activity,
                    searchAppFilter!!,
                    query
                )
            }
            val finalResult = mutableListOf<Result>()
            if (results.isNotEmpty()) {
                for (result in results) {
                    finalResult.add(Result.fromPojo(result))
                }
            }

            withContext(Dispatchers.Main) {
                callback(finalResult)
            }
        }
    }


    /**
     * The function "onEmptyHistory" loads history data and invokes a callback function with a boolean indicating whether
     * the history is full.
     *
     * @param maxRecords The maximum number of records to retrieve from the history.
     * @param callback The `callback` parameter is a function that will be called with a boolean value indicating whether
     * the history is full or not.
     */
    fun onEmptyHistory(launcher: Launcher, maxRecords: Int, callback: (Boolean) -> Unit) {

        loadSearchJob?.cancel()
        loadSearchJob = viewModelScope.launch {
            isLoading.postValue(true)

            // When the index is not loaded, an empty list is posted and the callback reports false
            // unless maxRecords is zero or less.
            val allApps = if (AppSearchIndex.isLoaded())
                loadHistory(launcher, maxRecords)
            else emptyList()
            recentAppList.postValue(allApps)

            withContext(Dispatchers.Main) {
                // True when the list reached maxRecords, meaning it is full.
                callback(allApps.size >= maxRecords)
                isLoading.postValue(false)
            }
        }
        loadSearchJob?.invokeOnCompletion { if (it != null) isLoading.postValue(false) }
    }

    private suspend fun loadHistory(launcher: Launcher, maxRecords: Int): List<AppModel> =
        withContext(Dispatchers.IO) {
            val stats = launcher.stats
            val bgAppList = launcher.model.mBgAllAppsList.allAppModels
            val items = ArrayList<AppModel>(bgAppList.size)
            for (item in bgAppList) {
                if (item == null || item.info == null) continue
                val component = item.info.componentName ?: continue

                if (searchAppFilter != null && !searchAppFilter!!.shouldShowApp(component)) continue

                item.displayName = item.name
                items.add(item)
            }

            if (items.isEmpty())
                return@withContext emptyList()
            items.trimToSize()

            // Sorting is skipped when there is a single item, since its order cannot change.
            if (items.size > 1) {
                val launchTimes = HashMap<ComponentName, Long>()
                for (item in items) {
                    launchTimes[item.info.componentName] = stats.launchTime(item.info.intent)
                }
                items.sortWith(getAppModelLaunchRecentComparator(launchTimes))
            }


            // The first items are taken straight from launch-recency order, capped by the number of
            // these apps ever launched, maxRecords and the app count. For example, 5 launched apps,
            // maxRecords 8 and 20 apps give 5 history items, leaving 3 slots for the ranked remainder.
            val firstItem = minOf(items.count { stats.launchTime(it.info.intent) > 0 }, maxRecords, items.size)

            val finalResult = ArrayList<AppModel>(maxRecords)
            if (firstItem > 0) {
                finalResult.addAll(items.take(firstItem))
            }

            if (finalResult.size >= maxRecords) {
                // Set only when the whole result came from launch history. Any fill from the
                // ranked remainder clears it.
                isHistory = true
                items.clear()
                return@withContext finalResult
            }
            isHistory = false


            // Every filtered app is already in the result, so nothing is left to rank.
            if (firstItem >= items.size) {
                items.clear()
                return@withContext finalResult

            }

            val famousApps = ThemeProvider.getFamousApp(launcher)

            // Copied into a list on each call, and looked up by package name with contains.
            val mostUsedApps = ArrayList<String>(mostUsed.toList())

            // Base relevance falls by one per item; the bonus only applies to the item itself
            var relevance = items.size - firstItem
            for (i in firstItem until items.size) {
                val item: AppModel = items[i]

                val pkg = item.info.componentName.packageName
                // Taken before the bonus is added so the bonus never carries over to the following
                // items.
                val nextRelevance = relevance - 1

                if (mostUsedApps.contains(pkg)) {
                    relevance += 200000
                } else if (famousApps.contains(pkg)) {
                    relevance += 100000
                }

                item.relevance = relevance
                relevance = nextRelevance

            }
            // This view sorts only the tail of items in place. finalResult already holds a
            // separate list from take(), so the history entries keep their order.
            val recentItems = items.subList(firstItem, items.size)
            recentItems.sortWith(
                compareByDescending<AppModel> { it.relevance }.thenBy { it.info.componentName.packageName })

            val slotsToFill = maxRecords - finalResult.size
            val recentCount = recentItems.size


            // Takes at most the free slots and never more than the remaining apps.
            if (slotsToFill > 0) {
                val toTake = minOf(slotsToFill, recentCount)
                for (i in 0 until toTake) finalResult.add(recentItems[i])


            }

            items.clear()
            return@withContext finalResult
        }


    /**
     * The function disposes of a load-search job, sets the value of an LiveData object to an empty list, and disconnects
     * from a search data handler.
     */
    fun dispose() {
        loadSearchJob?.cancel()
        // setValue must run on the main thread. onCleared is called there.
        recentAppList.setValue(emptyList())
        SearchDataHandler.disconnect()
    }


    fun checkIfReload() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                SearchDataHandler.contactProvider?.let {
                    if (it.shouldReload()) {
                        // The loading flag is raised only when a provider actually reloads, and it
                        // is always cleared at the end.
                        isLoading.postValue(true)
                        it.reload()
                    }
                }

                SearchDataHandler.toggleProvider?.let {
                    if (it.shouldReload()) {
                        isLoading.postValue(true)
                        it.reload()
                    }
                }
                isLoading.postValue(false)
            }

        }
    }

    internal fun getAppModelLaunchRecentComparator(
        launchTimes: Map<ComponentName, Long>
    ): Comparator<AppModel> = Comparator { a, b ->
        val ia = a.info
        val ib = b.info

        // Entries with null info sort last. Two null entries compare as equal.
        if (ia == null && ib == null) return@Comparator 0
        if (ia == null) return@Comparator 1
        if (ib == null) return@Comparator -1

        // Apps missing from launchTimes count as 0, so apps never launched sort after launched
        // ones.
        val ltb = launchTimes.getOrDefault(ib.componentName, 0L)
        val lta = launchTimes.getOrDefault(ia.componentName, 0L)

        // Primary: launch time descending (“Recent first”)
        var cmp = ltb.compareTo(lta)
        if (cmp != 0) return@Comparator cmp

        // Tie-breaker: title alphabetical
        val coll = java.text.Collator.getInstance()
        cmp = coll.compare(ia.title?.toString()?.trim().orEmpty(), ib.title?.toString()?.trim().orEmpty())
        if (cmp != 0) return@Comparator cmp

        // Secondary tie-breaker: componentName
        cmp = ia.componentName.compareTo(ib.componentName)
        if (cmp != 0) return@Comparator cmp

        // Final tie-breaker: identity hash
        cmp = System.identityHashCode(a).compareTo(System.identityHashCode(b))
        return@Comparator cmp
    }

    companion object {
        // Packages boosted when filling the list beyond the launch history
        @JvmStatic
        val mostUsed = arrayOf(
            "com.whatsapp",                          // WhatsApp
            "com.whatsapp.w4b",                      // WhatsApp Business
            "org.telegram.messenger",                // Telegram
            "jp.naver.line.android",                 // LINE
            "com.facebook.orca",                     // Facebook Messenger
            "com.imo.android.imoim",                 // imo
            "com.viber.voip",                        // Viber
            "com.bbm",                               // BlackBerry Messenger
            "com.facebook.katana",                   // Facebook
            "com.instagram.android",                 // Instagram
            "com.zhiliaoapp.musically",              // TikTok
            "com.snapchat.android",                  // Snapchat
            "com.pinterest",                         // Pinterest
            "com.twitter.android",                   // X (formerly Twitter)
            "com.tencent.mm",                        // WeChat
            "com.reddit.frontpage",                  // Reddit
            "com.linkedin.android",                  // LinkedIn
            "com.facebook.lite",                     // Facebook Lite
            "com.instagram.lite",                    // Instagram Lite
            "com.instagram.barcelona",               // Threads
            "com.google.android.youtube",            // YouTube
            "com.google.android.apps.youtube.music", // YouTube Music
            "com.netflix.mediaclient",               // Netflix
            "org.videolan.vlc",                      // VLC
            "com.android.chrome",                    // Google Chrome
            "com.uc.browser.hd",                     // UC Browser HD
            "com.uc.browser.en",                     // UC Browser English
            "com.opera.browser",                     // Opera
            "com.google.android.apps.maps",          // Google Maps
            "com.google.android.apps.photos",        // Google Photos
            "com.google.android.gm",                 // Gmail
            "com.google.android.googlequicksearchbox", // Google App
            "com.lemon.lvoverseas",                  // CapCut
            "com.canva.editor",                      // Canva
            "com.openai.chatgpt",                    // ChatGPT
            "com.perplexity.ai",                     // Perplexity AI
            "com.flipkart.android",                  // Flipkart
            "com.temu.app",                        // Temu
            "com.ubercab",                           // Uber
            "sinet.startup.inDriver",                // inDriver
            "com.discord",                           // Discord
            "com.spotify.music",                     // Spotify
            "com.amazon.mShop.android.shopping",     // Amazon Shopping
            "com.mxtech.videoplayer.ad",             // MX Player
            "com.smile.gifmaker",
            "video.like",                            // Likee
        )
    }


}
