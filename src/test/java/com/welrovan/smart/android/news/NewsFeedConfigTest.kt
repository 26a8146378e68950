/*
 * Writes a news_feed_settings JSON into preferences and re-initialises NewsFeedConfig from it. It
 * then asks whether the feed is on for non-pro and pro installs, and which languages the tbl feeds
 * offer.
 */
package com.welrovan.smart.android.news

import android.content.Context
import com.welrovan.smart.android.news.model.NewsFeedConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The remote config's news_feed object turns the native feed on or off per country and pro state. */
@RunWith(RobolectricTestRunner::class)
class NewsFeedConfigTest {
    private fun config(json: String) {
        RuntimeEnvironment.getApplication().getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit()
            .putString("countryCode", "US")
            .putString("news_feed_settings", json)
            .putLong("appConfigLoadTime", System.currentTimeMillis())
            .commit()
        // init runs after the commit, so it reads the JSON just written.
        NewsFeedConfig.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun feedFollowsTheConfig() {
        val en = """[{"code":"en","name":"English"}]"""
        // cmFeeds names only IN while countryCode is US, so only the ALL tblFeeds entry matches;
        // that keeps the feed on for non-pro installs and off for pro.
        config("""{"enable":true,"cmFeeds":[{"country":"IN","languages":$en}],"tblFeeds":[{"country":"ALL","languages":$en}]}""")
        assertTrue(NewsFeedConfig.enableNewsFeed(false))
        assertFalse("pro installs get CM feeds only", NewsFeedConfig.enableNewsFeed(true))
        assertEquals(listOf("en"), NewsFeedConfig.getTaboolaLanguages().map { it.code })

        // With enable false and no feed lists, the feed is off.
        config("""{"enable":false}""")
        assertFalse(NewsFeedConfig.enableNewsFeed(false))
    }
}
