/*
 * Answers questions about locally stored themes, wallpapers and fonts, and keeps small per-item
 * flags in one SharedPreferences file. A theme name starting with "_" means a folder under the
 * app's "theme" directory, while any other name is looked up as an installed package. Wallpapers
 * are folders under "wallpaper", and fonts are plain entries under "font". The suspend functions
 * move file and preference work onto Dispatchers.IO. Several of them delegate to a plain
 * counterpart that runs on the caller's thread. Likes, wishlist entries, views and presentations
 * are stored as millisecond timestamps under keys built from an action, the TagType name and an
 * id.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.utils.getAppDir
import com.welrovan.smart.android.dytheme.utils.getPackageVersion
import com.welrovan.smart.android.dytheme.utils.isInstalled
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object DyLocalPrefRepository {

    /**
     * Keys in this file follow "<action>_<TYPE>_id_<id>", for example "liked_<TYPE>_id_42". The
     * readers below depend on that exact shape.
     */
    private const val PREF = "local_analytics"



    suspend fun isDownloadedTheme(context: Context, packName: String): Boolean =
        withContext(Dispatchers.IO) { isDownloadedThemeMain(context, packName) }

    // Names starting with "_" are downloaded themes, anything else is an installed package
    fun isDownloadedThemeMain(context: Context, iconPack: String): Boolean =
        if (!iconPack.startsWith("_")) isInstalled(context, iconPack)
        else File(getAppDir(context, "theme") , iconPack ).exists()

    /**
     * Yields images/single_wallpaper.jpg only when both the theme folder and the image exist.
     * Otherwise it yields null, which includes installed-package themes that have no folder here.
     */
    suspend fun getDownloadedThemeWallpaper(context: Context, iconPack: String): File? =
        withContext(Dispatchers.IO) {
            val appDir = getAppDir(context, "theme")
            File(appDir, iconPack).let { dir ->
                if (dir.exists()) File(dir, "images/single_wallpaper.jpg").takeIf { it.exists() } else null
            }
        }

    suspend fun getDownloadedThemeWallpaperThumb(context: Context, iconPack: String): File? =
        withContext(Dispatchers.IO) {
            val appDir = getAppDir(context, "theme")
            File(appDir, iconPack).let { dir ->
                if (dir.exists()) File(dir, "images/single_wallpaper_thumb.jpg").takeIf { it.exists() } else null
            }
        }

    suspend fun isDownloadedWallpaper(context: Context, uuid: String): Boolean =
        withContext(Dispatchers.IO) { isDownloadedWallpaperMain(context, uuid) }


    fun isDownloadedWallpaperMain(context: Context, uuid: String): Boolean {
        return File(getAppDir(context, "wallpaper"), uuid).exists()
    }

    /**
     * Collects absolute paths of the files in the theme's preview folder whose names begin with
     * "screen". They stay in listFiles order, which is not sorted. The list is empty for non-"_"
     * themes, a missing folder, or a preview folder that cannot be listed.
     */
    fun loadPreviewThemeScreens(context: Context, theme: String): List<String> {
        val result = mutableListOf<String>()
        if (!theme.startsWith("_")) {
            println("")
            return result
        }
        val appDir = getAppDir(context, "theme")
        File(appDir, theme).let { dir ->
            if (dir.exists() && dir.isDirectory) {
                File(dir, "preview").listFiles()?.forEach { f ->
                    if (f.name.startsWith("screen")) result.add(f.absolutePath)
                }
            }
        }
        return result
    }

    /**
     * Gives the same result as loadPreviewThemeScreens without the console print. It does no
     * dispatcher switch, so the file I/O runs on the calling thread.
     */
    fun loadPreviewThemeScreensIO(context: Context, theme: String): List<String> {
        val result = mutableListOf<String>()
        if (theme.startsWith("_")) {
            val appDir = getAppDir(context, "theme")
            File(appDir, theme).let { dir ->
                if (dir.exists() && dir.isDirectory) {
                    File(dir, "preview").listFiles()?.forEach { f ->
                        if (f.name.startsWith("screen")) result.add(f.absolutePath)
                    }
                }
            }
        }
        return result
    }

    /**
     * Reads "version" from theme.json for downloaded themes, or asks the package manager for
     * installed ones. With {"name":"x"} the result is 1 because the key is missing. With no
     * theme.json, or JSON that fails to parse, the result is fallback.
     */
    fun loadThemeVersion(context: Context, theme: String, fallback: Int): Int {
        if (theme.startsWith("_")) {
            val appDir = getAppDir(context, "theme")
            File(appDir, theme).let { dir ->
                if (dir.exists() && dir.isDirectory) {
                    try {
                        val configFile = File(dir, "theme.json")
                        if (configFile.exists()) {
                            val json = configFile.readText()
                            return JSONObject(json).optInt("version", 1)
                        }
                    } catch (ignored: Exception) {}
                }
                return fallback
            }
        } else {
            return getPackageVersion(context, theme)
        }
    }


    @JvmStatic
    fun getValueFromUserSettings(context: Context, key: String?, defValue: String): String {
        try {
            val uri =
                Uri.parse("content://com.welrovan.smart.android.user_preference")
            context.contentResolver.query(
                uri,
                arrayOf("value", "type"),
                "pref_key=?",
                arrayOf(key),
                null
            )?.let { c ->
                try {
                    if (c.moveToFirst()) {
                        if ("String" == c.getString(1)) return c.getString(0)
                    }
                    return defValue
                } finally {
                    // Runs on both return paths above, so the cursor is closed however the lookup
                    // ends.
                    c.close()
                }
            }
            val sharedPref = context.getSharedPreferences("_pref_screenlock", Context.MODE_PRIVATE)
            return sharedPref.getString(key, defValue) ?: defValue
        } catch (e: java.lang.Exception) {
            Log.e("TAG", "Error while get  $key", e)
        }
        return defValue
    }

    fun getIconPack(context: Context): String =
        getValueFromUserSettings(context, "pref_key__icon_pack", "com.welrovan.smart.android")

    fun getIconPackType(context: Context): String =
        getValueFromUserSettings(context, "pref_key__icon_pack_type", "package")

    /**
     * Returns preview/default_cover.webp only for a "_" theme whose folder exists and holds that
     * file. Every other case gives null.
     */
    fun getThemePreviewDlCover(context: Context, theme: String): File? {
        if (!theme.startsWith("_")) {
            return null
        }
        val appDir = getAppDir(context, "theme")
        File(appDir, theme).let { dir ->
            if (dir.exists() && dir.isDirectory) {
                return File(File(dir, "preview"), "default_cover.webp").let { if (it.exists()) it else null }
            }
        }
        return null
    }

    /**
     * Creates the wallpaper directory as a side effect, even though it only reads. It returns
     * <name>/wallpaper.jpg when that folder and file both exist.
     */
    fun getDownloadedWallpaperFileIO(context: Context, name: String): File? {
        val appDir = getAppDir(context, "wallpaper")
        appDir?.mkdirs()
        File(appDir, name).let { dir ->
            if (dir.exists()) File(dir, "wallpaper.jpg").let { if (it.exists()) return it else null }
        }
        return null
    }

    suspend fun getDownloadedWallpaperFile(context: Context, name: String): File? =
        withContext(Dispatchers.IO) { getDownloadedWallpaperFileIO(context, name) }

    suspend fun getAllDownloadedFontFiles(context: Context): List<File> =
        withContext(Dispatchers.IO) {
            // Returns every entry in the font directory, including any subfolders. The list is
            // empty when the directory is null or cannot be listed.
            getAppDir(context, "font")?.listFiles()?.toList() ?: emptyList()
        }

    suspend fun toggleViewed(context: Context, type: TagType, id: Int) {
        withContext(Dispatchers.IO) {
            val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            // Each call overwrites the key with the current time. Nothing in this object removes a
            // viewed key.
            prefs.edit().putLong("viewed_${type.name}_id_$id", System.currentTimeMillis()).apply()
        }
    }

    /** The system wallpaper id stored when the wallpaper [uuid] was applied, -1 if never. */
    fun getWallpaperId(context: Context, uuid: String): Int =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt("wallpaper_id_$uuid", -1)

    fun isLiked(context: Context, type: TagType, id: Int): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // A missing key reads as 0, so only a stored timestamp counts as liked.
        return prefs.getLong("liked_${type.name}_id_$id", 0L) > 0L
    }

    suspend fun toggleLiked(context: Context, type: TagType, id: Int, value: Boolean) {
        withContext(Dispatchers.IO) {
            val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val key = "liked_${type.name}_id_$id"
            // True stores the current time. False removes the key, so isLiked turns false and
            // loadRecommendedIds drops the id unless the item is also in the wishlist.
            prefs.edit().apply { if (value) putLong(key, System.currentTimeMillis()) else remove(key) }.apply()
        }
    }

    fun isInWishList(context: Context, type: TagType, id: Int): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return prefs.getLong("wishlist_${type.name}_id_$id", 0L) > 0L
    }

    /**
     * Mirrors toggleLiked, but with the "wishlist_" prefix that isInWishList reads.
     */
    suspend fun toggleWishList(context: Context, type: TagType, id: Int, value: Boolean) {
        withContext(Dispatchers.IO) {
            val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val key = "wishlist_${type.name}_id_$id"
            prefs.edit().apply { if (value) putLong(key, System.currentTimeMillis()) else remove(key) }.apply()
        }
    }

    /**
     * Pulls ids out of this type's liked and wishlist keys. For example, keys liked_T_id_5,
     * wishlist_T_id_5, wishlist_T_id_9 and viewed_T_id_7 give [5, 9]. The viewed key matches no
     * prefix, and distinct merges the two 5s. Suffixes that are not integers are skipped. Order
     * follows the iteration order of the preferences map.
     */
    suspend fun loadRecommendedIds(context: Context, type: TagType): List<Int> =
        withContext(Dispatchers.IO) {
            val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val prefixes = listOf("liked_${type.name}_id_", "wishlist_${type.name}_id_")
            prefs.all.keys.mapNotNull { key ->
                prefixes.firstOrNull { key.startsWith(it) }?.let { key.removePrefix(it).toIntOrNull() }
            }.distinct()
        }

    /**
     * Stamps every id with the same timestamp in a single edit. An empty list applies an edit with
     * no changes.
     */
    suspend fun markPresented(context: Context, type: TagType, ids: List<Int>) {
        withContext(Dispatchers.IO) {
            val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            prefs.edit().apply {
                ids.forEach { id -> putLong("presented_${type.name}_id_$id", now) }
            }.apply()
        }
    }


}
