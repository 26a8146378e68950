/*
 * Retrofit declarations for raw catalogue requests: each call takes a full or relative URL and
 * hands back the unparsed body, either as a Call or as a suspending Response.
 */
package com.welrovan.smart.android.dytheme.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

/** Plain requests to the theme catalogue API (relative URLs resolve against its base). */
interface IRequestService {
    @GET
    fun loadUrl(@Url url: String): Call<ResponseBody>

    @GET
    suspend fun get(@Url url: String): Response<ResponseBody>

    @POST
    suspend fun post(@Url url: String): Response<ResponseBody>
}
