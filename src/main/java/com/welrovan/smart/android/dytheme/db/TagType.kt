/*
 * Separates theme rows from wallpaper rows in the tag, colour and category tables.
 */
package com.welrovan.smart.android.dytheme.db

enum class TagType { Theme, Wallpaper }
