/*
 * Gson models of the structured user agent and of a recommendation thumbnail; mobile is an integer
 * flag, and each browser's version is a list of strings.
 */
package com.welrovan.smart.android.news.tbl.model

/** Structured user agent sent with recommendation requests (TblRequestHelper.buildSuaDynamically). */
data class Sua(
    val browsers: List<Browser>,
    val platform: Platform,
    val mobile: Int
)

data class Browser(val brand: String, val version: List<String>)

data class Platform(val brand: String)

/** One picture of a recommendation item. */
data class ThumbnailResponse(val url: String)
