/*
 * Fetches a JSON app configuration on the IO dispatcher, caches parts of it in shared preferences
 * and returns the news-feed settings string. loadAppConfig checks the last load time and the
 * cached settings, and skips the fetch while they are under an hour old. When it does fetch, it
 * saves the games list, an enable flag, the news-feed object and a new timestamp, then writes a
 * version-dependent code to a second preferences file.
 */
package com.welrovan.smart.android.core.utils

import android.content.Context
import android.os.Build
import com.welrovan.smart.android.common.isNetworkAvailable
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object BannerHelper {

    /** The config host: system property `config.api` (a stand-in server), else the product's host. */
    val API
        get() = System.getProperty("config.api") ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            "https://config-host.example:8443"
        } else {
            "https://config-host.example"
        }

    /**
     * Path appended to API to build the config URL; API is recomputed on each access.
     */
    const val BANNER = "/uploads/cmmconfig/appconfig_main.json"

    @JvmStatic
    suspend fun loadAppConfig(context: Context): String? =
        withContext(Dispatchers.IO) {
            val preferences = context.getSharedPreferences("GameZop", Context.MODE_PRIVATE)
            val editor = preferences.edit()
            // Defaults to 0 when nothing has been loaded yet, so the age check below passes and
            // forces a fetch.
            val lastCall = preferences.getLong("appConfigLoadTime", 0)
            var newsFeedSettings: String? = preferences.getString("news_feed_settings", null)
            // Cached settings are reused for one hour
            if (System.currentTimeMillis() - lastCall >= 3_600_000 || newsFeedSettings == null) {
                // When offline, the cached settings are returned as they are, even if stale or
                // null.
                if (!context.isNetworkAvailable()) {
                    return@withContext newsFeedSettings
                }

                try {
                    val url = URL(API + BANNER)
                    val connection = url.openConnection()
                    connection.useCaches = false
                    val body = connection.getInputStream().bufferedReader().readText()
                    val json = JSONObject(body)
                    val jsonBanner = json.optJSONArray("games")
                    // The games array is stored with two-space indentation, and a missing array
                    // sets enable to false.
                    if (jsonBanner == null || editor.putString("games", jsonBanner.toString(2)).putBoolean("enable", true) == null) {
                        editor.putBoolean("enable", false)
                    }
                    val newsFeedObject = json.optJSONObject("news_feed")
                    if (newsFeedObject != null) {
                        newsFeedSettings = newsFeedObject.toString(1)
                        editor.putString("news_feed_settings", newsFeedSettings)
                    }
                    // Reached only after parsing succeeds, so a failed fetch leaves the old
                    // timestamp and the pending edits unapplied, and the next call retries.
                    editor.putLong("appConfigLoadTime", System.currentTimeMillis())
                    editor.apply()
                    // The key read follows the same API-level split as the host, and a missing key
                    // stores an empty string.
                    val weatherAPIKey = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        json.optString("wcode", "")
                    } else {
                        json.optString("code", "")
                    }
                    context.getSharedPreferences("_weather", Context.MODE_PRIVATE)
                        .edit()
                        .putString("sample", weatherAPIKey)
                        .commit()
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // After any caught exception, this returns the previously cached value, which may be
            // null.
            return@withContext newsFeedSettings
        }
}
