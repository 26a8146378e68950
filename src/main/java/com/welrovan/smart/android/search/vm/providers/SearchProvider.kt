/*
 * Produces one web search row for each enabled engine. Each engine's switch is read from the
 * default preferences at search time, so a settings change shows on the next query. Rows keep the
 * insertion order of ENGINES, and each carries the engine's address and the trimmed query.
 */
package com.welrovan.smart.android.search.vm.providers

import android.content.Context
import com.welrovan.smart.android.search.model.BaseModel
import com.welrovan.smart.android.search.model.SearchModel
import com.welrovan.smart.android.settings.SearchSettings
import com.welrovan.smart.android.settings.ui.SearchFragment

/**
 * One web search row per engine ticked in the search settings ("searchenable-<Engine>"; unset,
 * the engines in SearchFragment._defaultsEnabled are on, as the settings screen shows them).
 * The engines' order and names are those of SearchFragment.searchEngines.
 */
internal class SearchProvider : Provider<SearchModel>() {
    /** Nothing to load: the rows come from the query and the settings read at search time. */
    override suspend fun loadModels(): ArrayList<SearchModel> = arrayListOf()

    override fun shouldReload(): Boolean = false

    override fun hasPermission(context: Context): Boolean = true

    override suspend fun search(
        query: String,
        normalized: String,
        queryPoints: IntArray,
    ): ArrayList<out BaseModel> {
        val models = arrayListOf<BaseModel>()
        // Trimmed so that a query of only spaces gives no rows.
        val text = query.trim()
        if (text.isEmpty()) return models
        // With no preference store there are no rows at all, not even the default engines.
        val prefs = SearchSettings.get(context).defaultPreferences ?: return models
        for ((engine, url) in ENGINES) {
            // The key holds the engine name exactly, spaces included, so renaming an entry in
            // ENGINES loses the choice stored under the old name.
            if (!prefs.getBoolean("searchenable-$engine", engine in SearchFragment._defaultsEnabled)) continue
            models.add(SearchModel().apply {
                name = " on $engine"
                this.url = url
                this.query = text
            })
        }
        return models
    }

    companion object {
        /** Engine name to the address the encoded query is added to; "cmm:" is the device's web search. */
        val ENGINES = linkedMapOf(
            "CMM Search" to "cmm:",
            "Bing" to "https://www.bing.com/search?q=",
            "DuckDuckGo" to "https://duckduckgo.com/?q=",
            "Google" to "https://www.google.com/search?q=",
            "Qwant" to "https://www.qwant.com/?q=",
            "StartPage" to "https://www.startpage.com/do/search?query=",
            "Wikipedia" to "https://en.wikipedia.org/wiki/Special:Search?search=",
            "Yahoo" to "https://search.yahoo.com/search?p=",
            "PlayStore" to "market://search?q=",
        )
    }
}
