/*
 * Retrofit declaration of the news endpoints; every call returns the raw Response, which NewsApi
 * turns into a NetworkResponse.
 */
package com.welrovan.smart.android.news.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The news API under NewsApiRepository.BASE_ENDPOINT; no converter is installed, so bodies stay raw. */
interface INewsApi {
    /** Registers this install; the answer's data.clientId goes into the X-Client-Id header later. */
    @POST("init")
    suspend fun init(@Header("x-api-key") key: String): Response<ResponseBody>

    /**
     * One page of articles for a country and language; page and size go as query numbers.
     */
    @GET("news")
    suspend fun loadNews(
        @Query("country") country: String,
        @Query("lang") lang: String,
        @Query("page") page: Int,
        @Query("size") size: Int
    ): Response<ResponseBody>

    /**
     * Sends the three fields as an application/x-www-form-urlencoded body.
     */
    @FormUrlEncoded
    @POST("report")
    suspend fun reportNews(
        @Field("newsId") id: Int,
        @Field("reasonId") reasonId: Int,
        @Field("reason") reason: String
    ): Response<ResponseBody>

    /**
     * The reasons a user may pick when reporting, as a raw body.
     */
    @GET("report/reasons")
    suspend fun getAllReportReasons(): Response<ResponseBody>
}
