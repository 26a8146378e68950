/*
 * Reads the queued theme package from private preferences and turns installed theme packages into
 * theme entities. getPackages and getTime reach the context through LauncherAppState and return
 * empty results before it exists. getRecommendTheme picks a stored theme on a background coroutine
 * and hands it to the main thread.
 */
package com.welrovan.smart.android.dytheme.utils

import android.content.Context
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.pm.PackageManager
import com.welrovan.smart.android.LauncherAppState

/** Theme packages waiting to be applied. */
object ProUtils {
    /** Calls back with the theme package queued by ThemeUtils.addToQueueData, or null when none is queued. */
    @JvmStatic
    fun getQueuePackage(context: Context, callback: (String?) -> Unit) {
        val queued = context.getSharedPreferences("theme_queue", Context.MODE_PRIVATE).getString("package", null)
        // An empty stored string counts as nothing queued. The callback runs before this returns,
        // and getPackages relies on that to read the value right after.
        callback(if (queued.isNullOrEmpty()) null else queued)
    }

    fun interface RecommendCallback {
        fun onTheme(theme: DyThemeEntity)
    }

    /** Calls back on the main thread with a stored theme whose package is not in [offered]; no call when none is left. */
    @JvmStatic
    fun getRecommendTheme(context: Context, offered: List<String>, callback: RecommendCallback) {
        // This scope belongs to no screen, so the lookup finishes even if the caller has gone
        // away.
        CoroutineScope(Dispatchers.IO).launch {
            val theme = DyThemesDatabase.getDatabase(context).dyThemesDao().getRandomThemes()
                .firstOrNull { it.packageName !in offered && !it.isInstalled() } ?: return@launch
            withContext(Dispatchers.Main) { callback.onTheme(theme) }
        }
    }

    /** The queued theme packages (ThemeUtils.addToQueueData), empty before the launcher's state exists. */
    fun getPackages(): List<String> {
        val context = LauncherAppState.getInstance()?.context ?: return emptyList()
        var queued: String? = null
        getQueuePackage(context) { queued = it }
        return listOfNotNull(queued)
    }

    /** When the theme package was installed, 0 when it is not installed. */
    fun getTime(packageName: String): Long {
        val context = LauncherAppState.getInstance()?.context ?: return 0L
        return try {
            // The install time is in milliseconds since the epoch.
            context.packageManager.getPackageInfo(packageName, 0).firstInstallTime
        } catch (e: PackageManager.NameNotFoundException) {
            0L
        }
    }

    /** The installed theme package as a theme (its label as name, [time] as its date), null when not installed. */
    fun getExternalCMMTheme(context: Context, packageName: String, time: Long): DyThemeEntity? {
        val pm = context.packageManager
        val info = try {
            pm.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return null
        }
        // Falls back to the package name when the info carries no application info.
        val label = info.applicationInfo?.let { pm.getApplicationLabel(it).toString() } ?: packageName
        // copy gives a new entity with the label as its name, and createdAt is then set on that
        // copy.
        return DyThemeEntity.fromPlayTheme(info).copy(name = label).apply { createdAt = time }
    }
}
