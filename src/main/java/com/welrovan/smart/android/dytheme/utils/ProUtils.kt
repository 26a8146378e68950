package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Theme packages waiting to be applied. */
object ProUtils {
    /** Calls back with the theme package queued by ThemeUtils.addToQueueData, or null when none is queued. */
    @JvmStatic
    fun getQueuePackage(context: Context, callback: (String?) -> Unit) {
        val queued = context.getSharedPreferences("theme_queue", Context.MODE_PRIVATE).getString("package", null)
        callback(if (queued.isNullOrEmpty()) null else queued)
    }

    fun interface RecommendCallback {
        fun onTheme(theme: DyThemeEntity)
    }

    /** Calls back on the main thread with a stored theme whose package is not in [offered]; no call when none is left. */
    @JvmStatic
    fun getRecommendTheme(context: Context, offered: List<String>, callback: RecommendCallback) {
        CoroutineScope(Dispatchers.IO).launch {
            val theme = DyThemesDatabase.getDatabase(context).dyThemesDao().getRandomThemes()
                .firstOrNull { it.packageName !in offered && !it.isInstalled() } ?: return@launch
            withContext(Dispatchers.Main) { callback.onTheme(theme) }
        }
    }
}
