/*
 * Keeps a cached list of search models, filled by a background load on the IO dispatcher.
 * Subclasses supply the models through loadModels and gate loading with hasPermission. init must
 * run first, because it stores the context that reload and shouldReload depend on.
 */
package com.welrovan.smart.android.search.vm.providers

import android.content.Context

import com.welrovan.smart.android.search.model.BaseModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class Provider<T : BaseModel> : IProvider {
    protected lateinit var context: Context

    protected val items = ArrayList<T>()
    private var loaded = false

    private var loadJob: Job? = null

    private suspend fun load() {
        // Cancels any earlier load that is still running before a new one starts.
        loadJob?.cancel()

        loadJob = CoroutineScope(Dispatchers.IO).launch {
            val models = if (!hasPermission(context)) {
                emptyList()
            } else {
                loadModels()
            }

            // Subclasses copy items under this same lock while searching, so they see the list
            // either before or after the clear and refill, never in between.
            synchronized(items) {
                items.clear()
                items.addAll(models)
            }
            loaded = true
        }

        // Suspends the caller until this load finishes or is cancelled, so init and reload return
        // only after items have been replaced.
        loadJob?.join()
    }

    override suspend fun init(context: Context) {
        this.context = context.applicationContext

        load()
    }

    override suspend fun reload() {
        loaded = false
        if (::context.isInitialized) {
            load()
        }
    }

    override suspend fun onDestroy() {
        loadJob?.cancel()
    }

    /**
     * Whether provider should reload the models
     */
    override fun shouldReload(): Boolean {
        // True only after a load finished with no items and permission is now granted, for example
        // when an empty list was stored before the permission was given.
        return ::context.isInitialized && loaded && items.isEmpty() && hasPermission(context)
    }

    override fun isLoaded(): Boolean {
        return loaded
    }

    abstract suspend fun loadModels(): ArrayList<T>
}
