/*
 * Loads a fixed set of named search providers in parallel and merges their results with an
 * in-order app-name match. loadAll must run before getResults can return provider hits. It cancels
 * any earlier load, clears the shared map and connects each provider whose "enable-<name>"
 * preference is not false, reporting each one and then calling onLoadedAll on Main. getResults
 * runs the app match and the provider queries at the same time and returns a web entry, then
 * sorted apps, then sorted provider hits. A single lock guards the provider map and the ready
 * flag; disconnect destroys and drops every provider.
 */
package com.welrovan.smart.android.search.vm

import android.content.Context
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.config.SearchAppFilter
import com.welrovan.smart.android.search.model.AppModel
import com.welrovan.smart.android.search.model.BaseModel
import com.welrovan.smart.android.search.model.ModelComparator
import com.welrovan.smart.android.search.model.SearchModel
import com.welrovan.smart.android.search.normalizer.AppSearchIndex
import com.welrovan.smart.android.search.normalizer.StringNormalizer
import com.welrovan.smart.android.search.vm.providers.ContactsProvider
import com.welrovan.smart.android.search.vm.providers.IProvider
import com.welrovan.smart.android.search.vm.providers.PhoneProvider
import com.welrovan.smart.android.search.vm.providers.SearchProvider
import com.welrovan.smart.android.search.vm.providers.SettingsProvider
import com.welrovan.smart.android.search.vm.providers.TogglesProvider
import com.welrovan.smart.android.settings.SearchSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlin.math.max

object SearchDataHandler {

    private const val DEBUG = true
    private const val TAG = "SearchDataHandler"

    interface IOnSearchLoadCallback {
        fun onLoaded(provider: String)
        fun onLoadedAll()
    }

    /**
     * Written by checkAllProvidersLoaded and cleared by loadProviders and disconnect; isReady
     * checks it before looking at preferences.
     */
    private var providersReady: Boolean = false
    /**
     * Kept so that a later loadAll can cancel a load that is still running.
     */
    private var loadJob: Job? = null
    /**
     * Listener from the most recent loadAll; connectProvider and checkAllProvidersLoaded notify
     * it.
     */
    private var callback: IOnSearchLoadCallback? = null

    private val lock = Any()

    /**
     * Each name is both the key into providers and the suffix of its "enable-" preference, and
     * createProvider must know it.
     */
    private val PROVIDER_NAMES = listOf(
        "contacts", "settings", "toggles", "search", "phone",
    )

    /**
     * Holds only providers whose init finished without throwing.
     */
    private val providers = HashMap<String, IProvider>()

    /* ---------------------------------------------------------------------
     * Public Reload Entry Points
     * --------------------------------------------------------------------- */

    fun reloadAllContacts(context: Context?) {
        // Returns quietly on a null context, before the contacts provider is connected, or without
        // permission.
        context ?: return

        val provider = getContactProvider() ?: return
        if (!provider.hasPermission(context)) return

        log("Reload contacts triggered")
        // Runs on a new scope tied to no caller, so loadAll's cancellation does not reach it.
        CoroutineScope(Dispatchers.IO).launch {
            supervisorScope {
                try {
                    provider.reload()
                    log("Contacts reloaded")
                } catch (e: Exception) {
                    logE("Reload failed", e)
                }
            }
        }
    }

    fun reloadAllToggles(context: Context?) {
        context ?: return

        val provider = getToggleProvider() ?: return
        if (!provider.hasPermission(context)) return

        log("Reload toggles triggered")
        CoroutineScope(Dispatchers.IO).launch {
            supervisorScope {
                // Errors are ignored here, and the completion log runs either way.
                try { provider.reload() } catch (_: Exception) {}
                log("Toggles reloaded")
            }
        }
    }

    /* ---------------------------------------------------------------------
     * Loading
     * --------------------------------------------------------------------- */

    suspend fun loadAll(
        context: Context,
        listener: IOnSearchLoadCallback?
    ) = coroutineScope {
        log("loadAll() called")

        // Cancelling the previous job before swapping the callback keeps an old load from
        // announcing to the new listener after it is replaced.
        loadJob?.cancel()
        callback = listener

        loadJob = launch(Dispatchers.IO) {
            loadProviders(context)
        }

        // The join makes loadAll suspend until every provider has been attempted.
        loadJob?.join()
        log("loadAll() completed, providersReady = $providersReady")
    }

