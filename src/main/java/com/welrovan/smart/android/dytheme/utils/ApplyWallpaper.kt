/*
 * Applies a downloaded wallpaper file as the system wallpaper off the main thread and reports
 * success or failure through a callback.
 */
package com.welrovan.smart.android.dytheme.utils

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApplyWallpaper {
    /**
     * Sets the downloaded [wallpaper] as the system wallpaper and keeps the id the system gives it
     * (read back by DyLocalPrefRepository.getWallpaperId). Calls [done] on the caller's thread.
     */
    suspend fun setWallpaper(activity: Activity, wallpaper: DyWallpaperEntity, done: (Boolean) -> Unit) {
        // Decoding the file and setting the bitmap both run on the IO dispatcher.
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                val file = DyWallpaperRepository.getInstance().getDownloadFile(activity, wallpaper)
                // A file that does not decode to a bitmap ends as false without touching the
                // wallpaper.
                val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return@runCatching false
                val manager = WallpaperManager.getInstance(activity.applicationContext)
                manager.setBitmap(bitmap)
                // getWallpaperId exists only from API 24 on, so older devices get the wallpaper
                // but no stored id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    activity.applicationContext.getSharedPreferences("local_analytics", Context.MODE_PRIVATE).edit()
                        .putInt("wallpaper_id_${wallpaper.uuid}", manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)).apply()
                }
                // Any exception, such as one from a missing file or from setBitmap, becomes false
                // through getOrDefault.
                true
            }.getOrDefault(false)
        }
        done(ok)
    }
}
