/*
 * Each source is set up with a context, answers a query with BaseModel rows, and reports whether
 * it is loaded, needs a reload or has its permission.
 */
package com.welrovan.smart.android.search.vm.providers

import android.content.Context
import com.welrovan.smart.android.search.model.BaseModel

/** A source of search results beside the apps (contacts, settings, toggles, web, phone). */
interface IProvider {
    suspend fun init(context: Context)

    suspend fun reload()

    suspend fun onDestroy()

    fun shouldReload(): Boolean

    fun isLoaded(): Boolean

    fun hasPermission(context: Context): Boolean

    suspend fun search(query: String, normalized: String, queryPoints: IntArray): ArrayList<out BaseModel>
}
