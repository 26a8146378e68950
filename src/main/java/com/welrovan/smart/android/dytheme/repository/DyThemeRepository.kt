/*
 * Serves themes to the rest of the app as a single repository instance, mixing rows from the local
 * theme database, results from DyApiService and per-theme flags from DyLocalPrefRepository. Most
 * list loaders read the database in fixed-size pages until a short page comes back, then fill
 * isLiked and isDownloaded for each entity from preferences. First pages of tag, color, creator
 * and category lists merge local and remote results; later pages come from the server alone.
 * localLastTime, set by initLatestTime, decides which local rows are returned, what the server is
 * asked for, and whether the repository counts as having no data. In-memory edits reach the shared
 * top-items list through updateItem.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemePageIndex
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.dytheme.utils.getAppDir
import com.welrovan.smart.android.dytheme.utils.getSystemDefaultTheme
import com.welrovan.smart.android.dytheme.utils.getSystemTheme
import com.welrovan.smart.android.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.dytheme.utils.toThemeUrl
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so the companion's instance is the only object of this class.
 */
class DyThemeRepository private constructor() : DyRepository<DyThemeEntity>() {

    companion object {

        /**
         * The JVM name makes Java callers use instance() rather than getInstance() for the
         * property. getInstance() is defined separately and returns the same object. Both expose
         * only the IDyRepository interface, so class-only members such as isNoData are not
         * reachable through them.
         */
        @get:JvmName("instance")
        val instance: IDyRepository<DyThemeEntity> = DyThemeRepository()
        fun getInstance() = instance
    }

    /**
     * Newest theme time in the local database, or 0 when initLatestTime has not run or found no
     * rows. getLocalItems returns nothing while it is 0, and isNoData treats 0 as a precondition.
     */
    private var localLastTime: Long = 0L

    /**
     * Each theme downloads to a file named after its packageName inside the app's "theme"
     * directory, so two entities with the same package share one file.
     */
    override fun getDownloadFile(context: Context, item: DyThemeEntity): File {
        return File(context.getAppDir("theme"), item.packageName)
    }

    /**
     * PlayStore themes are not fetched by this repository, so they report an empty size instead of
     * asking the base class.
     */
    override suspend fun getDownloadSize(context: Context, item: DyThemeEntity): String {
        return if (item.themeType == ThemeType.PlayStore) {
            ""
        } else super.getDownloadSize(context, item)
    }

    /**
     * Prefers the URL returned by the server. When the server gives null or an empty string, it
     * falls back to the entity's stored filePath. Either value passes through toThemeUrl.
     */
    override suspend fun getDownloadUrl(context: Context, item: DyThemeEntity): String {
        val url = DyApiService.downloadTheme(context, item.serverId, { })
        return if (!url.isNullOrEmpty()) {
            url.toThemeUrl()
        } else item.filePath.toThemeUrl()
    }

    override suspend fun getDownloadUrlOnly(item: DyThemeEntity): String {
        return item.filePath.toThemeUrl()
    }

    /**
     * Toggles the like state. Returns null after an unlike, true after a like, and false when a
     * non-PlayStore like is made offline or the server returns null. For PlayStore themes the like
     * count changes locally and is written with updateTheme in both directions. Other themes only
     * raise their count in memory, after a non-null server response, and their unlike leaves the
     * count unchanged. Each successful branch also refreshes the top-items list and stores the
     * flag in preferences.
     */
    override suspend fun likeItem(context: Context, item: DyThemeEntity): Boolean? {
        if (item.isLiked) {
            item.isLiked = false
            if(item.themeType == ThemeType.PlayStore) {
                item.likes = item.likes.minus(1)
                getDatabase().dyThemesDao().updateTheme(item)
            }
            updateItem(item)
            DyLocalPrefRepository.toggleLiked(context, TagType.Theme, item.id, false)
            return null
        }
        if (item.themeType == ThemeType.PlayStore) {
            item.likes = item.likes.plus(1)
            getDatabase().dyThemesDao().updateTheme(item)
            item.isLiked = true
            updateItem(item)
            DyLocalPrefRepository.toggleLiked(context, TagType.Theme, item.id, true)
            return true
        } else if (isNetworkAvailable(context)) {
            val response = DyApiService.likeTheme(context, item.serverId, { })
            if (response != null) {
                item.likes = item.likes.plus(1)
                item.isLiked = true
                updateItem(item)
                DyLocalPrefRepository.toggleLiked(context, TagType.Theme, item.id, true)
                return true
            }
        } else return false
        return false
    }

