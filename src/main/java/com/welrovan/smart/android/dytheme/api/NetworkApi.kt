/*
 * Turns any suspending Retrofit call into a NetworkResponse. A 2xx response keeps its code and
 * body, any other status keeps its code, message and error body, and a thrown exception is
 * captured rather than propagated.
 */
package com.welrovan.smart.android.dytheme.api

import retrofit2.Response

object NetworkApi {
    /** Runs a Retrofit call and wraps its outcome; a thrown failure becomes [NetworkResponse.Exception]. */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> safeCall(call: suspend () -> Response<T>): NetworkResponse<out T> = try {
        val response = call()
        if (response.isSuccessful) NetworkResponse.Success(response.code(), response.body() as T)
        else NetworkResponse.Error(response.code(), response.message(), response.errorBody())
    } catch (e: Exception) {
        NetworkResponse.Exception(e)
    }
}
