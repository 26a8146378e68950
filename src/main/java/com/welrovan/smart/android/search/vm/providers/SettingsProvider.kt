/*
 * Searches the loaded settings models for a query. Each item is scored by where the lowercased
 * query appears in its normalized name or in the localized settings prefix, and the first match in
 * its display name is marked. The prefix is read from resources in init and again in reload,
 * before the base class loads models. hasPermission always returns true, so every load calls
 * LoadSettingsModelsTask.
 */
package com.welrovan.smart.android.search.vm.providers

import android.content.Context

import com.welrovan.smart.android.core.R
import com.welrovan.smart.android.search.model.BaseModel
import com.welrovan.smart.android.search.model.SettingsModel
import com.welrovan.smart.android.search.vm.loader.LoadSettingsModelsTask

internal class SettingsProvider : Provider<SettingsModel>() {
    private lateinit var settingPrefix: String

    override suspend fun init(context: Context) {
        settingPrefix = context.getString(R.string.search_settings_prefix).lowercase()

        super.init(context)
    }

    override suspend fun reload() {
        // Reads the prefix through the context stored by the base class's init, so init must have
        // run before reload.
        settingPrefix = context.getString(R.string.search_settings_prefix).lowercase()

        super.reload()
    }

    override suspend fun search(
        query: String,
        normalized: String,
        queryPoints: IntArray,
    ): ArrayList<out BaseModel> {
        val models = arrayListOf<BaseModel>()

        val searchStr = query.lowercase()

        fun getRelevanceForItem(item: SettingsModel): Int {
            val itemName = item.nameNormalized!!

            // The first matching rule wins. With query "wi", a name starting with "wi" scores 10,
            // and a name with a later word starting with "wi" scores 5. Otherwise every item
            // scores 4 when the prefix itself begins with "wi".
            return when {
                itemName.startsWith(searchStr) -> 10
                itemName.contains(" $searchStr") -> 5
                settingPrefix.startsWith(searchStr) -> 4
                else -> 0
            }
        }

        // Copies the list under the lock so a concurrent load cannot change it while it is being
        // scanned.
        val localItems = synchronized(items) { ArrayList(items) }
        localItems.forEach { item ->
            val relevance = getRelevanceForItem(item)

            if (relevance > 0) {
                // Wraps the first case-insensitive occurrence of the query in braces, since $0 is
                // the whole match, so "Wi" in "Wi-Fi" becomes "{Wi}-Fi". An item matched only
                // through the prefix keeps its name unchanged.
                item.displayName = item.name.replaceFirst(Regex("(?i)${Regex.escape(query)}"), "{$0}")
                item.relevance = relevance

                models.add(item)
            }
        }

        return models
    }

    override suspend fun loadModels(): ArrayList<SettingsModel> {
        return LoadSettingsModelsTask.load(context)
    }

    override fun hasPermission(context: Context): Boolean {
        return true
    }
}
