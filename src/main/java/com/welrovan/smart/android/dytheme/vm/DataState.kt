/*
 * Models a load result as success carrying data, an error carrying its exception, or loading.
 */
package com.welrovan.smart.android.dytheme.vm

sealed class DataState<out T> {
    data class Success<out T>(val data: T) : DataState<T>()
    data class Error(val exception: Exception) : DataState<Nothing>()
    object Loading : DataState<Nothing>()
}
