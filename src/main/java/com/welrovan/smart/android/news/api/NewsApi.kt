/*
 * Adapts the Retrofit interface to INewsService: every method runs its request through call, which
 * turns the Response into a NetworkResponse.
 */
package com.welrovan.smart.android.news.api

import com.welrovan.smart.android.dytheme.api.NetworkResponse
import okhttp3.ResponseBody
import retrofit2.Response

class NewsApi(private val api: INewsApi) : INewsService {

    override suspend fun loadNews(country: String, lang: String, page: Int, size: Int) =
        call { api.loadNews(country, lang, page, size) }

    override suspend fun reportNews(id: Int, reasonId: Int, reason: String) =
        call { api.reportNews(id, reasonId, reason) }

    override suspend fun getAllReportReasons() = call { api.getAllReportReasons() }

    @Suppress("UNCHECKED_CAST")
    private suspend fun call(block: suspend () -> Response<ResponseBody>): NetworkResponse<ResponseBody> = try {
        val res = block()
        val body = res.body()
        // A 2xx answer without a body, such as 204, counts as an Error carrying that code, so a
        // Success here always has a body.
        if (res.isSuccessful && body != null) NetworkResponse.Success(res.code(), body)
        else NetworkResponse.Error(res.code(), res.message(), res.errorBody()) as NetworkResponse<ResponseBody>
    } catch (e: Exception) {
        // Thrown failures, such as having no network, become an Exception result.
        NetworkResponse.Exception(e) as NetworkResponse<ResponseBody>
    }
}
