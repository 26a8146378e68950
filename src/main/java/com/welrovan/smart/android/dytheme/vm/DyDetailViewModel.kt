/*
 * Base view model for an item detail screen, working through a typed repository. init fetches one
 * item by key, passes it with its download size to the subclass's updateSize, then loads related
 * items into relatedModels. This class never writes itemModel itself; subclasses fill it. onLike
 * reads itemModel's current value, so it does nothing until a subclass has set it.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.dytheme.repository.IDyRepository
import kotlinx.coroutines.launch

abstract class DyDetailViewModel<T>(val repository: IDyRepository<T>) : ViewModel() {

    val itemModel = MutableLiveData<T?>()
    val relatedModels = MutableLiveData<List<T>>()

    protected abstract fun updateSize(context: Context, size: String, data: T)
    protected abstract fun updateLike(like: Boolean, data: T)
    abstract fun deleteFile(context: Context, item: T, callback: () -> Unit)

    fun init(context: Context, key: String, source: String?, onError: () -> Unit) {
        viewModelScope.launch {
            // Get the details of the item
            val data = repository.getItem(context, key, source ?: "")
            // A null item skips the size and related loads and calls onError instead.
            data?.let {
                // Get the size of the file
                updateSize(context, repository.getDownloadSize(context, it), it)
                // Load related items
                loadRelated(context, it)
            } ?: onError()
        }
    }

    private fun loadRelated(context: Context, item: T) {
        viewModelScope.launch {
            val items = repository.loadRelatedItems(context, item)
            relatedModels.postValue(items)
        }
    }


    fun onLike(context: Context, callback: (Boolean) -> Unit) {
        val data = itemModel.value
        data?.let {
            viewModelScope.launch {
                // A null result from likeItem is treated as not liked.
                val like = repository.likeItem(context, data) ?: false
                updateLike(like, data)
                callback(like)
            }

        }
    }

}
