/*
 * Sealed result of a network call with three cases, each reporting a code and whether it
 * succeeded. Success holds the parsed body, Error holds a message, an optional raw error body and
 * a cause, and Exception holds only a throwable. Callers check isSuccessful() or code() and then
 * read body() or errorBody(); the base defaults return null, so only Success gives a body and only
 * Error gives an error body.
 */
package com.welrovan.smart.android.dytheme.api

import okhttp3.ResponseBody

/**
 * Result of a network call: a successful response with its body, an error
 * response, or a failure with the thrown exception.
 *
 * @param <T>
 */
sealed class NetworkResponse<T> {
    /**
     * Error and Exception do not override this, so for them it is always null.
     */
    open fun body(): T? = null
    abstract fun code(): Int
    abstract fun isSuccessful(): Boolean
    open fun errorBody(): ResponseBody? = null

    data class Success<T>(
        private val responseCode: Int,
        private val responseBody: T
    ) : NetworkResponse<T>() {
        private val successful: Boolean = true
        override fun code(): Int = responseCode
        override fun isSuccessful(): Boolean = successful
        override fun body(): T = responseBody
    }

    data class Error(
        private val responseCode: Int,
        private val message: String?,
        private val errorResponseBody: ResponseBody? = null,
        private val exception: Throwable? = null
    ) : NetworkResponse<Nothing>() {
        private var successful: Boolean = false
        override fun code(): Int = responseCode
        override fun isSuccessful(): Boolean = successful
        override fun errorBody(): ResponseBody? = errorResponseBody
    }

    data class Exception(
        private val throwable: Throwable? = null
    ) : NetworkResponse<Nothing>() {
        private var successful: Boolean = false
        /**
         * Fixed at -1 for every Exception, because this case carries no response code.
         */
        override fun code(): Int = -1
        override fun isSuccessful(): Boolean = successful
    }
}
