/*
 * Holds articles as the API and the cache deliver them, plus display fields that validate fills
 * once a base read URL is known. NewsData and NewsResponse wrap one page of them.
 */
package com.welrovan.smart.android.news.model

import android.content.Context
import com.welrovan.smart.android.news.utils.toSmartTime
import com.welrovan.smart.android.news.utils.validateHtml

/** One article of the news API (Gson fills it by field name) and of the Room cache. */
data class News(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    val imageUrl: String = "",
    val link: String = "",
    val publishedAt: String = "",
    val tags: List<String> = emptyList(),
    val sourceName: String = "",
    val categoryName: String = "",
    val language: String = "",
    val logoUrl: String = "",
    val feedId: Int = 0,
    val sourceId: Int = 0
) {
    /**
     * Declared in the body, these fields are left out of equals, hashCode and copy, so two
     * articles with the same data compare equal whatever their display state.
     */
    var isLocal: Boolean = false
    var heading: String = ""
    var subHeadline: String = ""
    var newsTime: String = ""
    var url: String = ""

    /** Fills the display fields: plain-text title and summary, relative time, absolute link. */
    fun validate(context: Context, baseRead: String) {
        heading = (title ?: "").validateHtml()
        subHeadline = (description ?: "").validateHtml()
        newsTime = (publishedAt ?: "").toSmartTime(context)
        val l = link ?: ""
        // A link that starts with http or is empty stays as it is. Otherwise the base and the link
        // are joined with one slash, so base/read/ and /a/1 give base/read/a/1.
        url = if (l.startsWith("http") || l.isEmpty()) l
        else baseRead.trimEnd('/') + "/" + l.trimStart('/')
    }
}

/** A page of articles; page and last tell the view model where paging stands. */
data class NewsData(
    val content: List<News> = emptyList(),
    val page: Int = 1,
    val last: Boolean = false
)

/**
 * Marked last, so paging stops after an empty page.
 */
fun emptyNews(page: Int): NewsData = NewsData(emptyList(), page, true)

data class NewsResponse(
    val success: Boolean? = null,
    val data: NewsData? = null
)

data class ReasonModel(val id: Int, val name: String)
