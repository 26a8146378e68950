/*
 * Adapts the detail model to wallpapers. Size and like changes are written onto the entity and
 * published again, and deletion runs as a coroutine before the screen's callback.
 */
package com.welrovan.smart.android.dytheme.vm

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.utils.deleteDownload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DyWallpaperDetailVM : DyDetailViewModel<DyWallpaperEntity>(DyWallpaperRepository.getInstance()) {

    override fun updateSize(context: Context, size: String, data: DyWallpaperEntity) {
        data.fileSizeFormatted = size
        // postValue lets the size come from a background thread, whereas updateLike sets value and
        // so must run on the main thread.
        itemModel.postValue(data)
    }

    override fun updateLike(like: Boolean, data: DyWallpaperEntity) {
        data.isLiked = like
        itemModel.value = data
    }

    override fun deleteFile(context: Context, item: DyWallpaperEntity, callback: () -> Unit) {
        viewModelScope.launch {
            // The callback runs only after deleteDownload has finished.
            item.deleteDownload(context)
            // The detail screen clears the flag and tells the lists (ACTION_WALLPAPER_DELETE) in the callback.
            withContext(Dispatchers.Main) { callback() }
        }
    }
}
