/*
 * Searches toggle models on a wider score scale than the settings search, with an extra low score
 * for a match anywhere inside a name. Loading is gated on PermissionUtils.canWrite. Without that
 * permission the base class stores an empty list, and shouldReload becomes true once the
 * permission is granted.
 */
package com.welrovan.smart.android.search.vm.providers

import android.content.Context

import com.welrovan.smart.android.core.R
import com.welrovan.smart.android.search.model.BaseModel
import com.welrovan.smart.android.search.model.TogglesModel
import com.welrovan.smart.android.search.vm.loader.LoadTogglesModelsTask
import com.welrovan.smart.android.utils.PermissionUtils

internal class TogglesProvider : Provider<TogglesModel>() {
    private lateinit var togglePrefix: String

    override fun hasPermission(context: Context): Boolean {
        return PermissionUtils.canWrite(context)
    }

    override suspend fun init(context: Context) {
        togglePrefix = context.getString(R.string.search_toggles_prefix).lowercase()

        super.init(context)
    }

    override suspend fun reload() {
        // Reads the prefix through the context saved by init, so init must have run first.
        togglePrefix = context.getString(R.string.search_toggles_prefix).lowercase()

        super.reload()
    }

    override suspend fun search(
        query: String,
        normalized: String,
        queryPoints: IntArray,
    ): ArrayList<out BaseModel> {
        val models = arrayListOf<BaseModel>()

        val searchStr = query.lowercase()

        fun getRelevanceForItem(item: TogglesModel): Int {
            val itemName = item.nameNormalized!!

            // Order matters here. With query "lu", the name "bluetooth" neither starts with "lu"
            // nor has a word starting with "lu", so it scores 1 through contains. The prefix score
            // of 4 applies only to items with no match at all in the name.
            return when {
                itemName.startsWith(searchStr) -> 75
                itemName.contains(" $searchStr") -> 30
                itemName.contains(searchStr) -> 1
                togglePrefix.startsWith(searchStr) -> 4
                else -> 0
            }
        }

        // Works on a snapshot taken under the lock that load also uses.
        val localItems = synchronized(items) { ArrayList(items) }
        localItems.forEach { item ->
            val relevance = getRelevanceForItem(item)

            if (relevance > 0) {
                // Escapes regex characters so input like "+" matches literally, then braces only
                // its first case-insensitive occurrence.
                item.displayName = item.name.replaceFirst(Regex("(?i)${Regex.escape(query)}"), "{$0}")
                item.relevance = relevance

                models.add(item)
            }
        }

        return models
    }

    /**
     * Creates a new task on each load, using the application context that init saved.
     */
    override suspend fun loadModels(): ArrayList<TogglesModel> {
        return LoadTogglesModelsTask(context).load()
    }
}
