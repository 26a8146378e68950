/*
 * Holds the parsed feed config and the feed mode derived from it. Every constructor parameter has
 * a default, so objects can be built even when fields are missing.
 */
package com.welrovan.smart.android.news.model

/** The config host's "news_feed" object (Gson). */
data class FeedData(
    val enable: Boolean? = null,
    val cmFeeds: List<FeedSource>? = null,
    val tblFeeds: List<FeedSource>? = null
)

/**
 * One country's entry, with the languages offered there.
 */
data class FeedSource(
    val country: String = "",
    val languages: List<FeedLanguage>? = null
)

data class FeedLanguage(
    val code: String = "",
    val name: String = ""
)

/** What the feed shows: nothing, CM news (with [ratio] recommendation items per 10 news) or recommendations only. */
sealed class NewsFeedMode(val ratio: Int, val languages: List<FeedLanguage>) {
    /**
     * None offers no languages, so no fallback language can be picked from it.
     */
    object None : NewsFeedMode(0, emptyList())
    class CmNews(languages: List<FeedLanguage>, ratio: Int = 0) : NewsFeedMode(ratio, languages)
    class TaboolaOnly(languages: List<FeedLanguage>) : NewsFeedMode(10, languages)
}