    private suspend fun loadProviders(ctx: Context) {

        // The map is cleared before preferences are read, so with null preferences it stays empty
        // and providersReady stays false.
        synchronized(lock) {
            log("Clearing providers + resetting state")
            providers.clear()
            providersReady = false
        }

        // Returning here skips checkAllProvidersLoaded, so onLoadedAll is not called on this path.
        val prefs = SearchSettings.get(ctx).defaultPreferences ?: return

        coroutineScope {
            PROVIDER_NAMES.map { name ->
                launch(Dispatchers.IO) {
                    // A missing key counts as enabled.
                    val enabled = prefs.getBoolean("enable-$name", true)

                    if (!enabled) {
                        log("Provider disabled by preference: $name")
                        return@launch
                    }

                    log("Connecting provider: $name")
                    connectProvider(ctx, name)
                }
            }.joinAll()
        }

        // Runs only after joinAll, once every enabled provider has either been stored or has
        // failed.
        checkAllProvidersLoaded()
    }

    /**
     * Builds a fresh instance and runs init on IO, then reports onLoaded from that IO thread
     * before storing it. A provider whose creation or init fails stays absent from the map.
     */
    private suspend fun connectProvider(context: Context, name: String) {
        val provider = providers[name]

        if (provider != null && provider.isLoaded) {
            log("Provider already loaded: $name")
            return
        }

        try {
            val impl = createProvider(name)
            if (impl == null) {
                logE("Provider creation failed: $name")
                return
            }

            log("Initializing provider: $name")

            withContext(Dispatchers.IO) {
                impl.init(context)
            }

            callback?.onLoaded(name)
            log("Provider loaded: $name")

            // Stored under the lock because the per-name coroutines write the map at the same
            // time.
            synchronized(lock) { providers[name] = impl }

        } catch (e: Exception) {
            logE("Error initializing provider: $name", e)
        }
    }

    /**
     * An unknown name gives null, which connectProvider logs as a failed creation.
     */
    private fun createProvider(name: String): IProvider? = when (name) {
        "contacts" -> ContactsProvider()
        "phone"    -> PhoneProvider()
        "settings" -> SettingsProvider()
        "toggles"  -> TogglesProvider()
        "search"   -> SearchProvider()
        else       -> null
    }

    private suspend fun checkAllProvidersLoaded() {
        synchronized(lock) {
            // all{} over an empty map is true, so if every provider is disabled or fails, ready
            // becomes true and onLoadedAll still fires. Failed providers are absent and do not
            // count.
            providersReady = providers.values.all { it.isLoaded }
        }

        log("checkAllProvidersLoaded(): ready=$providersReady")

        if (providersReady) {
            withContext(Dispatchers.Main) {
                log("All providers loaded → callback.onLoadedAll()")
                callback?.onLoadedAll()
            }
        }
    }

    fun isReady(): Boolean {
        if (!providersReady) return false

        // With no preferences available the handler reports not ready.
        val prefs = SearchSettings.get().defaultPreferences ?: return false

        for (name in PROVIDER_NAMES) {
            val enabled = prefs.getBoolean("enable-$name", true)
            // A provider switched off in the search settings but still connected needs a new load.
            if (!enabled) if (providers.containsKey(name)) return false else continue

            // So does one switched on but missing from the map (off at the last load, or failed).
            val loaded = providers[name]?.isLoaded ?: false

            if (!loaded) {
                log("Provider NOT ready: $name")
                return false
            }
        }

        return true
    }

    /* ---------------------------------------------------------------------
     * Public Accessors
     * --------------------------------------------------------------------- */

    internal fun getToggleProvider(): TogglesProvider? =
        providers["toggles"] as? TogglesProvider

    /**
     * Null before the first load, after disconnect, or when contacts is disabled or failed to
     * init.
     */
    fun getContactProvider(): ContactsProvider? =
        providers["contacts"] as? ContactsProvider

    /* ---------------------------------------------------------------------
     * Unified Search Entry
     * --------------------------------------------------------------------- */

