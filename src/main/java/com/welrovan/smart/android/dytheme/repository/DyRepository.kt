/*
 * Holds what the theme and wallpaper repositories share. checkInitDb must run first: it opens the
 * database and seeds master data once per database instance, and concurrent callers await the same
 * seeding job. The API loaders call it before delegating to DyApiService. The protected helpers
 * merge local and server lists and turn installed packages into theme entities.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import android.content.pm.PackageInfo
import android.util.Log
import com.welrovan.smart.android.dytheme.api.DyApiService
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.Helper
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import java.io.File
import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

/** What the theme and wallpaper repositories share: the database, the top list and the master data. */
abstract class DyRepository<T> : IDyRepository<T> {

    override val storageUrl: String get() = DyApiService.filesUrl
    override var canLoadMore = true
    override var localItemsLoaded = false
    override var remoteItemsLoaded = false

    private var db: DyThemesDatabase? = null
    /**
     * Pairs the database instance with the seeding job started for it; the instance is compared by
     * identity to tell whether seeding already ran.
     */
    private var seeded: Pair<DyThemesDatabase, Deferred<Unit>>? = null

    /**
     * Throws IllegalStateException until checkInitDb has stored a database.
     */
    @get:JvmName("database")
    val database: DyThemesDatabase get() = db ?: error("checkInitDb() first")

    fun getDatabase(): DyThemesDatabase = database

    /** The top items shown first in the hub. */
    @get:JvmName("topItems")
    val topItems: MutableList<T> = mutableListOf()

    fun getTopItems(): MutableList<T> = topItems

    /** Opens the database and, once, seeds tags, categories and colours from the bundled assets. */
    override suspend fun checkInitDb(context: Context) {
        val current = DyThemesDatabase.getDatabase(context)
        db = current
        // callers that come while the seeding runs wait for it instead of reading a half-seeded database
        val seeding = synchronized(this) {
            // The job is reused when the database object is the same one, while a different
            // instance starts new seeding on the IO dispatcher. If the job failed, await rethrows
            // its error to every later caller for that database.
            seeded?.takeIf { it.first === current }?.second
                ?: CoroutineScope(Dispatchers.IO).async { logMessage("initMaster: ${Helper.initMasterInDB(context)}") }
                    .also { seeded = current to it }
        }
        seeding.await()
    }

    /** Size of the downloaded file or folder, "" when nothing is downloaded. */
    override suspend fun getDownloadSize(context: Context, item: T): String {
        // Walks the file or folder and sums the lengths of regular files only; with nothing
        // downloaded the sum is 0 and the result is "".
        val size = getDownloadFile(context, item).walkTopDown().filter { it.isFile }.sumOf { it.length() }
        if (size <= 0) return ""
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // The unit is picked by the power of 1024. For 1536 bytes the log ratio is 1.06, so group
        // is 1 and the result is "1.50 KB"; 500 bytes gives "500.00 B".
        val group = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return String.format(Locale.ENGLISH, "%.2f %s", size / 1024.0.pow(group), units[group])
    }

    override fun loadPlayThemes(context: Context) {}

    /** Trending items of [type] from the API, with their colours. */
    suspend fun loadTrending(context: Context, type: TagType): List<TrendingItem> {
        checkInitDb(context)
        return DyApiService.getTrending(context, type)
    }

    /** Fetches tags, categories and colours of [type] from the API into the database. */
    suspend fun loadMasters(
        context: Context, type: TagType,
        callback: (status: HttpResponse.Status, connectionStatus: Int) -> Unit
    ) {
        checkInitDb(context)
        val (status, code) = DyApiService.loadMaster(context, type)
        callback(status, code)
    }

    /** Local items with the server's, without repeats, shuffled, in groups of [size]. */
    protected fun List<T>.combineAndShuffle(other: List<T>, size: Int): List<List<T>> =
        (this + other).distinctBy { keyOf(it) }.shuffled().chunked(size)

    /**
     * Duplicates in combineAndShuffle are found by this key: package name for themes, uuid for
     * wallpapers, and equality for anything else. distinctBy keeps the first one, so local [a, b]
     * with server [b2, c], where b2 shares b's key, keeps b and adds c. A size of 2 then gives
     * groups of two and one.
     */
    private fun keyOf(item: T): Any? = when (item) {
        is DyThemeEntity -> item.packageName
        is DyWallpaperEntity -> item.uuid
        else -> item
    }

    /** An installed theme package other than this app. */
    protected fun Context.getInstalledPkg(packageName: String): PackageInfo? =
        if (packageName == this.packageName) null else packageInfoWithLabel(packageName)

    /** The package's info with its label resolved (fromPlayTheme names the theme after it). */
    private fun Context.packageInfoWithLabel(packageName: String): PackageInfo? =
        runCatching { packageManager.getPackageInfo(packageName, 0) }.getOrNull()?.apply {
            // Storing the loaded label as nonLocalizedLabel makes later label lookups on this info
            // return it directly. A package that is not installed gives null through runCatching.
            applicationInfo?.let { it.nonLocalizedLabel = it.loadLabel(packageManager) }
        }

    /** The installed icon pack in use, when it is another package. */
    protected fun Context.getIconTheme(): DyThemeEntity? =
        getInstalledPkg(DyLocalPrefRepository.getIconPack(applicationContext))
            ?.let { DyThemeEntity.fromPlayTheme(it).apply { isDownloaded = true } }

    /** This app's own theme. */
    protected fun Context.getPlayTheme(): DyThemeEntity? =
        packageInfoWithLabel(packageName)?.let { DyThemeEntity.fromPlayTheme(it).apply { isDownloaded = true } }

    companion object {
        fun logMessage(message: String) {
            Log.d("DyRepository", message)
        }
    }
}
