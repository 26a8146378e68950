/*
 * Slim row classes that the paged and search queries fill. Room maps the selected columns to
 * properties by name, which is why the wallpaper queries alias id AS _id.
 */
package com.welrovan.smart.android.dytheme.db.entity

// Rows of the paged DAO queries (themes and wallpapers alike).

data class DyThemePageIndex(val _id: Int, val packageName: String)

data class DyThemeSearchPageIndex(val packageName: String, val name: String)

data class DyWallpaperPageIndex(val _id: Int, val uuid: String)

data class DyRankData(val _id: Int, val colors: List<Int>, val tags: List<Int>, val categories: List<Int>)

data class DyColorData(val _id: Int, val colors: List<Int>)

data class DyTagData(val _id: Int, val tags: List<Int>)

data class DyCategoryData(val _id: Int, val categories: List<Int>)