    suspend fun getResults(
        launcher: Launcher,
        filter: SearchAppFilter,
        query: String
    ): ArrayList<BaseModel> = coroutineScope {
        log("getResults(): query = '$query'")

        // Refreshes the app index from the launcher model so that candidates reflect installed
        // apps.
        AppSearchIndex.reloadIfNeeded(launcher.model)

        // The trimmed normalized text drives matching, while the raw query is still handed to
        // searchApp and the providers.
        val str = StringNormalizer.normalize(query).trim()
        if (str.isEmpty()) {
            log("Query empty after normalization → return empty list")
            return@coroutineScope ArrayList()
        }

        val points = StringNormalizer.getCodePoints(str)
        log("Normalized='$str', points=${points.size}")

        // Always placed first when the normalized query is non-empty; its relevance has no effect
        // because it is never sorted.
        val webSearch = SearchModel().apply {
            name = " on Web"
            relevance = 1000
            url = "cmm:"
            this.query = str
        }

        val appColumns = async(Dispatchers.IO) {
            log("Launching app search…")
            searchApp(query, filter, str, points)
        }

        val providerColumns = async(Dispatchers.IO) {
            val out = ArrayList<BaseModel>()
            // A snapshot taken under the lock lets each provider search run without holding it.
            val list = synchronized(lock) { providers.values.toList() }

            log("Querying ${list.size} providers…")

            list.forEach {
                val results = it.search(query, str, points)
                log("Provider ${it.javaClass.simpleName} returned ${results.size} results")
                out.addAll(results)
            }
            out
        }

        val apps = appColumns.await()
        val contacts = providerColumns.await()

        log("App results: ${apps.size}, provider results: ${contacts.size}")

        // Each group is sorted on its own, so provider hits never interleave with apps.
        apps.sortWith(ModelComparator())
        contacts.sortWith(ModelComparator())

        ArrayList<BaseModel>().apply {
            add(webSearch)
            addAll(apps)
            addAll(contacts)
        }
    }

    /* ---------------------------------------------------------------------
     * Search App
     * --------------------------------------------------------------------- */

    private fun searchApp(
        query: String?,
        filter: SearchAppFilter,
        normalized: String,
        points: IntArray
    ): ArrayList<AppModel> {

        if (query.isNullOrEmpty()) return ArrayList(0)

        // Candidates come from the index keyed by the normalized text; the filter below can still
        // hide some.
        val candidates = AppSearchIndex.getCandidates(normalized)
        val out = ArrayList<AppModel>(32)
        val qLen = points.size

        for (app in candidates) {

            val intent = app.info ?: continue
            val component = intent.componentName ?: continue
            if (!filter.shouldShowApp(component)) continue

            val nameCP = app.nameCodePoints ?: continue
            val wordCP = app.wordStartFlags ?: continue
            val nLen = nameCP.size
            if (nLen == 0) continue

            // Each match run packs start << 16 | end, with end exclusive. For example, run 3..5 is
            // stored as 196613. The array doubles when it is full.
            var ranges = IntArray(8)
            var rc = 0

            fun addMatch(s: Int, e: Int) {
                if (rc == ranges.size) ranges = ranges.copyOf(ranges.size * 2)
                ranges[rc++] = (s shl 16) or e
            }

            // qi is the next query point to find, and ns is the start of the open run or -1.
            var qi = 0
            var ns = -1
            var wordStarts = 0
            var wordMatched = 0

            // Greedy subsequence match: a name point equal to the next query point consumes it,
            // and a mismatch closes the open run. For query "gm" against "gomap", the runs are
            // (0,1) and (2,3), so rc=2.
            for (ni in 0 until nLen) {
                val isWS = wordCP[ni]
                if (isWS) wordStarts++

                val cp = nameCP[ni]

                if (qi < qLen && cp == points[qi]) {
                    if (ns == -1) ns = ni
                    if (isWS) wordMatched++
                    qi++
                } else {
                    if (ns != -1) {
                        addMatch(ns, ni)
                        ns = -1
                    }
                }
            }

            if (ns != -1) addMatch(ns, nLen)
            // Every query point must be consumed, in order, or the app is dropped.
            if (qi != qLen || rc == 0) continue

            // Score: matched share of the name plus share of word starts hit,
            // damped by how many separate ranges the match is split into.
            val lengthScore = ((qi.toDouble() / nLen.toDouble()) * 40.0).toInt()
            // Tracing "gm" in "gomap" with one word start at 0: lengthScore 2/5*40=16 and
            // wordScore 1/1*60=60. Then raw=76*(0.8/2+0.2)=45.6, so the relevance is 45.
            val wordScore = ((wordMatched.toDouble() / max(wordStarts, 1).toDouble()) * 60.0).toInt()

            val raw = (lengthScore + wordScore).toDouble()
                .times(0.8 / rc.toDouble() + 0.2)

            val relevance = raw.toInt()
            // A one-point query in a name longer than 40 points that misses every word start
            // scores 0 and is dropped.
            if (relevance <= 0) continue

            // Writes onto the AppModel taken from the index, so the score and highlight stay on
            // that object until a later search overwrites them.
            app.relevance = relevance
            app.setDisplayNameHighlightRegionPacked(ranges, rc)

            out.add(app)
            log("Matched: ${component.flattenToShortString()} relevance=$relevance")
        }

        log("searchApp(): matched ${out.size} apps")
        return out
    }

