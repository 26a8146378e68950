/*
 * Common contract for both transports, so NewsApiRepository can use either one and read every
 * outcome as a NetworkResponse: success, HTTP error or thrown exception.
 */
package com.welrovan.smart.android.news.api

import com.welrovan.smart.android.dytheme.api.NetworkResponse
import okhttp3.ResponseBody

/** The calls NewsApiRepository makes, over Retrofit (NewsApi) or HttpURLConnection (LegacyNewsApiService). */
interface INewsService {
    suspend fun loadNews(country: String, lang: String, page: Int, size: Int): NetworkResponse<ResponseBody>
    suspend fun reportNews(id: Int, reasonId: Int, reason: String): NetworkResponse<ResponseBody>
    suspend fun getAllReportReasons(): NetworkResponse<ResponseBody>
}
