/*
 * Room type converters between a list of strings and the text of its JSON array.
 */
package com.welrovan.smart.android.news.db

import androidx.room.TypeConverter
import org.json.JSONArray

/** Stores NewsEntity.tags as a JSON array. */
class Converters {
    @TypeConverter
    fun fromTags(tags: List<String>?): String = JSONArray(tags ?: emptyList<String>()).toString()

    @TypeConverter
    fun toTags(value: String?): List<String> {
        // Null or empty column text reads back as an empty list, and null tags are written as [].
        if (value.isNullOrEmpty()) return emptyList()
        val arr = JSONArray(value)
        return (0 until arr.length()).map { arr.optString(it) }
    }
}
