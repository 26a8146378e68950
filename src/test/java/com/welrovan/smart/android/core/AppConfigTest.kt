/*
 * Checks how BannerHelper.loadAppConfig fetches the remote config from a local ConfigServer and
 * caches it in shared preferences with a load time. setUp points the config.api system property at
 * the server before anything reads it. tearDown restores the earlier value so later test classes
 * see their own host. Each test counts requests on the server to tell a cached answer from a fresh
 * fetch.
 */
package com.welrovan.smart.android.core

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.welrovan.smart.android.Launcher
import com.welrovan.smart.android.TestApps
import com.welrovan.smart.android.core.utils.BannerHelper
import com.welrovan.smart.android.stubserver.config.ConfigServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The remote app config, fetched from the stand-in config server at most hourly and cached in prefs. */
@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    private lateinit var server: ConfigServer
    private var previousHost: String? = null
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("GameZop", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        server = ConfigServer.start()
        // Saved so tearDown can restore it, and a null here means the property was unset and must
        // be cleared.
        previousHost = System.getProperty("config.api")
        System.setProperty("config.api", server.baseUrl())
        TestApps.registerAll(app)
        TestApps.markFirstLaunchDone(app)
    }

    @After
    fun tearDown() {
        // The loader is stopped before the server, so no background load outlives this test's
        // server.
        TestApps.stopLoader()
        server.stop()
        if (previousHost != null) System.setProperty("config.api", previousHost!!) else System.clearProperty("config.api")
    }

    @Test
    fun launcherStartFetchesAndCachesTheConfig() {
        Robolectric.buildActivity(Launcher::class.java).setup()
        val weather = app.getSharedPreferences("_weather", Context.MODE_PRIVATE)
        // the weather code is written last
        assertTrue(TestApps.idleUntil({ weather.getString("sample", null) != null }, 10_000))
        // The enable flag, the games array (two entries) and the news feed settings from the
        // fetched config are each copied into their own pref.
        assertTrue(prefs.getBoolean("enable", false))
        assertEquals(2, org.json.JSONArray(prefs.getString("games", "[]")).length())
        assertTrue(JSONObject(prefs.getString("news_feed_settings", "{}")!!).getBoolean("enable"))
        // A load time above zero marks a completed fetch, and the hourly cache check below
        // compares against this value.
        assertTrue(prefs.getLong("appConfigLoadTime", 0) > 0)
        assertEquals("stand-in-weather-code", weather.getString("sample", null))
        // One request only: starting the Launcher fetched once and nothing fetched again.
        assertEquals(1, server.configRequests())
    }

    @Test
    fun cachedConfigIsReusedWithinTheHourAndFetchedAgainAfterIt() = runBlocking {
        val first = BannerHelper.loadAppConfig(app)
        val second = BannerHelper.loadAppConfig(app)
        // A second call inside the hour returns the same cached string and makes no new request.
        assertEquals(first, second)
        assertEquals(1, server.configRequests())

        // 3,600,001 ms is one millisecond past an hour, so the cache is stale, and the next call
        // fetches again and raises the count to 2.
        prefs.edit().putLong("appConfigLoadTime", System.currentTimeMillis() - 3_600_001).commit()
        BannerHelper.loadAppConfig(app)
        assertEquals(2, server.configRequests())
    }

    @Test
    fun offlineGivesTheCachedSettingsWithoutARequest() = runBlocking {
        // A load time of 1 is long past, so only the offline check keeps a request from being
        // made, and the stored news_feed_settings string comes back unchanged.
        prefs.edit().putString("news_feed_settings", "{\"enable\":false}").putLong("appConfigLoadTime", 1L).commit()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // a network without cellular, Wi-Fi or ethernet transport counts as offline
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertEquals("{\"enable\":false}", BannerHelper.loadAppConfig(app))
        assertEquals(0, server.configRequests())
        // Drains main-looper work the call queued before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
