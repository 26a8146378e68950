/*
 * Keeps one process-wide news feed setup: the parsed FeedData, the device country code, and the
 * load and update times that decide when the setup is stale. init reads cached settings from the
 * "GameZop" preferences and, if they are over an hour old, asks GameZopUtils to fetch config, then
 * reads the preferences again. loadNewsFeedConfig instead parses the JSON that
 * BannerHelper.loadAppConfig returns. enableNewsFeed and the language getters match the stored
 * country code against the cm and tbl feed lists. While GameZopUtils.isRunning is set,
 * shouldReload and shouldUpdate both return false.
 */
package com.welrovan.smart.android.news.model

import android.content.Context
import com.google.gson.Gson
import com.welrovan.smart.android.core.utils.BannerHelper
import com.welrovan.smart.android.news.trends.getCountryCode
import com.welrovan.smart.android.weather.util.GameZopUtils

object NewsFeedConfig {
    private var countryCode: String? = null
    var initTime: Long = 0
    var updateTime: Long = 0
    var feedData: FeedData? = null

    //Re-fetch config
    fun shouldReload(): Boolean {
        if (GameZopUtils.isRunning) {
            return false
        }
        // One hour is 3,600,000 ms. Invalid or missing data forces a reload at any age, and an
        // initTime of 0 always counts as stale.
        return !hasValidFeedDataLoaded(feedData) || (System.currentTimeMillis() - initTime) > (60 * 60 * 1000)
    }

    //Update same config from server
    fun shouldUpdate(): Boolean {
        if (GameZopUtils.isRunning) {
            return false
        }
        // This uses the same rule as shouldReload but checks updateTime, which the load paths keep
        // equal to initTime.
        return !hasValidFeedDataLoaded(feedData) || (System.currentTimeMillis() - updateTime) > (60 * 60 * 1000)
    }

    fun enableNewsFeed(isPro: Boolean): Boolean {
        // Until init or loadNewsFeedConfig has stored a country code, the feed stays off.
        val code = this.countryCode ?: return false
        // Only an explicit false disables the feed here; a null enable lets the checks below
        // decide.
        if (feedData?.enable == false) return false
        return if (isPro) {
            feedData?.cmFeeds?.any { it.country == code } == true
        } else {
            if (feedData?.cmFeeds?.any { it.country == code } == true) true
            else feedData?.tblFeeds?.any { it.country == code || it.country == "ALL" } == true
        }
    }

    suspend fun loadNewsFeedConfig(context: Context) {
        if (!shouldReload()) {
            // Setting updateTime to initTime keeps shouldUpdate in step with a config that is
            // still fresh.
            updateTime = initTime
            return
        }
        val lastAppLoadedIn = try {
            countryCode = getCountryCode(context)
            BannerHelper.loadAppConfig(context)
        } catch (e: Exception) {
            e.printStackTrace()
            // If the country lookup or the config call throws, the existing feedData is kept as it
            // was.
            return
        }
        try {
            // The flag is cleared before parsing, so a later parse failure does not leave reloads
            // blocked.
            GameZopUtils.isRunning = false
            if (lastAppLoadedIn != null) {
                val feedSettings = Gson().fromJson(lastAppLoadedIn, FeedData::class.java)
                if (hasValidFeedDataLoaded(feedSettings)) {
                    // The stored load time is used, not the current time; if the key is missing, 0
                    // makes the data stale at once.
                    val lastTimeLoaded = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
                        .getLong("appConfigLoadTime", 0)
                    initTime = lastTimeLoaded
                    feedData = feedSettings
                    updateTime = initTime
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun init(context: Context) {
        countryCode = getCountryCode(context)
        if (!countryCode.isNullOrEmpty()) {
            println("countryCode=> ${this.countryCode} Time=> ${this.initTime} ${GameZopUtils.isRunning}")
            if (GameZopUtils.isRunning) {
                // A zero initTime makes the next hourly check treat the config as stale.
                this.initTime = 0
                return
            }
            loadFromPref(context)
            if ((System.currentTimeMillis() - this.initTime) > (60 * 60 * 1000)) {
                // The isNullOrEmpty check above ensures the country code is non-null here; the
                // callback loads the refreshed preferences.
                GameZopUtils.loadAppConfigAsync(context, this.countryCode!!) {
                    loadFromPref(context)
                }
            }
        }
    }

    private fun hasValidFeedDataLoaded(feedData: FeedData?): Boolean {
        if (feedData == null) return false
        // Data also counts as valid when enable is false or null, even with no feeds. Example:
        // enable=true with both lists empty is invalid.
        return feedData.tblFeeds?.isNotEmpty() == true || feedData.cmFeeds?.isNotEmpty() == true || feedData.enable != true
    }

    private fun loadFromPref(context: Context) {
        try {
            val preferences = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
            // A missing preference gives a null string, which Gson turns into null, so the
            // validity check rejects it.
            val feedData = Gson().fromJson(
                preferences.getString("news_feed_settings", null),
                FeedData::class.java
            )
            if (hasValidFeedDataLoaded(feedData)) {
                initTime = preferences.getLong("appConfigLoadTime", 0)
                this.feedData = feedData
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getTaboolaLanguages(): List<FeedLanguage> {
        val countryCode = countryCode ?: return emptyList()
        val tblFeeds = feedData?.tblFeeds ?: return emptyList()
        var cfg: FeedSource? = tblFeeds.firstOrNull { it.country == countryCode }
        var countries: List<FeedLanguage> = (cfg?.languages ?: emptyList())
        // If the exact country has no entry or an empty language list, the "ALL" entry is used
        // instead.
        if (countries.isEmpty()) {
            cfg = tblFeeds.firstOrNull { it.country == "ALL" }
            countries = cfg?.languages ?: emptyList()
        }
        return countries
    }

    fun getCMMLanguages(): List<FeedLanguage> {
        val countryCode = this.countryCode ?: return emptyList()
        val cmFeeds = feedData?.cmFeeds ?: return emptyList()
        // Unlike getTaboolaLanguages, this has no "ALL" fallback.
        val cfg: FeedSource? = cmFeeds.firstOrNull { it.country == countryCode }
        return cfg?.languages ?: emptyList()
    }
}