    /**
     * Ranks every other local theme by the attributes it shares with item and returns them best
     * first. Themes sharing nothing are dropped. Example: two shared colors and one shared tag
     * give 2*8 + 1*7 = 23, which outranks three shared categories at 3*5 = 15.
     */
    override suspend fun loadRelatedItems(context: Context,item: DyThemeEntity): List<DyThemeEntity> {
        checkInitDb(context)
        val relatedThemes = mutableListOf<Pair<Int, Int>>() // Pair<themeId, score>
        val pageSize = 50
        var page = 0
        do {
            // Paged fetch
            val rankPage = getDatabase().dyThemesDao()
                .getThemesPageForRanking(pageSize, page * pageSize)
            // The theme being viewed is excluded by id, so it never appears as related to itself.
            val currentPage = rankPage.filter { it._id != item.id }

            currentPage.forEach { relatedItem ->
                var score = 0
                score += (relatedItem.colors.count { item.colors.contains(it) } * 8) // Color weight
                score += (relatedItem.tags.count { item.tags.contains(it) } * 7)     // Tag weight
                score += (relatedItem.categories.count { item.categories.contains(it) } * 5) // Category weight
                if (score > 0) {
                    relatedThemes.add(relatedItem._id to score)
                }
            }

            page++
        } while (rankPage.size == pageSize)
        if (relatedThemes.isEmpty()) return emptyList()
        // Sort by score, highest first
        val sortedThemes = relatedThemes.sortedByDescending { it.second }
        val ids = sortedThemes.map { it.first }
        // Fetched in chunks of 50 (SQLite's bind limit) and put back in score order.
        return ids.chunked(50).flatMap { getDatabase().dyThemesDao().getThemesByIds(it) }.sortedBy { ids.indexOf(it.id) }
    }

    /**
     * Page 1 returns local matches first, then server results, dropping any remote theme whose
     * packageName is already present, because distinctBy keeps the first occurrence. Offline, only
     * the local list comes back. Pages above 1 go straight to the server. The returned page number
     * is always the requested one, not the second value from the server.
     */
    override suspend fun loadRelatedByTag(context: Context,tag: DyTagsEntity, page: Int): Pair<List<DyThemeEntity>, Int> {
        if (page > 1) {
            return DyApiService.getThemesByTypeId(context, QueryType.TAG, tag.remoteId, page)
        }
        val ids = getAllThemesTag(tag.remoteId)
        val localResult = getAllThemesByIds(context, ids)
        if(!isNetworkAvailable(context)) {
            return Pair(localResult, page)
        }
        return withContext(Dispatchers.IO) {
            val remoteResult = DyApiService.getThemesByTypeId(context, QueryType.TAG, tag.remoteId, page)
            val newResult = (localResult + remoteResult.first).distinctBy(DyThemeEntity::packageName)
            Pair(newResult, page)
        }
    }

    /**
     * Follows the same page rules as loadRelatedByTag, but it checks the database before scanning
     * theme colors.
     */
    override suspend fun loadRelatedByColor(context: Context,color: DyColorsEntity, page: Int): Pair<List<DyThemeEntity>, Int> {
        if (page > 1) {
            return DyApiService.getThemesByTypeId(context, QueryType.COLOR, color.remoteId, page)
        }
        checkInitDb(context)
        val ids = getAllThemesColors(color.remoteId)
        val localResult = getAllThemesByIds(context, ids)
        if(!isNetworkAvailable(context)) {
            return Pair(localResult, page)
        }
        return withContext(Dispatchers.IO) {
            val remoteResult = DyApiService.getThemesByTypeId(context, QueryType.COLOR, color.remoteId, page)
            val newResult = (localResult + remoteResult.first).distinctBy(DyThemeEntity::packageName)
            Pair(newResult, page)
        }
    }

