/*
 * Holds one beacon entry whose event, value and type may each be null.
 */
package com.welrovan.smart.android.news.tbl.model

data class Beacon(
    val onEvent: String?,
    val value: String?,
    val type: String?
)
