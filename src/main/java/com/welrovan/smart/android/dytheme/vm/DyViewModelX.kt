/*
 * Drives one hub list. init runs the repository steps in order on viewModelScope: database first,
 * then masters, categories, trending, top items, local items and the first remote page, all
 * published through LiveData. loadMore then appends later pages through recentItems, guarded by
 * canLoadMore. page and totalPages record the last page the API confirmed, and loadingMore keeps
 * two loads from overlapping.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.model.DySectionItem
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.repository.DyRepository
import com.welrovan.smart.android.dytheme.repository.HttpResponse
import com.welrovan.smart.android.dytheme.repository.IDyRepository
import kotlinx.coroutines.launch

/**
 * The hub's list of one item type: a top section and an "explore all" section that grows page by
 * page from the API (newer than the newest stored item), after the stored items.
 */
open class DyViewModelX<T>(val repository: IDyRepository<T>) : ViewModel() {

    val loadingState = MutableLiveData<Boolean>()
    val errorState = MutableLiveData<Boolean>()
    val categories = MutableLiveData<List<DyCategoryEntity>>()
    val sections = MutableLiveData<List<DySectionItem<T>>>()
    val recentItems = MutableLiveData<List<T>>()
    val trendingList = MutableLiveData<List<TrendingItem>>()

    /**
     * Only a successful response changes page and totalPages; a failed one leaves them as they
     * were for the next try.
     */
    private var page = 0
    private var totalPages = 0
    private var loadingMore = false

    open fun printItems(prefix: String, items: List<T>) {}

    fun init(context: Context, tagType: TagType, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            loadingState.value = true
            repository.checkInitDb(context)
            repository.loadMasters(context) { _, _ -> }
            categories.value = repository.getTopCategories()
            trendingList.value = repository.loadTrending(context)
            // Only a DyRepository has topItems; for any other repository the top section stays
            // empty.
            val top = (repository as? DyRepository<T>)?.topItems
            @Suppress("UNCHECKED_CAST")
            (repository.getTopItems(context) as? List<T>)?.let { top?.apply { clear(); addAll(it) } }
            repository.loadPlayThemes(context)
            repository.initLatestTime(context, 0L)
            val local = repository.getLocalItems(context)
            repository.localItemsLoaded = local.isNotEmpty()
            // Starting at page 0 with one assumed total page makes nextPage ask for page 1,
            // whatever page an earlier init reached.
            page = 0
            totalPages = 1
            val remote = nextPage(context)
            repository.remoteItemsLoaded = remote != null && remote.isNotEmpty()
            // Server items come first, and local items equal to one of them are dropped.
            val explore = (remote.orEmpty() + local).distinct()
            printItems("init $tagType", explore)
            // Empty sections are filtered out, so with no top items the list holds only the
            // explore section.
            sections.value = listOf(
                DySectionItem(R.string.dy_section_top, 0, top?.toList().orEmpty()),
                DySectionItem(R.string.dy_explore_all, TYPE_ITEM, explore)
            ).filter { it.items.isNotEmpty() }
            val loaded = !repository.hasEmptyItems()
            // The error shows only when the repository reports empty items and the first page
            // request failed; an empty page that succeeded is not an error.
            errorState.value = !loaded && remote == null
            loadingState.value = false
            onDone(loaded)
        }
    }

    fun reload(context: Context, tagType: TagType, onDone: (Boolean) -> Unit) {
        // The flag lives on the repository, so reload turns it back on before fetching from page 1
        // again.
        repository.canLoadMore = true
        init(context, tagType, onDone)
    }

    /**
     * With totalPages at 3, init leaves page at 1, two loadMore calls bring it to 3, and then 3 <
     * 3 fails, so loading stops.
     */
    fun canLoadMore(): Boolean = repository.canLoadMore && !loadingMore && page < totalPages

    /** Appends the next page of the API's list to the "explore all" section. */
    fun loadMore(context: Context) {
        if (!canLoadMore()) return
        loadingMore = true
        viewModelScope.launch {
            loadingState.value = true
            val items = nextPage(context)
            if (items == null) errorState.value = true else recentItems.value = items
            loadingState.value = false
            loadingMore = false
        }
    }

    /** The next page, null when the request failed. */
    private suspend fun nextPage(context: Context): List<T>? {
        // result is set only if loadRemoteItems calls onDone before it returns; a call made later
        // is lost.
        var result: List<T>? = null
        repository.loadRemoteItems(context, page + 1) { total, items, status, p ->
            if (status == HttpResponse.Status.Success) {
                page = p
                totalPages = total ?: 0
                result = items.orEmpty()
            }
        }
        return result
    }

    companion object {
        /** The view type of item rows (DySectionedAdapter.TYPE_ITEM); later pages join that section. */
        private const val TYPE_ITEM = 3

        /** Caption above the trending row. */
        var topCaption: String = "Trending"
    }
}