    /**
     * Searches the local database only; searchQuery is the server-side counterpart.
     */
    override suspend fun searchLocalItems(query: String) =
        getDatabase().dyThemesDao().searchThemesIndex(query)

    override suspend fun getAllCreators(context: Context): List<String> {
        checkInitDb(context)
        return getDatabase().dyThemesDao().getCreators()
    }

    /**
     * Uses the same local-then-remote merge as the tag and color loaders. Local ids come from a
     * creator query rather than an in-memory scan, and remote pages come from
     * getThemesByAuthorName.
     */
    override suspend fun loadRelatedByCreator(context: Context,creator: String, page: Int): Pair<List<DyThemeEntity>, Int> {
        if (page > 1) {
            return DyApiService.getThemesByAuthorName(context, creator, page)
        }
        checkInitDb(context)
        val ids = getDatabase().dyThemesDao().getAllThemeIdsByCreator(creator)
        val localResult = getAllThemesByIds(context, ids)
        if(!isNetworkAvailable(context)) {
            return Pair(localResult, page)
        }
        return withContext(Dispatchers.IO) {
            val remoteResult = DyApiService.getThemesByAuthorName(context, creator, page)
            val newResult = (localResult + remoteResult.first).distinctBy(DyThemeEntity::packageName)
            Pair(newResult, page)
        }
    }

    /**
     * The category with remoteId 24 is always served from getLatestThemes on every page and is
     * never merged with local rows. It yields an empty list when offline. Other categories give an
     * empty list offline for pages above 1, and only local rows offline on page 1.
     */
    override suspend fun loadItemsByCategory(context: Context,category: DyCategoryEntity, page: Int): Pair<List<DyThemeEntity>, Int> {
        if(category.remoteId == 24) {
            return if(!isNetworkAvailable(context)) {
                Pair(emptyList(), page)
            } else DyApiService.getLatestThemes(context, page)
        }
        if (page > 1) {
            return if(!isNetworkAvailable(context)) {
                Pair(emptyList(), page)
            } else DyApiService.getThemesByTypeId(context, QueryType.CATEGORY, category.remoteId, page)
        }
        checkInitDb(context)
        val ids = getAllThemesCategory(category.remoteId)
        val localResult = getAllThemesByIds(context, ids)
        if(!isNetworkAvailable(context)) {
            return Pair(localResult, page)
        }
        return withContext(Dispatchers.IO) {
            val remoteResult = DyApiService.getThemesByTypeId(context, QueryType.CATEGORY, category.remoteId, page)
            val newResult = (localResult + remoteResult.first).distinctBy(DyThemeEntity::packageName)
            Pair(newResult, page)
        }
    }

    override suspend fun searchQuery(
        context: Context,
        query: String,
        page: Int
    ): Pair<List<DyThemeEntity>, Int> {
        return DyApiService.searchThemeQuery(context, query, page)
    }

    /**
     * Drops categories with a count of 0 or 1, except the one with remoteId 24, which
     * getTopCategories keeps even when empty to match its special handling in loadItemsByCategory.
     */
    override suspend fun getTopCategories(): List<DyCategoryEntity> {
        val categories = getDatabase().dyCategoriesDao().getCategories(TagType.Theme)
        return categories.filter { it.count>1 || it.remoteId == 24}
    }

