/*
 * Serves wallpaper data by combining three sources: the local database reached through the base
 * class's `database` DAOs, the remote API in DyApiService, and per-item flags kept by
 * DyLocalPrefRepository. Most reads call checkInitDb, load rows from a DAO, and then set
 * isDownloaded and isLiked on each row from the preferences, because those flags are held outside
 * the rows. For tag, color, category and creator listings, page 1 merges local matches with the
 * first server page, while later pages go straight to the server. localLastTime, set by
 * initLatestTime, is shared state read by getLocalItems and loadRemoteItems, so initLatestTime has
 * to run before them. A single shared instance is exposed through the companion object.
 */
package com.welrovan.smart.android.dytheme.repository

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperPageIndex
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.dytheme.utils.getAppDir
import com.welrovan.smart.android.dytheme.utils.toDyWallpaper
import com.welrovan.smart.android.dytheme.utils.toWallpaperUrl
import java.io.File
import java.util.Locale
import org.json.JSONObject
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DyWallpaperRepository : DyRepository<DyWallpaperEntity>() {

    /**
     * Newest wallpaper time found in the local database, in milliseconds. Zero means no time is
     * known: getLocalItems then returns an empty list, and loadRemoteItems sends zero to the
     * server.
     */
    private var localLastTime = 0L

    /**
     * Marks the item downloaded, which also refreshes its entry in topItems, and then sends the
     * uuid as a local broadcast so screens in the same process can refresh. A
     * LocalBroadcastManager broadcast never leaves the app.
     */
    override fun onDownloaded(context: Context, item: DyWallpaperEntity) {
        updateDownloaded(item)
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent("com.welrovan.smart.android.dytheme.action.ACTION_WALLPAPER_DOWNLOAD").putExtra(
                "extra_id", item.uuid
            )
        )
    }

    /**
     * Formats the size of a downloaded file in 1024-based units. It uses the base implementation
     * when the item is not flagged downloaded, the file is missing, or the file is empty, because
     * log10 of zero cannot pick a unit.
     */
    override suspend fun getDownloadSize(context: Context, item: DyWallpaperEntity): String {
        if (item.isDownloaded) {
            val file = File(item.filePath)
            if (file.exists()) {
                val size = file.length()
                if (size > 0) {
                    val units = arrayOf("B", "KB", "MB", "GB", "TB")
                    // digitGroups is the whole part of log base 1024 of the size and picks the
                    // unit. For example, 3,500,000 bytes gives 6.544 / 3.010 ≈ 2.17, so 2 selects
                    // MB, and 3,500,000 / 1,048,576 prints as "3.34 MB". Locale.ENGLISH keeps the
                    // decimal separator a dot.
                    val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
                    return String.format(
                        Locale.ENGLISH,
                        "%.2f %s",
                        size / 1024.0.pow(digitGroups),
                        units[digitGroups]
                    )
                }
            }
        }
        return super.getDownloadSize(context, item)
    }

    /**
     * Loads the shared trending list for wallpapers and enriches each entry in place: it resolves
     * the entry's color ids to color entities and attaches the stored wallpaper when a row with
     * that id exists. Entries without a local row keep their previous wallpaper value.
     */
    override suspend fun loadTrending(context: Context): List<TrendingItem> {
        val items = loadTrending(context, TagType.Wallpaper)
        if (items.isNotEmpty()) {
            val dao = database.dyWallpapersDao()
            val daoColors = database.dyColorsDao()
            items.onEach { item ->
                item.colorsList = daoColors.getColorsList(item.colors, TagType.Wallpaper)
                val wallpaper = dao.getWallpaperByID(item.id)
                if (wallpaper != null)
                    item.wallpaper = wallpaper
            }
        }
        return items
    }

    /**
     * Reads the stored row by uuid as it is, without setting the preference-based flags.
     */
    override suspend fun getUpdatedLocalItem(uuid: String): DyWallpaperEntity? {
        return database.dyWallpapersDao().getWallpaperByUUID(uuid)
    }

    /**
     * When online, the server result is stored through insertOrUpdate and becomes the response. If
     * that produces nothing, the row stored under uniqueKey is used instead. When offline, only
     * the stored row is read. Fallback rows get views raised on the returned object.
     */
    override suspend fun getItem(
        context: Context, uniqueKey: String, source: String?
    ): DyWallpaperEntity? {
        checkInitDb(context)
        val item = if (isNetworkAvailable(context)) {
            var response =
                DyApiService.loadWallpaper(context, uniqueKey, source) { js ->
                    return@loadWallpaper js?.getAsJsonArray("data")?.firstOrNull()?.let {
                        database.dyWallpapersDao().insertOrUpdate(JSONObject(it.toString()).toDyWallpaper(0))
                    }
                }
            if (response == null) {
                response = database.dyWallpapersDao().getWallpaper(uniqueKey)?.apply {
                    views++
                }
            }
            response
        } else{
            Log.e("ID=>",uniqueKey)
            database.dyWallpapersDao().getWallpaper(uniqueKey)?.apply { views++ }
        }
        // A found item is marked viewed, both on the object and in the preferences by serverId,
        // and its liked and downloaded flags are refreshed. It is then placed into topItems. Its
        // category, color and tag id lists are resolved into entities only after updateItem has
        // run.
        if (item != null) {
            item.isViwed = true
            DyLocalPrefRepository.toggleViewed(context, TagType.Wallpaper, item.serverId)
            item.apply {
                isDownloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, uuid)
                isLiked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, id)
            }
            updateItem(item)
            item.categoriesList = database.dyCategoriesDao().getCategoriesList(
                item.categories,
                TagType.Wallpaper
            )
            item.colorsList = database.dyColorsDao().getColorsList(
                item.colors,
                TagType.Wallpaper
            )
            item.tagsList =
                database.dyTagsDao().getTagsList(item.tags, TagType.Wallpaper)
        }
        return item
    }

    /**
     * Uses the top colors unless there are four or fewer. In that case the full color list is
     * loaded instead, so three top colors still yield every color.
     */
    override suspend fun getColors(context: Context): List<DyColorsEntity> {
        checkInitDb(context)
        var colors = database.dyColorsDao().getTopColors(TagType.Wallpaper)
        if (colors.size <= 4) {
            colors = database.dyColorsDao().getColors(TagType.Wallpaper)
        }
        return colors
    }

    override suspend fun getCategories(context: Context): List<DyCategoryEntity> {
        return database.dyCategoriesDao().getCategories(TagType.Wallpaper)
    }

    /**
     * Same rule as getColors: four or fewer top tags fall back to the full tag list.
     */
    override suspend fun getTags(context: Context): List<DyTagsEntity> {
        checkInitDb(context)
        var tags = database.dyTagsDao().getTopTags(TagType.Wallpaper)
        if (tags.size <= 4) {
            tags = database.dyTagsDao().getTags(TagType.Wallpaper)
        }
        return tags
    }

    override fun getDownloadFile(context: Context, item: DyWallpaperEntity): File {
        val dir = (context.getAppDir("wallpaper")).let {
            File(it, item.uuid)
        }
        // The per-wallpaper folder is named by uuid so each download gets its own "wallpaper.jpg"
        // without overwriting another. It is made by the download only: its presence marks the
        // wallpaper downloaded (isDownloadedWallpaper, loadDownloads).
        return File(dir, "wallpaper.jpg")
    }

    /**
     * Builds the URL from the stored filePath without contacting the server.
     */
    override suspend fun getDownloadUrlOnly(item: DyWallpaperEntity): String? {
        return item.filePath.toWallpaperUrl()
    }

    /**
     * Asks the server for a download path under "data". A non-empty answer is converted to a URL.
     * A null or empty answer falls back to the stored filePath.
     */
    override suspend fun getDownloadUrl(context: Context, item: DyWallpaperEntity): String? {
        DyApiService.downloadWallpaper(context, item.serverId) { js ->
            return@downloadWallpaper js?.get("data")?.asString
        }?.let {
            if (it.isNotEmpty()) return it.toWallpaperUrl()
        }
        return item.filePath.toWallpaperUrl()
    }

    /**
     * Sets localLastTime from the newest stored wallpaper. canLoadMore becomes false only when
     * both times are known and the preference time is not newer. For example, a preference time of
     * 1000 and a local time of 1200 give false, while a preference time of 0 always gives true.
     */
    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
        checkInitDb(context)
        localLastTime = database.dyWallpapersDao().getLatestWallpaperTime() ?: 0
        logMessage("Wallpaper Last Time =>  $localLastTime  :${localLastTime.convertMillisToISO8601()} --server $prefUpdatedTime : ${prefUpdatedTime.convertMillisToISO8601()}")
        canLoadMore = !(prefUpdatedTime != 0L && localLastTime != 0L && prefUpdatedTime <= localLastTime)
    }

    override suspend fun searchLocalItems(query: String): List<DyWallpaperPageIndex> {
        return database.dyWallpapersDao().searchWallpapersIndex(query)
    }

    /**
     * Returns the rows the DAO yields for localLastTime, with preference flags set and shuffled so
     * the order changes on each call. A zero localLastTime, meaning no rows or initLatestTime not
     * yet run, returns nothing.
     */
    override suspend fun getLocalItems(context: Context): List<DyWallpaperEntity> {
        return if (localLastTime == 0L) {
            emptyList()
        } else {
            val dao = database.dyWallpapersDao()
            dao.getAllWallpapersFrom(localLastTime).onEach { item ->
                item.isDownloaded =
                    DyLocalPrefRepository.isDownloadedWallpaper(context, item.uuid)
                item.isLiked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, item.id)
            }.shuffled()
        }
    }

    override suspend fun loadRemoteItems(
        context: Context, page: Int, onDone: (
            totalPages: Int?,
            items: List<DyWallpaperEntity>?,
            connection: HttpResponse.Status,
            page: Int
        ) -> Unit
    ) {
        // Forwards localLastTime with the page. The callback receives total pages, items,
        // connection status and page number.
        DyApiService.getWallpapers(context, page, localLastTime, onDone)
    }

    override suspend fun checkShouldLoadMore(items: List<DyWallpaperEntity>) {
    }

    override suspend fun loadRemoteMaster(context: Context): HttpResponse.Status? {
        return DyApiService.loadWallpaperMaster(context)
    }

    /**
     * Delegates to the shared base implementation with TagType.Wallpaper.
     */
    override suspend fun loadMasters(context: Context, callback: (status: HttpResponse.Status, connectionStatus: Int) -> Unit) {
        loadMasters(context, TagType.Wallpaper, callback)
    }

    /**
     * Ranks every stored wallpaper by overlap with the given item: 8 points per shared color, 7
     * per shared tag and 5 per shared category. For example, 2 shared colors, 1 tag and no
     * categories score 16 + 7 = 23. Zero scores are dropped, and the rest are loaded by id,
     * highest score first. sortedByDescending is stable, so equal scores keep their scan order.
     */
    override suspend fun loadRelatedItems(
        context: Context,
        item: DyWallpaperEntity
    ): List<DyWallpaperEntity> {
        checkInitDb(context)
        var list = ArrayList<Pair<Int, Int>>()
        var limit = 50
        var offset = 0
        while (true) {
            val filteredItems = database.dyWallpapersDao().getWallpapersPageForRanking(
                size = limit,
                offset = offset,
            ).onEach { current ->
                // The current item is not ranked, but it stays in the page for the paging below.
                if (current._id == item.id) return@onEach
                val matchedColorCount = current.colors.count { item.colors.contains(it) }
                val matchedTagsCount = current.tags.count { item.tags.contains(it) }
                val matchedCategoriesCount = current.categories.count { item.categories.contains(it) }
                val totalRank = (matchedColorCount * 8) + (matchedTagsCount * 7) + (matchedCategoriesCount * 5)
                if (totalRank > 0) {
                    list.add(current._id to totalRank)
                }
            }
            // offset advances by the rows actually returned. A page shorter than 50, including an
            // empty one, ends the scan. A table whose size is an exact multiple of 50 therefore
            // costs one extra empty query.
            offset += filteredItems.size
            // A short page ends the scan.
            if (filteredItems.size != limit) {
                // Returning early skips the id lookup when nothing scored.
                if (list.isEmpty()) {
                    return emptyList()
                }
                return getAllWallpapersByIds(
                    context,
                    list.sortedByDescending { it.second }.map { it.first }
                )
            }
        }
    }

    /**
     * Returns Any. For page 2 and later it returns whatever the server call returns. For page 1 it
     * returns Pair(list, page), holding only local matches when offline. Online, that list is
     * combineAndShuffle of the local matches and the first server page with a chunk size of 50,
     * taking its first list, or the local list when it yields none.
     */
    override suspend fun loadRelatedByTag(context: Context, tag: DyTagsEntity, page: Int): Any {
        if (page > 1) {
            // Direct server call
            return DyApiService.getWallpapersByTypeId(
                context,
                QueryType.TAG,
                tag.remoteId,
                page
            )
        }

        checkInitDb(context)
        val localItems = getAllWallpapersByIds(context, getAllWallpapersTag(tag.remoteId))
        val isOnline = isNetworkAvailable(context)
        if (!isOnline) {
            return Pair(localItems, page)
        }

        //Load local & server items
        return withContext(Dispatchers.IO) {
            val servers = ArrayList<DyWallpaperEntity>()
            // servers is read right after this call returns, so only items delivered to the
            // callback before then are merged. Failed or empty responses add nothing.
            DyApiService.getWallpapersByTypeId(
                context,
                QueryType.TAG,
                tag.remoteId,
                page,
                isInitial = true
            ) { totalPages, items, connection, pageIndex ->
                if (connection == HttpResponse.Status.Success && !items.isNullOrEmpty()) {
                    servers.addAll(items)
                }
            }
            val finalItems = localItems.combineAndShuffle(
                servers,
                50
            ).getOrNull(0) ?: localItems

            Pair(finalItems, page)
        }
    }

    /**
     * Same flow as loadRelatedByTag, but it matches the color id with QueryType.COLOR.
     */
    override suspend fun loadRelatedByColor(context: Context, color: DyColorsEntity, page: Int): Any {
        if (page > 1) {
            // Direct server call
            return DyApiService.getWallpapersByTypeId(
                context,
                QueryType.COLOR,
                color.remoteId,
                page
            )
        }

        checkInitDb(context)
        val localItems = getAllWallpapersByIds(context, getAllWallpapersColors(color.remoteId))
        val isOnline = isNetworkAvailable(context)
        if (!isOnline) {
            return Pair(localItems, page)
        }

        //Load local & server items
        return withContext(Dispatchers.IO) {
            val servers = ArrayList<DyWallpaperEntity>()
            DyApiService.getWallpapersByTypeId(
                context,
                QueryType.COLOR,
                color.remoteId,
                page,
                isInitial = true
            ) { totalPages, items, connection, pageIndex ->
                if (connection == HttpResponse.Status.Success && !items.isNullOrEmpty()) {
                    servers.addAll(items)
                }
            }
            val finalItems = localItems.combineAndShuffle(
                servers,
                50
            ).getOrNull(0) ?: localItems

            Pair(finalItems, page)
        }
    }

    override suspend fun getAllCreators(context: Context): List<String> {
        checkInitDb(context)
        return database.dyWallpapersDao().getCreators()
    }

    /**
     * Same flow as the tag listing, but local matches come from the creator query. distinctBy
     * keeps the first row for each id, so repeated rows appear once before merging.
     */
    override suspend fun loadRelatedByCreator(context: Context, creator: String, page: Int): Any {
        if (page > 1) {
            // Direct server call
            return DyApiService.getWallpapersByAuthorName(
                context,
                creator,
                page
            )
        }

        checkInitDb(context)
        val localItems = database.dyWallpapersDao().getAllWallpapersByCreator(creator).distinctBy {
            it.id
        }
        val isOnline = isNetworkAvailable(context)
        if (!isOnline) {
            return Pair(localItems, page)
        }

        //Load local & server items
        return withContext(Dispatchers.IO) {
            val servers = ArrayList<DyWallpaperEntity>()
            DyApiService.getWallpapersByAuthorName(
                context,
                creator,
                page,
                isInitial = true
            ) { totalPages, items, connection, pageIndex ->
                if (connection == HttpResponse.Status.Success && !items.isNullOrEmpty()) {
                    servers.addAll(items)
                }
            }
            val finalItems = localItems.combineAndShuffle(
                servers,
                50
            ).getOrNull(0) ?: localItems

            Pair(finalItems, page)
        }
    }

    /**
     * Category remoteId 16 is always served by getLatestWallpapers for every page, or as an empty
     * Pair when offline. Other categories return an empty Pair when offline on later pages, which
     * the tag and color paths do not do. Page 1 follows the same local-plus-server merge.
     */
    override suspend fun loadItemsByCategory(context: Context, category: DyCategoryEntity, page: Int): Any {
        if (category.remoteId == 16) {
            if (!isNetworkAvailable(context)) {
                return Pair(listOf<DyWallpaperEntity>(), page)
            }
            return DyApiService.getLatestWallpapers(context, page)
        } else if (page > 1) {
            // Direct server call
            if (!isNetworkAvailable(context)) {
                return Pair(emptyList<DyWallpaperEntity>(), page)
            }
            return DyApiService.getWallpapersByTypeId(
                context,
                QueryType.CATEGORY,
                category.remoteId,
                page
            )
        }

        checkInitDb(context)
        val localItems = getAllWallpapersByIds(context, getAllWallpapersCategory(category.remoteId))
        val isOnline = isNetworkAvailable(context)
        if (!isOnline) {
            return Pair(localItems, page)
        }

        //Load local & server items
        return withContext(Dispatchers.IO) {
            val servers = ArrayList<DyWallpaperEntity>()
            DyApiService.getWallpapersByTypeId(
                context,
                QueryType.CATEGORY,
                category.remoteId,
                page,
                isInitial = true
            ) { totalPages, items, connection, pageIndex ->
                if (connection == HttpResponse.Status.Success && !items.isNullOrEmpty()) {
                    servers.addAll(items)
                }
            }
            val finalItems = localItems.combineAndShuffle(
                servers,
                50
            ).getOrNull(0) ?: localItems

            Pair(finalItems, page)
        }
    }

    override suspend fun searchQuery(
        context: Context, query: String,
        page: Int
    ): Any? {
        return DyApiService.searchWallpaperQuery(context, query, page)
    }

    /**
     * Returns three states. null means an existing like was removed, locally only and without any
     * network call. false means the device was offline or the server sent no non-empty "data".
     * true means the like was recorded, the likes count was raised, and the preference was stored.
     */
    override suspend fun likeItem(
        context: Context,
        item: DyWallpaperEntity
    ): Boolean? {
        if (item.isLiked) {
            item.isLiked = false
            updateItem(item)
            DyLocalPrefRepository.toggleLiked(context, TagType.Wallpaper, item.id, false)
            return null
        }

        if (!isNetworkAvailable(context)) {
            return false
        }
        DyApiService.likeWallpaper(context, item.serverId) { js ->
            return@likeWallpaper js?.get("data")?.asString
        }?.let {
            if (it.isNotEmpty()) {
                item.likes++
                item.isLiked = true
                updateItem(item)
                DyLocalPrefRepository.toggleLiked(context, TagType.Wallpaper, item.id, true)
                return true
            }
        }
        return false
    }

    /**
     * Walks the whole index, keeps the rows whose uuid the preferences mark as downloaded, and
     * loads them with one DAO call. isDownloaded is set to true directly because the filter
     * already guarantees it.
     */
    override suspend fun loadDownloads(context: Context): List<DyWallpaperEntity> {
        checkInitDb(context)
        val selectedItemIDs = getAllWallpapersIndex(context).filter {
            DyLocalPrefRepository.isDownloadedWallpaper(
                context,
                it.uuid
            )
        }.map { it._id }.toMutableList()
        val result =
            database.dyWallpapersDao().getAllWallpapersByIds(selectedItemIDs).map { wallpaper ->
                wallpaper.isLiked = DyLocalPrefRepository.isLiked(
                    context,
                    TagType.Wallpaper,
                    wallpaper.id
                )
                wallpaper.isDownloaded = true
                wallpaper
            }

        // getWallpaperId exists from API level 24. The lazy currentId queries WallpaperManager at
        // most once and only when sorting compares. Errors or an unsupported device give 0.
        // Sorting by a Boolean in descending order puts matches first and keeps the rest in their
        // order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val currentId by lazy {
                runCatching {
                    WallpaperManager.getInstance(context.applicationContext).let {
                        if (it.isWallpaperSupported) it.getWallpaperId(
                            WallpaperManager.FLAG_SYSTEM
                        ) else 0
                    }
                }.getOrNull() ?: 0
            }

            // The wallpaper currently set on the system comes first
            return result.sortedByDescending { wallpaper ->
                DyLocalPrefRepository.getWallpaperId(context, wallpaper.uuid) == currentId
            }
        } else return result
    }

    /**
     * associateWith maps each id to its wishlist flag, so a repeated id appears only once. Only
     * the ids flagged true are then loaded in chunks and given fresh flags.
     */
    override suspend fun loadWishlistItems(context: Context): List<DyWallpaperEntity> {
        checkInitDb(context)
        val selectedItemIDs = getAllWallpapersIds(context).associateWith {
            DyLocalPrefRepository.isInWishList(
                context,
                TagType.Wallpaper,
                it
            )
        }.filter { it.value }.map { it.key }.toList()
        return getAllWallpapersByIds(context, selectedItemIDs).map { wallpaper ->
                wallpaper.isLiked = DyLocalPrefRepository.isLiked(
                    context,
                    TagType.Wallpaper,
                    wallpaper.id
                )
                wallpaper.isDownloaded =
                    DyLocalPrefRepository.isDownloadedWallpaper(context, wallpaper.uuid)
                wallpaper
            }
    }

    /**
     * Same as the wishlist, but it keeps liked ids and sets isLiked to true directly because the
     * filter guarantees it.
     */
    override suspend fun loadLikedItems(context: Context): List<DyWallpaperEntity> {
        checkInitDb(context)
        val selectedItemIDs = getAllWallpapersIds(context).associateWith {
            DyLocalPrefRepository.isLiked(
                context,
                TagType.Wallpaper,
                it
            )
        }.filter { it.value }.map { it.key }.toList()
        return getAllWallpapersByIds(context, selectedItemIDs).map { wallpaper ->
                wallpaper.isLiked = true
                wallpaper.isDownloaded =
                    DyLocalPrefRepository.isDownloadedWallpaper(context, wallpaper.uuid)
                wallpaper
            }
    }

    /**
     * Loads ids in chunks of 50 to keep each query's id list bounded. For example, 120 ids become
     * queries of 50, 50 and 20, and the short chunk ends the loop. With exactly 100 ids, the third
     * drop is empty and breaks before querying. Empty input runs no query.
     */
    private suspend fun getAllWallpapersByIds(
        context: Context,
        ids: List<Int>
    ): List<DyWallpaperEntity> {
        val res = ArrayList<DyWallpaperEntity>()
        var start = 0
        do {
            val list = ids.drop(start).take(50)
            if (list.isEmpty()) {
                break
            }
            database.dyWallpapersDao().getWallpapersByIds(
                list
            ).map { wallpaper ->
                wallpaper.isDownloaded =
                    DyLocalPrefRepository.isDownloadedWallpaper(context, wallpaper.uuid)
                wallpaper.isLiked =
                    DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, wallpaper.id)
                wallpaper
            }.let {
                res.addAll(it)
                // start advances by the ids requested, not by the rows returned, so ids with no
                // row do not shift the window.
                start += list.size
                if (list.size != 50) {
                    break
                }
            }
        } while (true)

        return res
    }

    /**
     * Reads the full page index into memory, 50 rows per query, until a short page arrives.
     */
    private suspend fun getAllWallpapersIndex(
        context: Context
    ): List<DyWallpaperPageIndex> {
        checkInitDb(context)
        val res = ArrayList<DyWallpaperPageIndex>()
        var offset = 0
        val size = 50
        while (true) {
            val page = database.dyWallpapersDao().getWallpapersPageIndex(
                size = size,
                offset = offset
            )
            res.addAll(page)
            offset += page.size
            if (page.size != size) {
                break
            }
        }
        return res
    }

    /**
     * Reads every wallpaper id, 100 per query, stopping at the first short page.
     */
    private suspend fun getAllWallpapersIds(
        context: Context
    ): List<Int> {
        checkInitDb(context)
        val res = ArrayList<Int>()
        var offset = 0
        val size = 100
        while (true) {
            val page = database.dyWallpapersDao().getWallpapersPageIds(
                size = size,
                offset = offset
            )
            res.addAll(page)
            offset += page.size
            if (page.size != size) {
                break
            }
        }
        return res
    }

    /**
     * The DAO page is filtered in memory for colorId. offset advances by the rows read rather than
     * the matches, so filtering never skips or repeats rows. For example, a page of 80 rows with 3
     * matches still moves offset by 80.
     */
    private suspend fun getAllWallpapersColors(
        colorId: Int
    ): List<Int> {
        val res = ArrayList<Int>()
        var offset = 0
        val size = 80
        while (true) {
            val page = database.dyWallpapersDao().getWallpapersPageColor(
                size = size,
                offset = offset
            )
            res.addAll(page.filter {
                it.colors.contains(colorId)
            }.map { it._id }.toList())
            offset += page.size
            if (page.size != size) {
                break
            }
        }
        return res
    }

    /**
     * Same paged, in-memory filter as getAllWallpapersColors, applied to category ids.
     */
    private suspend fun getAllWallpapersCategory(
        categoryId: Int
    ): List<Int> {
        val res = ArrayList<Int>()
        var offset = 0
        val size = 80
        while (true) {
            val page = database.dyWallpapersDao().getWallpapersPageCategory(
                size = size,
                offset = offset
            )
            res.addAll(page.filter {
                it.categories.contains(categoryId)
            }.map { it._id }.toList())
            offset += page.size
            if (page.size != size) {
                break
            }
        }
        return res
    }

    /**
     * Same paged, in-memory filter, applied to tag ids with pages of 50.
     */
    private suspend fun getAllWallpapersTag(
        tagId: Int
    ): List<Int> {
        val res = ArrayList<Int>()
        var offset = 0
        val size = 50
        while (true) {
            val page = database.dyWallpapersDao().getWallpapersPageTag(
                size = size,
                offset = offset
            )
            res.addAll(page.filter {
                it.tags.contains(tagId)
            }.map { it._id }.toList())
            offset += page.size
            if (page.size != size) {
                break
            }
        }
        return res
    }

    /**
     * Replaces the first topItems entry with the same id by the given object, so later reads of
     * topItems see its current flags. It does nothing when there is no match and touches only
     * topItems.
     */
    override fun updateItem(item: DyWallpaperEntity) {
        if (topItems.isNotEmpty()) {
            var index: Int = -1
            for ((i, obj) in topItems.withIndex()) {
                if (obj.id == item.id) {
                    index = i
                    break
                }
            }
            if (index >= 0) {
                topItems[index] = item
            }
        }
    }

    override fun hasEmptyItems(): Boolean {
        // True when nothing has been loaded from any source.
        return topItems.isEmpty() && !remoteItemsLoaded && !localItemsLoaded
    }

    override suspend fun getTopItems(context: Context): HttpResponse.Status? {
        return DyApiService.getTopWallpaper(context)
    }

    override suspend fun appendItems() {
        // Nothing to do
    }

    /**
     * Marks the item downloaded and raises its download counter on the object, then places it into
     * topItems.
     */
    override fun updateDownloaded(item: DyWallpaperEntity) {
        item.isDownloaded = true
        item.downloads++
        updateItem(item)
    }

    /**
     * Keeps categories with a count above 1, and keeps remoteId 16 whatever its count. A category
     * with a count of 1 is therefore left out unless it is 16.
     */
    override suspend fun getTopCategories(): List<DyCategoryEntity> {
        return database.dyCategoriesDao().getCategories(TagType.Wallpaper)
            .filter { it.count > 1 || it.remoteId == 16 }.toList()
    }

    companion object {

        private const val LOG_TAG = "DyWallpaperRepository"

        /**
         * Without JvmName, the property's JVM getter would be getInstance(), which would clash
         * with the explicit getInstance() below. Java callers therefore see instance().
         */
        @get:JvmName("instance")
        val instance: IDyRepository<DyWallpaperEntity> = DyWallpaperRepository()
        fun getInstance() = instance
    }
}
