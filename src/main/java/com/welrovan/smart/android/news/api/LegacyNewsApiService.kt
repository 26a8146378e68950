/*
 * Builds each request by hand and runs it through execute on Dispatchers.IO, since
 * HttpURLConnection blocks. Every result, failures included, comes back as a NetworkResponse, so
 * callers handle it as they would NewsApi's.
 */
package com.welrovan.smart.android.news.api

import com.welrovan.smart.android.dytheme.api.NetworkResponse
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody

/** The same calls as NewsApi over HttpURLConnection, for devices below Lollipop. */
class LegacyNewsApiService(private val key: String, private val clientId: String? = null) : INewsService {

    override suspend fun loadNews(country: String, lang: String, page: Int, size: Int) = withContext(Dispatchers.IO) {
        // The text values are URL-encoded; page and size are numbers and go in as they are.
        execute("news?country=${enc(country)}&lang=${enc(lang)}&page=$page&size=$size")
    }

    override suspend fun reportNews(id: Int, reasonId: Int, reason: String) = withContext(Dispatchers.IO) {
        // The form fields are joined with &, and only the free-text reason is encoded.
        execute("report", "newsId=$id&reasonId=$reasonId&reason=${enc(reason)}")
    }

    override suspend fun getAllReportReasons() = withContext(Dispatchers.IO) { execute("report/reasons") }

    /** The news API's base: the `news.api` setting, as NewsApiRepository.BASE_ENDPOINT. */
    private val base = System.getProperty("news.api") ?: "https://cmmfeed.com/backend/api/v1/premium/"

    /** GET [path] under the API's base, or POST [form] (url-encoded) when given. */
    @Suppress("UNCHECKED_CAST")
    fun execute(path: String, form: String? = null): NetworkResponse<ResponseBody> {
        // Held outside the try so that finally can disconnect even when setup throws midway.
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(base + path).openConnection() as HttpURLConnection
            conn.connectTimeout = 30_000
            conn.readTimeout = 40_000
            conn.setRequestProperty("x-api-key", key)
            // The client id header is sent only once an id is known; a null or empty id leaves it
            // off.
            if (!clientId.isNullOrEmpty()) conn.setRequestProperty("X-Client-Id", clientId)
            // init carries no form but is a POST, as in INewsApi
            if (form != null || path == "init") {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // An empty body is still written for init, so the POST goes out with a zero-length
                // form.
                conn.outputStream.use { it.write((form ?: "").toByteArray()) }
            }
            val code = conn.responseCode
            if (code in 200..299) {
                // The whole body is read into memory before finally disconnects, so the returned
                // ResponseBody stays readable afterwards.
                NetworkResponse.Success(code, conn.inputStream.use { it.readBytes() }.toResponseBody())
            } else {
                // errorStream can be null, for example when the server sends no body, so err may
                // be null.
                val err = conn.errorStream?.use { it.readBytes() }?.toResponseBody()
                NetworkResponse.Error(code, conn.responseMessage, err) as NetworkResponse<ResponseBody>
            }
        } catch (e: Exception) {
            // Any failure, from a bad URL to a timeout, becomes an Exception result instead of
            // propagating.
            NetworkResponse.Exception(e) as NetworkResponse<ResponseBody>
        } finally {
            conn?.disconnect()
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
