package com.welrovan.smart.android.dytheme.db.entity

import android.content.Context
import com.welrovan.smart.android.dytheme.db.ThemeType
import com.welrovan.smart.android.dytheme.repository.DyLocalPrefRepository
import org.json.JSONArray
import org.json.JSONObject

data class DyThemeEntity(
    val id: Int = 0,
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
    var updatedAt: Long,
    var createdAt: Long,
    var isTop: Int = 0,
    val sourceId: Int = 0,
    val minSdk: Int = 17,
    val ratio: Float,
    var synced: Int,
    var localCreatedAt: Long = 0,
    var localUpdatedAt: Long = 0,
    val themeType: ThemeType,
) {
    /**
     * The flags below are runtime state and are not constructor parameters, so data-class copy and
     * equals leave them out.
     */
    var isDownloaded: Boolean = false

    var fileSizeFormatted: String = ""

    var isLiked: Boolean = false

    var isViewed: Boolean = false

    var categoriesList = listOf<DyCategoryEntity>()

    var colorsList = listOf<DyColorsEntity>()

    var tagsList = listOf<DyTagsEntity>()

    var updateAvailable: Boolean? = null

    var updateScreenHeight: Boolean = false
    fun markUpdateHeight(mark: Boolean) {
        updateScreenHeight = mark
    }

    fun isInstalled() = isDownloaded

    fun isPremium(): Boolean = isPro == 1

    fun isApplied(name: String): Boolean = packageName == name

    /**
     * Returns an empty object and ignores tagsStr.
     */
    fun toJSonString(tagsStr: List<String> = listOf()): String = "{}"

    fun toJSon(tagsStr: List<String> = listOf()): JSONObject {
        val jSonScreens = JSONArray()
        screens.forEach { jSonScreens.put(it) }

        val jsonTagsStr = JSONArray()
        tagsStr.forEach { jsonTagsStr.put(it) }

        val jsonLocality = JSONArray()
        // Locality is always written as the single entry "All"; the locality field is not used
        // here.
        jsonLocality.put("All")

        return JSONObject().apply {
            put("uuid", uuid)
            put("version", version)
            put("name", name)
            put("packageName", packageName)
            // The download link is built from packageName alone.
            put("urlDownload", "https://play.google.com/store/apps/details?id=$packageName")
            put("icon", icon)
            put("promo", promo)
            put("urlThumb", thumb)
            put("downloads", downloads)
            put("rating", rating)
            put("views", views)
            put("likes", likes)
            put("tags", jsonTagsStr)
            // Tag, category and color ids are joined into comma-separated strings, e.g. [3, 7]
            // becomes "3,7", and an empty list becomes "".
            put("tagsInt", tags.joinToString(","))
            put("categoriesInt", categories.joinToString(","))
            put("colorsInt", colors.joinToString(","))
            put("screens", jSonScreens)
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
                // Never an update when the version is 1 or the theme is not downloaded; neither
                // case reads the stored version.
                val available = if (version == 1 || !isDownloaded) false
                else {
                    // The stored version is compared with this entity's version, so an update
                    // shows only when the stored one is lower, e.g. 3 stored against 4.
                    val installed = DyLocalPrefRepository.loadThemeVersion(
                        context,
                        packageName,
                        version
                    )
                    installed < version
                }
                // The first answer is kept, false included, so later changes to isDownloaded or
                // the stored version are not seen until updateAvailable is reset to null.
                updateAvailable = available
                available
            }
        }

        // updateAvailable is set on every path above, so this returns the cached value.
        return updateAvailable ?: returnResult
    }
}
