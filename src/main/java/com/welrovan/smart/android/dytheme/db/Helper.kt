/*
 * Seeds the local theme database from two zipped JSON assets, one for themes and one for
 * wallpapers, each holding optional "tags", "categories" and "colors" arrays. initMasterInDB reads
 * each asset on the IO dispatcher through readJsonFromZipAsset. It then upserts every array
 * element as a DyCategoryEntity, DyTagsEntity or DyColorsEntity stamped with the matching TagType.
 * Each asset is imported only when the colors DAO reports no latest time for that TagType, so a
 * later call skips that pass. The result is a short summary of the imported counts, built up
 * across both passes.
 */
package com.welrovan.smart.android.dytheme.db

import android.content.Context
import android.util.Log

import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.dytheme.utils.toTime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own; each call fetches the database through DyThemesDatabase.getDatabase.
 */
object Helper {
    /**
     * Wraps readZipJson so that any failure, such as a missing zip or entry, becomes an empty
     * string, which callers read as "nothing to import" rather than having to handle an exception.
     */
    private suspend fun readJsonFromZipAsset(
        context: Context,
        zipFileName: String,
        targetJsonFileName: String
    ): String = withContext(Dispatchers.IO) {
        try {
            readZipJson(context, zipFileName, targetJsonFileName)
        } catch (e: Exception) {
            // The stack trace is only printed, so the caller cannot tell a read failure from an
            // asset whose content is really empty.
            e.printStackTrace()
            ""
        }
    }

