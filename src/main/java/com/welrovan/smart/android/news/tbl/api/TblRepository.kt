/*
 * Posts a JSON request to the recommendation endpoint, built from the helper's user id, consent,
 * user agent and network type. The returned list is mapped into NewsTbl items tagged with the
 * response id. The shared OkHttp client also fetches beacon URLs. A failed item request ends in an
 * empty list, while beacon failures reach the caller.
 */
package com.welrovan.smart.android.news.tbl.api

import android.app.Activity
import com.google.gson.Gson
import com.welrovan.smart.android.news.tbl.TblRequestHelper
import com.welrovan.smart.android.news.tbl.model.NewsTbl
import com.welrovan.smart.android.news.tbl.model.NewsTblItem
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The recommendation REST: items for the feed, and the beacons they carry. */
object TblRepository {

    /** Base URL of the recommendation REST (setting `tbl.api`); while unset no items are asked for. */
    private val base: String? get() = System.getProperty("tbl.api")

    /**
     * One client serves all calls, so connections are pooled; it waits 15 seconds to connect and
     * 20 to read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** One page of [count] items in [lang]; an empty list when the call fails. */
    suspend fun loadRecommendations(activity: Activity, lang: String, page: Int, count: Int): List<NewsTbl> {
        val url = base ?: return emptyList()
        val userId = TblRequestHelper.getUserId(activity)
        return withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("user", JSONObject()
                    .put("id", userId)
                    .put("consent", JSONObject(TblRequestHelper.buildConsentField(activity)))
                    .put("sua", JSONObject(Gson().toJson(TblRequestHelper.buildSuaDynamically(activity)))))
                .put("device", JSONObject().put("network", TblRequestHelper.getCurrentNetworkType(activity)))
                .put("placement", JSONObject().put("lang", lang).put("page", page).put("count", count))
            // A trailing slash on the base is dropped, so base/ and base both give
            // base/recommendations.
            val request = Request.Builder().url(url.trimEnd('/') + "/recommendations")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
            try {
                // use closes the response on every return path, the early ones included.
                client.newCall(request).execute().use { res ->
                    if (!res.isSuccessful) return@withContext emptyList()
                    val json = JSONObject(res.body?.string() ?: "{}")
                    val requestId = json.optString("id")
                    // A 2xx answer with no list array yields an empty list.
                    val list = json.optJSONArray("list") ?: return@withContext emptyList()
                    val gson = Gson()
                    (0 until list.length()).map {
                        // Each item is parsed by Gson, tagged with the response id and given
                        // marked set to false, so onNewsBind will still send its beacon.
                        NewsTbl(gson.fromJson(list.getJSONObject(it).toString(), NewsTblItem::class.java), requestId, false)
                    }
                }
            } catch (e: Exception) {
                // Network errors and JSON errors alike give an empty list.
                emptyList()
            }
        }
    }

    /** Calls a beacon URL and gives its HTTP code; throws when no answer comes. */
    suspend fun sendBeacon(url: String): Int = withContext(Dispatchers.IO) {
        // Any HTTP code is returned, error codes included; only a failed call throws.
        client.newCall(Request.Builder().url(url).build()).execute().use { it.code }
    }
}