    /**
     * Builds the downloads screen list from every locally indexed theme that preferences mark as
     * downloaded. Example: downloaded [A, B, C] with B as the current icon pack becomes [B, A, C]
     * after the sort. Inserting the default theme at 0 and the system theme at 1 then gives
     * [default, system, B, A, C].
     */
    override suspend fun loadDownloads(context: Context): List<DyThemeEntity> {
        checkInitDb(context)
        val downloads = mutableListOf<DyThemeEntity>()
        val allItems = getAllThemesIndex(context).filter {
            DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
        }
        val ids = allItems.map { it._id }
        val items = getDatabase().dyThemesDao().getAllThemesByIds(ids.toMutableList())
        items.map {
            it.isLiked = DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id)
            it.isDownloaded = true
        }
        downloads.addAll(items)
        val iconPack = DyLocalPrefRepository.getIconPack(context.applicationContext)
        // The theme of the current icon pack goes first
        downloads.sortByDescending { it.packageName == iconPack }
        downloads.add(0, getSystemDefaultTheme(context))
        downloads.add(1, getSystemTheme(context))
        return downloads
    }

    /**
     * Checks every local theme id against the wishlist preference one by one. The ids that pass
     * are loaded in a single DAO call, without the 50-id chunking used elsewhere.
     */
    override suspend fun loadWishlistItems(context: Context): List<DyThemeEntity>{
        checkInitDb(context)
        val allItems = getAllThemesIds(context)
        val wishIds = allItems.associateWith { DyLocalPrefRepository.isInWishList(context, TagType.Theme, it) }
            .filterValues { it }.keys.toList()
        return getDatabase().dyThemesDao().getAllThemesByIds(wishIds)
            .map {
                it.apply {
                    isLiked = DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id)
                    isDownloaded = DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
                }
            }
    }

    /**
     * Uses the same scan as loadWishlistItems. Every returned theme is marked liked, because only
     * liked ids were selected.
     */
    override suspend fun loadLikedItems(context: Context): List<DyThemeEntity> {
        checkInitDb(context)
        val allItems = getAllThemesIds(context)
        val likedIds = allItems.associateWith { DyLocalPrefRepository.isLiked(context, TagType.Theme, it) }
            .filterValues { it }.keys.toList()
        return getDatabase().dyThemesDao().getAllThemesByIds(likedIds)
            .map {
                it.apply {
                    isLiked = true
                    isDownloaded = DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
                }
            }
    }

    override suspend fun getTopItems(context: Context): List<DyThemeEntity> {
        return DyApiService.getTopThemes(context)
    }

    /**
     * Counts as empty only when the top-items list is empty and neither the local nor the remote
     * load has completed.
     */
    override fun hasEmptyItems(): Boolean {
        return getTopItems().isEmpty() && !localItemsLoaded && !remoteItemsLoaded
    }

    /**
     * Marks the item downloaded, then notifies listeners in this process through a local broadcast
     * carrying the theme's uuid.
     */
    override fun onDownloaded(context: Context, item: DyThemeEntity) {
        updateDownloaded(item)
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(
            Intent("com.welrovan.smart.android.dytheme.action.ACTION_THEME_DOWNLOAD").putExtra("extra_id", item.uuid)
        )
    }

    /**
     * Runs detached in GlobalScope and returns at once, so callers cannot wait for it or cancel
     * it. The map is keyed by packageName, so when both lookups return the same package, the play
     * theme replaces the icon theme.
     */
    override fun loadPlayThemes(context: Context) {
        GlobalScope.launch {
            val installedThemes = LinkedHashMap<String, DyThemeEntity>(4).also {
                context.getIconTheme()?.let { me ->
                    it[me.packageName] = me
                }
                context.getPlayTheme()?.let { me ->
                    it[me.packageName] = me
                }
            }
            // The filtered copy is built before clear() because clear() empties the list it comes
            // from. Installed themes are removed here so they can be inserted again at the top.
            val filteredItems = getTopItems().filter { installedThemes[it.packageName] == null }
            getTopItems().apply {
                clear()
                addAll(filteredItems)
                // Without the app's own theme, the rest of the block only runs when there is no
                // data at all.
                if (!installedThemes.containsKey(context.packageName) && !isNoData()) return@launch
                // An installed default pack is inserted as a downloaded theme. When it is not
                // installed but preferences still name it as the icon pack, the system default
                // theme takes its place.
                val iconTheme =
                    context.getInstalledPkg(IconPackConfig.DEFAULT_PACK)?.let { DyThemeEntity.fromPlayTheme(it) }
                if (iconTheme != null) {
                    iconTheme.isDownloaded = true
                    add(0, iconTheme)
                } else if (IconPackConfig.DEFAULT_PACK == DyLocalPrefRepository.getIconPack(context.applicationContext)) {
                    add(0, getSystemDefaultTheme(context))
                }
                if (installedThemes.containsKey(context.packageName)) {
                    add(0, installedThemes[context.packageName]!!)
                } else if (!isNoData()) return@launch
                add(0, getSystemTheme(context))
            }
        }
    }

    /**
     * Items whose source is "PlayStore", and any lookup made offline, resolve from the database
     * only. Otherwise the server is tried first, with a local fallback when it returns null. The
     * found item is recorded as viewed and its flags are refreshed from preferences. The same
     * object is placed in the top-items list before its category, color and tag id lists are
     * resolved into entities, so those lists appear there too.
     */
    override suspend fun getItem(
        context: Context,
        uniqueKey: String,
        source: String?
    ): DyThemeEntity? {
        checkInitDb(context)
        val item = if (isNetworkAvailable(context) && source != "PlayStore") {
            DyApiService.loadTheme(context, uniqueKey, source, { })
                ?: getLocalItem(uniqueKey)
        } else getLocalItem(uniqueKey)
        item?.apply {
            isViewed = true
            DyLocalPrefRepository.toggleViewed(context, TagType.Theme, id)
            isLiked = DyLocalPrefRepository.isLiked(context, TagType.Theme, id)
            isDownloaded = DyLocalPrefRepository.isDownloadedTheme(context, packageName)
            updateItem(this)
            categoriesList = getDatabase().dyCategoriesDao().getCategoriesList(categories, TagType.Theme)
            colorsList = getDatabase().dyColorsDao().getColorsList(colors, TagType.Theme)
            tagsList = getDatabase().dyTagsDao().getTagsList(tags, TagType.Theme)
        }
        return item
    }

    /**
     * Chooses the lookup from the key's shape. A key starting with "_" or containing "." is
     * treated as a packageName. Other keys shorter than 10 characters skip the first step, and
     * longer ones are tried as a UUID. Example: "42" skips to getThemeByID(42). "com.a.b" uses
     * getTheme first. Any key not found yet is finally tried with getTheme. Every hit has its
     * views raised by one in memory only.
     */
    private suspend fun getLocalItem(uniqueKey: String): DyThemeEntity? {
        var theme = if (uniqueKey.startsWith("_") || uniqueKey.contains(".")) {// Load by packageName
            getDatabase().dyThemesDao().getTheme(uniqueKey)?.apply {
                views = views.plus(1)
            }
        } else if (uniqueKey.length < 10) null
        else getDatabase().dyThemesDao().getThemeByUUID(uniqueKey)?.apply {
            views = views.plus(1)
        }
        if (theme == null) { // load by id
            theme = uniqueKey.toIntOrNull()?.let { key ->
                getDatabase().dyThemesDao().getThemeByID(key)?.apply {
                    views = views.plus(1)
                }
            }
        }
        if (theme == null) {
            theme = getDatabase().dyThemesDao().getTheme(uniqueKey)?.apply {
                views = views.plus(1)
            }
        }
        return theme
    }

    /**
     * Checks localLastTime first, so before initLatestTime has run the answer rests entirely on
     * hasEmptyItems.
     */
    fun isNoData(): Boolean {
        return localLastTime == 0L && hasEmptyItems()
    }

    /**
     * Reads the newest local theme time and decides whether more pages should be fetched. Example:
     * server time 2000 with local time 1000 allows loading, while server 1000 with local 2000 does
     * not. A zero on either side always allows it.
     */
    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
        checkInitDb(context)
        localLastTime = getDatabase().dyThemesDao().getLatestThemeTime() ?: 0L
        DyRepository.logMessage(
            "Theme Last Time =>  $localLastTime  :${localLastTime.convertMillisToISO8601()} " +
                "${localLastTime.convertMillisToISO8601().parseTimeToMs()} --server $prefUpdatedTime : " +
                prefUpdatedTime.convertMillisToISO8601()
        )
        // More can be loaded unless the server time is known and not newer than the local one
        canLoadMore = prefUpdatedTime == 0L || localLastTime == 0L || prefUpdatedTime > localLastTime
        DyRepository.logMessage("initLatestTime=> $canLoadMore")
    }

    /**
     * Returns the themes newer than or at localLastTime, depending on the DAO query, in random
     * order. It returns nothing until initLatestTime has found a nonzero time.
     */
    override suspend fun getLocalItems(context: Context): List<DyThemeEntity> {
        if (localLastTime == 0L) return emptyList()
        val ids = getDatabase().dyThemesDao().getAllThemeIdsFrom(localLastTime)
        val items = getAllThemesByIds(context, ids)
        DyRepository.logMessage(
            "getLocalItems=> ${ids.size} -> ${items.size} downloaded-> ${items.count { it.isDownloaded }}"
        )
        return items.shuffled()
    }

    override suspend fun appendItems() {
    }

    override suspend fun loadRemoteItems(
        context: Context,
        page: Int,
        onDone: (totalPages: Int?, items: List<DyThemeEntity>?, connection: HttpResponse.Status, page: Int) -> Unit
    ) {
        // Passes localLastTime so the server request is tied to the newest local theme.
        DyApiService.getThemes(context, page, localLastTime, onDone)
    }

    override suspend fun checkShouldLoadMore(items: List<DyThemeEntity>) {
    }

    override suspend fun loadRemoteMaster(context: Context) = DyApiService.loadThemeMaster(context)

    override suspend fun loadMasters(context: Context, callback: (status: HttpResponse.Status, connectionStatus: Int) -> Unit) {
        loadMasters(context, TagType.Theme, callback)
    }

    /**
     * Fills colorsList for each trending entry from its own color ids. When a local theme has the
     * same id, it is attached with its colors resolved as well. map is used only for these side
     * effects, and the same list is returned.
     */
    override suspend fun loadTrending(context: Context): List<TrendingItem> {
        val trending = super.loadTrending(context, TagType.Theme)
        if(trending.isEmpty()) return trending
        val themeDao = getDatabase().dyThemesDao()
        val colorDao = getDatabase().dyColorsDao()
        trending.map {
            val remoteColors = colorDao.getColorsList(it.colors, TagType.Theme)
            it.colorsList = remoteColors
            themeDao.getThemeByID(it.id)?.apply {
                colorsList = colorDao.getColorsList(colors, TagType.Theme)
                it.theme = this
            }
        }
        return trending
    }

    override suspend fun getUpdatedLocalItem(uuid: String): DyThemeEntity? {
        return getDatabase().dyThemesDao().getThemeByUUID(uuid)
    }

    /**
     * The top colors are used only when there are more than 4. With exactly 4, the full color list
     * is returned instead. getTags applies the same rule.
     */
    override suspend fun getColors(context: Context): List<DyColorsEntity> {
        checkInitDb(context)
        val topColors = getDatabase().dyColorsDao().getTopColors(TagType.Theme)
        return if(topColors.size>4) topColors else {
            getDatabase().dyColorsDao().getColors(TagType.Theme)
        }
    }

    override suspend fun getCategories(context: Context): List<DyCategoryEntity> {
        checkInitDb(context)
        return getDatabase().dyCategoriesDao().getCategories(TagType.Theme)
    }

    override suspend fun getTags(context: Context): List<DyTagsEntity> {
        checkInitDb(context)
        val topTags = getDatabase().dyTagsDao().getTopTags(TagType.Theme)
        return if(topTags.size>4) topTags else {
            getDatabase().dyTagsDao().getTags(TagType.Theme)
        }
    }

    /**
     * Replaces the first top-items entry with a matching id by this object. Items not in that list
     * are left alone, and nothing is written to the database.
     */
    override fun updateItem(item: DyThemeEntity) {
        if (getTopItems().isNotEmpty()) {
            val i = getTopItems().indexOfFirst { it.id == item.id }
            if (i >= 0) getTopItems()[i] = item
        }
    }

    /**
     * The download count is raised in memory and reaches only the top-items list through
     * updateItem.
     */
    override fun updateDownloaded(item: DyThemeEntity) {
        item.apply {
            isDownloaded = true
            downloads = downloads.plus(1)
        }
        updateItem(item)
    }

    /**
     * Loads the ids in chunks of 50 and keeps each chunk's rows in the order the DAO returns them.
     * Example: 120 ids query 50, 50 and 20. Exactly 100 ids end on an empty third chunk through
     * the break.
     */
    private suspend fun getAllThemesByIds(context: Context, ids: List<Int>): List<DyThemeEntity> {
        val res = mutableListOf<DyThemeEntity>()
        var page = 0
        val chunkSize = 50

        do {
            val currentPage = ids.drop(page * chunkSize).take(chunkSize)
            if (currentPage.isEmpty()) break
            res.addAll(
                getDatabase().dyThemesDao().getThemesByIds(currentPage).map {
                    it.isDownloaded = DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
                    it.isLiked = DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id)
                    it
                }
            )
            page++
        } while (currentPage.size == chunkSize)

        return res
    }

    /**
     * Pages through the lightweight theme index 50 rows at a time until a short page, so the
     * result holds every indexed row.
     */
    private suspend fun getAllThemesIndex(context: Context): List<DyThemePageIndex> {
        checkInitDb(context)
        val indexes = mutableListOf<DyThemePageIndex>()
        var page = 0
        val pageSize = 50

        do {
            val currentPage = getDatabase().dyThemesDao().getThemesPageIndex(pageSize, page * pageSize)
            indexes.addAll(currentPage)
            page++
        } while (currentPage.size == pageSize)

        return indexes
    }

    /**
     * Collects every theme id in pages of 100. loadWishlistItems and loadLikedItems depend on this
     * to check each id against preferences.
     */
    private suspend fun getAllThemesIds(context: Context): List<Int> {
        checkInitDb(context)
        val ids = mutableListOf<Int>()
        var page = 0
        val pageSize = 100

        do {
            val currentPage = getDatabase().dyThemesDao().getThemesPageIds(pageSize, page * pageSize)
            ids.addAll(currentPage)
            page++
        } while (currentPage.size == pageSize)

        return ids
    }

    private suspend fun getAllThemesColors(colorId: Int): List<Int> {
        val themeIds = mutableListOf<Int>()
        var page = 0
        val pageSize = 80

        do {
            // Color membership is filtered in memory, not in the query, so every theme row is
            // scanned in pages of 80.
            val currentPage = getDatabase().dyThemesDao().getThemesPageColor(pageSize, page * pageSize)

            // Keep the themes that use this color
            val matchedThemes = currentPage.filter { theme ->
                theme.colors.contains(colorId)
            }

            themeIds.addAll(matchedThemes.map { it._id })
            page++
        } while (currentPage.size == pageSize)

        return themeIds
    }

    /**
     * Scans all themes in pages of 80 and keeps those whose category ids contain categoryId, as
     * getAllThemesColors does for colors.
     */
    private suspend fun getAllThemesCategory(categoryId: Int): List<Int> {
        val themeIds = mutableListOf<Int>()
        var page = 0
        val pageSize = 80

        do {
            val currentPage = getDatabase().dyThemesDao().getThemesPageCategory(pageSize, page * pageSize)

            // Keep the themes in this category
            val matchedThemes = currentPage.filter { theme ->
                theme.categories.contains(categoryId)
            }

            themeIds.addAll(matchedThemes.map { it._id })
            page++
        } while (currentPage.size == pageSize)

        return themeIds
    }

    /**
     * Scans all themes in pages of 50 and keeps those whose tag ids contain tagId. It does not
     * call checkInitDb itself, so loadRelatedByTag relies on the database already being set up.
     */
    private suspend fun getAllThemesTag(tagId: Int): List<Int> {
        val themeIds = mutableListOf<Int>()
        var page = 0
        val pageSize = 50

        do {
            val currentPage = getDatabase().dyThemesDao().getThemesPageTag(pageSize, page * pageSize)
            val matchedThemes = currentPage.filter { theme ->
                theme.tags.contains(tagId)
            }
            themeIds.addAll(matchedThemes.map { it._id })
            page++
        } while (currentPage.size == pageSize)

        return themeIds
    }

}