    /**
     * Runs the theme pass and then the wallpaper pass; an exception inside the theme pass is
     * caught there and does not stop the wallpaper pass. Returns an empty string when neither pass
     * imports anything.
     */
    suspend fun initMasterInDB(context: Context): String {
        // Example: a theme asset with 3 tags, 2 categories and 4 colors, followed by a skipped
        // wallpaper pass, gives "T  T:3: C:2 C:4". When both passes run, the two parts are joined
        // with no separator.
        var countDesc = ""
        val theme = readJsonFromZipAsset(context, "themes.zip", "themes.json")
        var database = DyThemesDatabase.getDatabase(context)
        // A null latest time is treated as 0, which is the only value that lets the theme import
        // run. Categories and tags are gated on this colors value as well.
        var lastTime = database.dyColorsDao().getLatestTimeColors(TagType.Theme) ?: 0L
        if (theme.isNotEmpty() && lastTime == 0L) {
            try {
                var jsonObject = JSONObject(theme)
                // Missing arrays become empty ones, so an asset lacking a key simply imports
                // nothing for it.
                var tags = jsonObject.optJSONArray("tags") ?: JSONArray()
                var categories = jsonObject.optJSONArray("categories") ?: JSONArray()
                var colors = jsonObject.optJSONArray("colors") ?: JSONArray()
                var tagType = TagType.Theme
                if (categories.length() > 0) {
                    database.dyCategoriesDao().let {
                        for (i in 0 until categories.length()) {
                            // optJSONObject returns null for an element that is not an object. The
                            // optInt call that follows then throws, the catch below ends the pass,
                            // and rows already upserted stay in place.
                            var item = categories.optJSONObject(i)
                            // A row with "status": false is stored with count -1. Without "status"
                            // the row counts as active, so {"count": 5} stores 5, and a missing
                            // "count" stores 0. A missing "id" likewise falls back to 0.
                            it.upsert(
                                DyCategoryEntity(
                                    id = item.optInt("id"),
                                    name = item.optString("name"),
                                    imagePath = item.optString("imagePath"),
                                    modifyTime = item.toTime(),
                                    createTime = item.toCreatedTime(),
                                    tagType = tagType,
                                    count = if (item.optBoolean("status", true)) item.optInt("count") else -1
                                )
                            )
                        }
                    }
                }
                if (tags.length() > 0) {
                    database.dyTagsDao().let {
                        for (i in 0 until tags.length()) {
                            var item = tags.optJSONObject(i)
                            it.upsert(
                                DyTagsEntity(
                                    id = item.optInt("id"),
                                    name = item.optString("name"),
                                    modifyTime = item.toTime(),
                                    createTime = item.toCreatedTime(),
                                    tagType = tagType,
                                    count = if (item.optBoolean("status", true)) item.optInt("count") else -1,
                                )
                            )
                        }
                    }
                }
                if (colors.length() > 0) {
                    database.dyColorsDao().let {
                        for (i in 0 until colors.length()) {
                            var item = colors.optJSONObject(i)
                            it.upsert(
                                DyColorsEntity(
                                    id = item.optInt("id"),
                                    name = item.optString("name"),
                                    hexCode = item.optString("hexCode"),
                                    modifyTime = item.toTime(),
                                    createTime = item.toCreatedTime(),
                                    tagType = tagType,
                                    count = if (item.optBoolean("status", true)) item.optInt("count") else -1,
                                )
                            )
                        }
                    }
                }
                Log.d(
                    "initMaster: THEME",
                    "Tag:${tags.length()}: categories:${categories.length()} colors:${colors.length()}"
                )
                // Appended only after all three arrays finished without an exception, so a failed
                // pass adds nothing to the summary.
                countDesc += "T  T:${tags.length()}: C:${categories.length()} C:${colors.length()}"

            } catch (e: Exception) {
                // The error is swallowed here so that execution continues into the wallpaper pass.
                e.printStackTrace()
            }
        } else {
            Log.d("initMaster: THEME", "Tag:File Not Found or last time $lastTime")
        }
        // The wallpaper pass repeats the theme steps with TagType.Wallpaper, and lastTime is
        // re-read for that type before the check.
        var wallpaper = readJsonFromZipAsset(context, "wallpapers.zip", "wallpapers.json")
        lastTime = database.dyColorsDao().getLatestTimeColors(TagType.Wallpaper) ?: 0L
        if (wallpaper.isNotEmpty() && lastTime == 0L) {
            try {
                var jsonObject = JSONObject(wallpaper)
                var tags = jsonObject.optJSONArray("tags") ?: JSONArray()
                var categories = jsonObject.optJSONArray("categories") ?: JSONArray()
                var colors = jsonObject.optJSONArray("colors") ?: JSONArray()
                var tagType = TagType.Wallpaper
                if (categories.length() > 0) {
                    database.dyCategoriesDao().let {
                        for (i in 0 until categories.length()) {
                            var item = categories.optJSONObject(i)
                            it.upsert(
                                DyCategoryEntity(
                                    id = item.optInt("id"),
                                    name = item.optString("name"),
                                    imagePath = item.optString("imagePath"),
                                    modifyTime = item.toTime(),
                                    createTime = item.toCreatedTime(),
                                    tagType = tagType,
                                    count = if (item.optBoolean("status", true)) item.optInt("count") else -1
                                )
                            )
                        }
                    }
                }
                if (tags.length() > 0) {
                    database.dyTagsDao().let {
                        for (i in 0 until tags.length()) {
                            var item = tags.optJSONObject(i)
                            it.upsert(
                                DyTagsEntity(
                                    id = item.optInt("id"),
                                    name = item.optString("name"),
                                    modifyTime = item.toTime(),
                                    createTime = item.toCreatedTime(),
                                    tagType = tagType,
                                    count = if (item.optBoolean("status", true)) item.optInt("count") else -1,
                                )
                            )
                        }
                    }
                }
                if (colors.length() > 0) {
                    database.dyColorsDao().let {
                        for (i in 0 until colors.length()) {
                            var item = colors.optJSONObject(i)
                            it.upsert(
                                DyColorsEntity(
                                    id = item.optInt("id"),
                                    name = item.optString("name"),
                                    hexCode = item.optString("hexCode"),
                                    modifyTime = item.toTime(),
                                    createTime = item.toCreatedTime(),
                                    tagType = tagType,
                                    count = if (item.optBoolean("status", true)) item.optInt("count") else -1,
                                )
                            )
                        }
                    }
                }
                Log.d(
                    "initMaster: Wallpaper",
                    "Tag:${tags.length()}: categories:${categories.length()} colors:${colors.length()}"
                )
                countDesc += "W  T:${tags.length()}: C:${categories.length()} C:${colors.length()}"

            } catch (e: Exception) {
                // A failure here returns at once with only what the theme pass added, which is the
                // same value the final return would give.
                return countDesc
            }
        } else {
            Log.d("initMaster: THEME", "Tag:File Not Found or last time $lastTime")
        }
        return countDesc
    }
}
