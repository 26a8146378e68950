/*
 * Room type converters that store each enum by its name and each list as a JSON array string,
 * using one lazily built Gson shared by all list converters. Each save method has a matching
 * restore method, so a column round-trips through its string form.
 */
package com.welrovan.smart.android.dytheme.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object DyConverters {

    private val gson by lazy { Gson() }

    /**
     * enumValueOf throws IllegalArgumentException for a stored name that is not a TagType
     * constant.
     */
    @TypeConverter
    fun toName(value: String) = enumValueOf<TagType>(value)

    @TypeConverter
    fun fromName(value: TagType) = value.name

    @TypeConverter
    fun toThemeType(value: String) = enumValueOf<ThemeType>(value)

    @TypeConverter
    fun fromThemeType(value: ThemeType) = value.name

    @TypeConverter
    fun restoreList(listOfString: String?): List<String> {
        // Null or "" yields an empty list; saveList writes "[]" for null, so a saved null reads
        // back as empty.
        return if (!listOfString.isNullOrEmpty()) {
            gson.fromJson(listOfString, Array<String>::class.java).toList()
        } else emptyList()
    }

    @TypeConverter
    fun saveList(list: List<String>?): String {
        return gson.toJson(list ?: emptyList<String>())
    }

    @TypeConverter
    fun restoreIntList(listOfString: String?): List<Int> {
        return if (!listOfString.isNullOrEmpty()) {
            // The TypeToken keeps the Int element type, so Gson builds a List<Int> rather than
            // guessing number types.
            gson.fromJson(listOfString, object : TypeToken<List<Int>?>() {}.type)
        } else emptyList()
    }

    @TypeConverter
    fun saveIntList(listOfString: List<Int>) = gson.toJson(listOfString)
}