    /**
     * Applies the same scoring as searchApp to a list the caller supplies, without the component
     * filter or the empty-name check. qLen must not exceed points.size.
     */
    private fun insaneModeMatch(
        apps: List<AppModel>,
        points: IntArray,
        qLen: Int
    ): ArrayList<AppModel> {

        val out = ArrayList<AppModel>(apps.size)

        for (app in apps) {

            val nameCP = app.nameCodePoints ?: continue
            val wordCP = app.wordStartFlags ?: continue
            val nLen = nameCP.size

            var ranges = IntArray(8)
            var rc = 0

            fun addMatch(s: Int, e: Int) {
                if (rc == ranges.size) ranges = ranges.copyOf(ranges.size * 2)
                ranges[rc++] = (s shl 16) or e
            }

            var qi = 0
            var ns = -1
            var wordStarts = 0
            var wordMatched = 0

            for (ni in 0 until nLen) {
                val isWS = wordCP[ni]
                if (isWS) wordStarts++

                val cp = nameCP[ni]
                if (qi < qLen && cp == points[qi]) {
                    if (ns == -1) ns = ni
                    if (isWS) wordMatched++
                    qi++
                } else if (ns != -1) {
                    addMatch(ns, ni)
                    ns = -1
                }
            }

            if (ns != -1) addMatch(ns, nLen)
            if (qi != qLen || rc == 0) continue

            val lengthScore = ((qi.toDouble() / nLen.toDouble()) * 40.0).toInt()
            val wordScore = ((wordMatched.toDouble() / max(wordStarts, 1).toDouble()) * 60.0).toInt()

            val raw = (lengthScore + wordScore).toDouble() * (0.8 / rc.toDouble() + 0.2)

            val relevance = raw.toInt()
            if (relevance <= 0) continue

            app.relevance = relevance
            app.setDisplayNameHighlightRegionPacked(ranges, rc)
            out.add(app)
        }

        return out
    }

    /**
     * For i at or below 0 this reads the point at 0 instead of throwing; an empty string still
     * throws.
     */
    private fun String.codePointBeforeSafe(i: Int): Int =
        if (i <= 0) codePointAt(0) else codePointBefore(i)

    /* ---------------------------------------------------------------------
     * Disconnect
     * --------------------------------------------------------------------- */

    fun disconnect() {
        // Returns at once; the providers are destroyed later on IO, outside the lock, from a
        // snapshot.
        CoroutineScope(Dispatchers.IO).launch {
            val list = synchronized(lock) { providers.values.toList() }
            list.forEach { it.onDestroy() }
            synchronized(lock) {
                providers.clear()
                providersReady = false
            }
        }
    }

    /* ---------------------------------------------------------------------
     * Logging (no-op)
     * --------------------------------------------------------------------- */

    private fun log(msg: String) {}

    /**
     * log and logE discard their arguments, so every log call in this object has no output.
     */
    private fun logE(msg: String, e: Throwable? = null) {}
}

val SearchDataHandler.contactProvider: ContactsProvider? get() = getContactProvider()
internal val SearchDataHandler.toggleProvider: TogglesProvider? get() = getToggleProvider()
/**
 * Exposes isLoaded() as a property, which connectProvider, checkAllProvidersLoaded and isReady
 * read.
 */
val IProvider.isLoaded: Boolean get() = isLoaded()
