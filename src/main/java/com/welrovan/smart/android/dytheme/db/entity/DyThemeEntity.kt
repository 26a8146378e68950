/*
 * Stores one theme as a Room row in dyThemes, with list-valued columns for screenshots, tags,
 * categories, colors and locality. Rows come from the primary constructor, from the secondary
 * constructor, which turns null lists into empty ones, or from fromPlayTheme for installed
 * packages. Fields marked @Ignore hold per-session state that is not persisted and that callers
 * must fill in, such as isDownloaded, which both isInstalled and checkIfNeedsUpdate read. toJSon
 * serializes the stored fields, and checkIfNeedsUpdate works out once whether a newer version
 * exists and caches the answer.
 */
package com.welrovan.smart.android.dytheme.db.entity

import android.content.Context
import android.content.pm.PackageInfo
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import org.json.JSONArray
import org.json.JSONObject

/**
 * The _id key auto-generates, so passing id 0 on insert lets Room assign a new one; isPro, isTop
 * and synced are kept as Int flags rather than Booleans.
 */
@Entity(tableName = "dyThemes")
data class DyThemeEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Int = 0,
    val serverId: Int,
    val uuid: String,
    val version: Int,
    val name: String,
    val packageName: String,
    val creator: String,
    val thumb: String,
    var downloads: Int = 0,
    var views: Int = 0,
    var likes: Int = 0,
    var status: Int = 1,
    val screens: List<String> = emptyList(),
    val tags: List<Int> = emptyList(),
    val categories: List<Int> = emptyList(),
    val colors: List<Int> = emptyList(),
    val locality: List<String> = emptyList(),
    val isPro: Int = 0,
    val icon: String,
    val promo: String,
    val filePath: String,
    val rating: Float,
    @ColumnInfo(name = "updated_at") var updatedAt: Long,
    @ColumnInfo(name = "created_at") var createdAt: Long,
    var isTop: Int = 0,
    val sourceId: Int = 0,
    val minSdk: Int = 17,
    val ratio: Float,
    var synced: Int,
    @ColumnInfo(name = "local_created_at") var localCreatedAt: Long = 0,
    @ColumnInfo(name = "local_updated_at") var localUpdatedAt: Long = 0,
    val themeType: ThemeType,
) {
    /** The form the JSON mappers (utils/Extensions.kt) call: published = createdAt, updated = updatedAt. */
    @Ignore
    constructor(
        id: Int, serverId: Int, uuid: String, version: Int, name: String, packageName: String, creator: String,
        thumb: String, downloads: Int, views: Int, likes: Int, status: Int, screenshotPaths: List<String>?,
        tagsIds: List<Int>?, categoriesIds: List<Int>?, colorsIds: List<Int>?, locality: List<String>?, isPro: Int,
        icon: String, promo: String, filePath: String, rating: Float, published: Long, updated: Long,
        isTopItem: Int = 0, sourceId: Int = 0, minSdk: Int = 17, ration: Float, synced: Int, type: ThemeType
    ) : this(
        id, serverId, uuid, version, name, packageName, creator, thumb, downloads, views, likes, status,
        screenshotPaths.orEmpty(), tagsIds.orEmpty(), categoriesIds.orEmpty(), colorsIds.orEmpty(), locality.orEmpty(),
        isPro, icon, promo, filePath, rating, updated, published, isTopItem, sourceId, minSdk, ration, synced,
        themeType = type
    )

    /**
     * Uses the package name as both uuid and packageName, falls back to it when the app has no
     * non-localized label, and takes published and updated from the package's first install and
     * last update times; every list field starts empty.
     */
    companion object {
        /** An installed theme package (the app itself or an icon pack) as a PlayStore theme. */
        fun fromPlayTheme(info: PackageInfo): DyThemeEntity = DyThemeEntity(
            0, 0, info.packageName, 1, info.applicationInfo?.nonLocalizedLabel?.toString() ?: info.packageName,
            info.packageName, "", "", 0, 0, 0, 1, null, null, null, null, null, 0, "", "", "", 0f,
            published = info.firstInstallTime, updated = info.lastUpdateTime, ration = 2.08f, synced = 0,
            type = ThemeType.PlayStore
        )
    }

    /**
     * Not a column and starts false, so it must be set before isInstalled or checkIfNeedsUpdate is
     * called, since both read it.
     */
    @Ignore var isDownloaded: Boolean = false

    @Ignore var fileSizeFormatted: String = ""

    @Ignore var isLiked: Boolean = false

    @Ignore var isViewed: Boolean = false

    @Ignore var categoriesList = listOf<DyCategoryEntity>()

    @Ignore var colorsList = listOf<DyColorsEntity>()

    @Ignore var tagsList = listOf<DyTagsEntity>()

    /**
     * Null means not yet computed; checkIfNeedsUpdate fills it on its first call and returns it
     * afterwards, so setting it back to null forces a recheck.
     */
    @Ignore var updateAvailable: Boolean? = null

    /**
     * Display flag only, not persisted; markUpdateHeight is the setter.
     */
    @Ignore var updateScreenHeight: Boolean = false
    fun markUpdateHeight(mark: Boolean) {
        updateScreenHeight = mark
    }

    fun isInstalled() = isDownloaded

    /**
     * Any isPro value other than 1, such as 2 or -1, counts as not premium.
     */
    fun isPremium(): Boolean = isPro == 1

    /**
     * Compares with the package name, so name must be the applied package's id, not its display
     * label.
     */
    fun isApplied(name: String): Boolean = packageName == name

    fun toJSonString(tagsStr: List<String> = listOf()): String = "{}"

    /**
     * Tags go out twice: tagsStr as a JSON array of the caller's strings and tags as a
     * comma-joined id string, so ids [3, 7] give "3,7" and an empty list gives "".
     */
    fun toJSon(tagsStr: List<String> = listOf()): JSONObject {
        val jSonScreens = JSONArray()
        screens.forEach { jSonScreens.put(it) }

        val jsonTagsStr = JSONArray()
        tagsStr.forEach { jsonTagsStr.put(it) }

        val jsonLocality = JSONArray()
        jsonLocality.put("All")

        return JSONObject().apply {
            put("uuid", uuid)
            put("version", version)
            put("name", name)
            put("packageName", packageName)
            // The download URL is always a Play Store details link built from packageName.
            put("urlDownload", "https://play.google.com/store/apps/details?id=$packageName")
            put("icon", icon)
            put("promo", promo)
            put("urlThumb", thumb)
            put("downloads", downloads)
            put("rating", rating)
            put("views", views)
            put("likes", likes)
            put("tags", jsonTagsStr)
            put("tagsInt", tags.joinToString(","))
            put("categoriesInt", categories.joinToString(","))
            put("colorsInt", colors.joinToString(","))
            put("screens", jSonScreens)
            // Both timestamps are written as the stored Long values with no conversion.
            put("time", updatedAt)
            put("created", createdAt)
            put("minSdk", minSdk)
            put("ratio", ratio)
            put("locality", jsonLocality)
        }
    }

    // The result is computed once and cached in updateAvailable.
    fun checkIfNeedsUpdate(context: Context): Boolean {

        val returnResult = updateAvailable.let {
            if (it != null) {
                it
            } else {
                // A theme at version 1, or one not downloaded, never reports an update and does
                // not read preferences.
                val available = if (version == 1 || !isDownloaded) false
                else {
                    // The version recorded locally for this package is compared with this row's
                    // version: with a row version of 3, a recorded 2 gives true and a recorded 3
                    // gives false.
                    val installed = DyLocalPrefRepository.loadThemeVersion(
                        context,
                        packageName,
                        version
                    )
                    installed < version
                }
                // Because of this cache, later changes to isDownloaded or to the recorded version
                // are ignored until updateAvailable is cleared.
                updateAvailable = available
                available
            }
        }

        // updateAvailable is non-null here on every path, so this returns the cached value.
        return updateAvailable ?: returnResult
    }
}
