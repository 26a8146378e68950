/*
 * Declares the per-type catalogue contract that DyViewModelX drives. checkInitDb comes before
 * anything else, then masters, top items, local items and paged remote items. Downloads, likes,
 * related lists and search serve the other screens.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import java.io.File

/** The catalogue of one item type (themes or wallpapers): local Room rows merged with the API. */
interface IDyRepository<T> {
    /** Base URL that relative file paths of the catalogue resolve against. */
    val storageUrl: String
    /**
     * DyViewModelX.reload sets this back to true and its canLoadMore reads it, so paging stops
     * once an implementation clears it.
     */
    var canLoadMore: Boolean
    /**
     * DyViewModelX.init sets these two flags from whether the local and remote lists came back
     * non-empty.
     */
    var localItemsLoaded: Boolean
    var remoteItemsLoaded: Boolean

    suspend fun checkInitDb(context: Context)
    suspend fun getItem(context: Context, uniqueKey: String, source: String?): T?
    suspend fun getUpdatedLocalItem(uuid: String): T?
    fun getDownloadFile(context: Context, item: T): File
    suspend fun getDownloadSize(context: Context, item: T): String
    suspend fun getDownloadUrl(context: Context, item: T): String?
    suspend fun getDownloadUrlOnly(item: T): String?
    fun onDownloaded(context: Context, item: T)
    fun updateDownloaded(item: T)
    fun updateItem(item: T)
    suspend fun likeItem(context: Context, item: T): Boolean?
    suspend fun loadRelatedItems(context: Context, item: T): List<T>
    suspend fun loadRelatedByTag(context: Context, tag: DyTagsEntity, page: Int): Any
    suspend fun loadRelatedByColor(context: Context, color: DyColorsEntity, page: Int): Any
    suspend fun loadRelatedByCreator(context: Context, creator: String, page: Int): Any
    suspend fun loadItemsByCategory(context: Context, category: DyCategoryEntity, page: Int): Any
    suspend fun searchQuery(context: Context, query: String, page: Int): Any?
    suspend fun searchLocalItems(query: String): List<Any>
    suspend fun getAllCreators(context: Context): List<String>
    suspend fun getTopCategories(): List<DyCategoryEntity>
    suspend fun getColors(context: Context): List<DyColorsEntity>
    suspend fun getCategories(context: Context): List<DyCategoryEntity>
    suspend fun getTags(context: Context): List<DyTagsEntity>
    suspend fun loadDownloads(context: Context): List<T>
    suspend fun loadWishlistItems(context: Context): List<T>
    suspend fun loadLikedItems(context: Context): List<T>
    /**
     * DyViewModelX casts the result to List<T> and copies it into DyRepository.topItems; any other
     * result leaves the top list as it was.
     */
    suspend fun getTopItems(context: Context): Any?
    fun hasEmptyItems(): Boolean
    fun loadPlayThemes(context: Context)
    suspend fun initLatestTime(context: Context, prefUpdatedTime: Long)
    suspend fun getLocalItems(context: Context): List<T>
    suspend fun appendItems()
    /**
     * onDone must run before this returns for DyViewModelX to see the page. Only Success makes the
     * model adopt the page number and total, and a null total counts as 0 pages.
     */
    suspend fun loadRemoteItems(
        context: Context, page: Int, onDone: (totalPages: Int?, items: List<T>?, connection: HttpResponse.Status, page: Int) -> Unit
    )
    suspend fun checkShouldLoadMore(items: List<T>)
    suspend fun loadRemoteMaster(context: Context): Any?
    suspend fun loadMasters(context: Context, callback: (status: HttpResponse.Status, connectionStatus: Int) -> Unit)
    suspend fun loadTrending(context: Context): List<TrendingItem>
}
