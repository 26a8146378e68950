/*
 * Theme detail view model bound to the shared theme repository instance. updateSize stores the
 * formatted size on the entity, sends a local theme-update broadcast with its uuid, and posts the
 * entity to itemModel. updateLike sets the flag and assigns itemModel directly, which LiveData
 * allows only on the main thread.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Context
import android.content.Intent
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.dytheme.utils.deleteDownload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DyThemeDetailVM : DyDetailViewModel<DyThemeEntity>(DyThemeRepository.getInstance()) {

    override fun updateSize(context: Context, size: String, data: DyThemeEntity) {
        data.fileSizeFormatted = size
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent("com.welrovan.smart.android.dytheme.action.ACTION_THEME_UPDATE").putExtra("extra_id", data.uuid))
        itemModel.postValue(data)
    }

    override fun updateLike(like: Boolean, data: DyThemeEntity) {
        data.isLiked = like
        itemModel.value = data
    }

    /**
     * The callback runs on the main dispatcher after deleteDownload returns, so it may update
     * views.
     */
    override fun deleteFile(context: Context, item: DyThemeEntity, callback: () -> Unit) {
        viewModelScope.launch {
            item.deleteDownload(context)
            withContext(Dispatchers.Main){
                callback()
            }
        }
    }

}
