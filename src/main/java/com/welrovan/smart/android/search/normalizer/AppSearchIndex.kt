/*
 * Keeps an in-memory index for app search: each normalized app name is split into every
 * three-character substring (or kept whole if shorter), and each piece maps to the apps that
 * contain it, alongside a flat snapshot list of all indexed apps. rebuild fills both structures
 * and marks the index loaded; until then the incremental onApp* methods return early and
 * getCandidates returns an empty list, and clear returns the index to the unloaded state. Changes
 * are synchronized on the object. The snapshot list is replaced rather than edited in place, so a
 * list a caller already holds does not change under it. reloadIfNeeded performs the first rebuild
 * on the IO dispatcher from the launcher model's app list.
 */
package com.welrovan.smart.android.search.normalizer

import com.welrovan.smart.android.LauncherModelNew
import com.welrovan.smart.android.search.model.AppModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppSearchIndex {

    private const val TAG = "AppSearchIndex"
    private const val DEBUG = true
    private fun log(msg: String) {
    }

    private fun logE(msg: String, e: Throwable? = null) {
    }

    /** size = 3 → trigram search */
    private const val NGRAM = 3

    /**
     * n-gram (or whole name when shorter than NGRAM) → apps
     */
    private val ngramMap = HashMap<String, MutableList<AppModel>>()

    /** snapshot used when no ngram hit */
    @Volatile
    private var allAppsSnapshot: List<AppModel> = emptyList()

    /**
     * Set only by rebuild and reset only by clear; it gates every incremental update and every
     * search.
     */
    private var alreadyLoadedInitialApps : Boolean = false

    /* ---------------------------------------------------------
     *  Ensure normalization exists
     * --------------------------------------------------------- */

    private fun ensureNormalized(app: AppModel) {
        // Returns early when a normalized name already exists, so onAppRenamed only sees a new
        // name if the caller has already updated or emptied nameNormalized.
        if (!app.nameNormalized.isNullOrEmpty()) return

        // Falls back to info.title when name is missing, so normalize has some text to work from.
        if (app.name.isNullOrEmpty() && app.info.title != null) {
            app.name = app.info.title.toString()
        }

        app.normalize()
    }

    /* ---------------------------------------------------------
     *  N-GRAM helpers
     * --------------------------------------------------------- */

    private fun addAppToNgrams(app: AppModel, normalizedName: String) {
        val len = normalizedName.length

        // Names shorter than three characters are stored under the whole name, e.g. "tv" gets the
        // single key "tv".
        if (len < NGRAM) {
            if (normalizedName.isNotEmpty()) {
                val bucket = ngramMap.getOrPut(normalizedName) { mutableListOf() }
                // The contains check keeps one entry per app in each bucket.
                if (!bucket.contains(app)) bucket.add(app)
            }
            return
        }

        // Produces len - NGRAM + 1 windows, e.g. "camera" (6) gives cam, ame, mer, era; the
        // contains check stops "aaaa" from listing the app twice under "aaa".
        for (i in 0..len - NGRAM) {
            val ngram = normalizedName.substring(i, i + NGRAM)
            val bucket = ngramMap.getOrPut(ngram) { mutableListOf() }
            if (!bucket.contains(app)) bucket.add(app)
        }
    }

    /**
     * Must receive the exact string that was indexed, or the computed keys differ and the app
     * stays in its buckets; emptied buckets remain in the map as keys.
     */
    private fun removeAppFromNgrams(app: AppModel, oldNormalizedName: String) {
        val len = oldNormalizedName.length
        if (len == 0) return

        if (len < NGRAM) {
            ngramMap[oldNormalizedName]?.remove(app)
            return
        }

        for (i in 0..len - NGRAM) {
            val ngram = oldNormalizedName.substring(i, i + NGRAM)
            ngramMap[ngram]?.remove(app)
        }
    }

    /* ---------------------------------------------------------
     *  REBUILD
     * --------------------------------------------------------- */

    @Synchronized
    fun rebuild(appModels: List<AppModel?>) {
        log("Rebuild requested: count=${appModels.size}")

        // Clearing first means apps missing from the new list leave no entries behind.
        ngramMap.clear()

        val usable = appModels.mapNotNull { app ->
            if (app == null) null
            else {
                ensureNormalized(app)
                // Apps whose name still normalizes to null or empty are left out of both the map
                // and the snapshot.
                if (app.nameNormalized.isNullOrEmpty()) null else app
            }
        }

        // The !! holds because the filter above kept only apps with a non-empty normalized name.
        usable.forEach { app -> addAppToNgrams(app, app.nameNormalized!!) }

        allAppsSnapshot = usable
        // The flag is raised only after both structures are complete, and inside the lock.
        alreadyLoadedInitialApps = true
    }

    /* ---------------------------------------------------------
     *  INCREMENTAL UPDATE (install / uninstall / rename)
     * --------------------------------------------------------- */

    @Synchronized
    fun onAppAdded(app: AppModel) {
        // Additions made before the first rebuild are dropped, not queued.
        if(!alreadyLoadedInitialApps){
            log("onAppAdded() ignored → initial load not ready")
            return
        }

        ensureNormalized(app)
        val normalized = app.nameNormalized ?: return
        if (normalized.isEmpty()) return

        // add to fast lookup map
        addAppToNgrams(app, normalized)

        // add to snapshot (snapshot is immutable replace with new list)
        val newSnapshot = ArrayList<AppModel>(allAppsSnapshot.size + 1).apply {
            // Copies the list, then appends; there is no duplicate check, so adding the same app
            // twice gives two snapshot entries.
            addAll(allAppsSnapshot)
            add(app)
        }
        allAppsSnapshot = newSnapshot

        log("App added: ${app.name} snapshot=${newSnapshot.size}")
    }

    @Synchronized
    fun onAppRemoved(app: AppModel?) {
        if(!alreadyLoadedInitialApps){
            log("onAppRemoved() ignored → initial load not ready")
            return
        }

        if (app == null) return

        // An app with no normalized name skips n-gram removal but is still filtered out of the
        // snapshot below.
        val normalized = app.nameNormalized ?: ""
        if (normalized.isNotEmpty()) {
            removeAppFromNgrams(app, normalized)
            log("App removed from n-grams: ${app.name}")
        }

        if (allAppsSnapshot.isEmpty()) return

        // create new snapshot without removed app (safe swap)
        val newSnapshot = ArrayList<AppModel>(allAppsSnapshot.size - 1)
        for (a in allAppsSnapshot) {
            // Uses identity (!==), so only this exact instance is removed; an equal but distinct
            // object stays.
            if (a !== app) newSnapshot.add(a)
        }

        allAppsSnapshot = newSnapshot
        log("App removed: ${app.name} snapshot=${newSnapshot.size}")
    }

    @Synchronized
    fun onAppRenamed(app: AppModel, oldNameNormalized: String?) {
        if(!alreadyLoadedInitialApps){
            log("onAppRenamed() ignored → initial load not ready")
            return
        }

        // The old string is passed in because nameNormalized may already hold the new name.
        if (!oldNameNormalized.isNullOrEmpty()) {
            removeAppFromNgrams(app, oldNameNormalized)
            log("Removed from old n-grams for '$oldNameNormalized': ${app.name}")
        }

        ensureNormalized(app)
        val newNorm = app.nameNormalized ?: return
        if (newNorm.isEmpty()) return

        // The snapshot is left as is, since the renamed app is the same instance that is already
        // in it.
        addAppToNgrams(app, newNorm)

        log("App renamed: ${app.name} old='$oldNameNormalized' new='$newNorm'")
    }

    /* ---------------------------------------------------------
     *  CLEAR
     * --------------------------------------------------------- */

    @Synchronized
    fun clear() {
        log("Clearing index…")
        ngramMap.clear()
        allAppsSnapshot = emptyList()
        alreadyLoadedInitialApps = false
        log("Index cleared.")
    }

    /* ---------------------------------------------------------
     *  SEARCH FILTER
     * --------------------------------------------------------- */

    fun getCandidates(normalizedQuery: String): List<AppModel> {

        // These checks run before taking the lock and return early without touching the shared
        // state.
        if (!alreadyLoadedInitialApps) {
            log("getCandidates(): index not loaded → empty")
            return emptyList()
        }

        if (normalizedQuery.isEmpty()) {
            log("getCandidates(): empty query → empty")
            return emptyList()
        }

        synchronized(this) {

            if (allAppsSnapshot.isEmpty()) {
                log("getCandidates(): snapshot empty → empty")
                return emptyList()
            }

            // Apps match by ordered subsequence, which a trigram bucket (contiguous hits only)
            // would cut short, so queries up to NGRAM characters get the full snapshot.
            if (normalizedQuery.length <= NGRAM) {
                log("getCandidates(): short query '$normalizedQuery' → snapshot (${allAppsSnapshot.size})")
                // Returns the snapshot list itself rather than a copy; the code here never
                // modifies a published snapshot, it only replaces it.
                return allAppsSnapshot
            }

            // Longer queries miss the NGRAM-character keys and fall back to the whole snapshot.
            val bucket = ngramMap[normalizedQuery]
            return if (!bucket.isNullOrEmpty()) {
                log("getCandidates(): n-gram hit '$normalizedQuery' → bucket=${bucket.size}")
                // Copies the bucket because later adds and removes modify the bucket list in
                // place.
                ArrayList(bucket)
            } else {
                log("getCandidates(): n-gram miss '$normalizedQuery' → fallback snapshot (${allAppsSnapshot.size})")
                allAppsSnapshot
            }
        }
    }

    /* ---------------------------------------------------------
     *  EXPOSE SNAPSHOT
     * --------------------------------------------------------- */

    fun getAllAppsSnapshot(): List<AppModel> = allAppsSnapshot

    fun isLoaded(): Boolean {
        return alreadyLoadedInitialApps
    }

    /* ---------------------------------------------------------
     *  Rebuild from LauncherModelNew
     *  (only if the initial apps are not loaded yet)
     * --------------------------------------------------------- */

    suspend fun reloadIfNeeded(model: LauncherModelNew?) {
        if (model == null) return
        val source = model.mBgAllAppsList ?: return
        // Once the index is loaded this does nothing, so the first completed rebuild wins.
        if (alreadyLoadedInitialApps) {
            log("reloadIfNeeded(): already Loaded Initial Apps" )
            return
        }

        val fresh = source.allAppModels
        log("reloadIfNeeded(): snapshot empty, rebuilding from ${fresh.size} apps")

        // An empty source leaves the index unloaded, so a later call can still trigger the
        // rebuild.
        if (fresh.isEmpty()) return

        // The rebuild runs on the IO dispatcher; because it is synchronized, incremental updates
        // wait until it finishes.
        withContext(Dispatchers.IO) {
            rebuild(fresh)
            log("reloadIfNeeded(): rebuild finished")
        }
    }
}
