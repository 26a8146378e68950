/*
 * Parses the bundled city CSV once into a cached list and searches it by name or country code.
 * load() runs under a lock and returns the cache when present. init() only warms that cache, and
 * close() drops it so the next search reads the asset again.
 */
package com.welrovan.smart.android.weather.util

import android.content.Context
import com.welrovan.smart.android.weather.util.DatabaseUtils.City
import com.welrovan.smart.android.weather.util.DatabaseUtils.Coord
import java.util.Locale

/**
 * The city table the weather search runs over: assets/weather/cities.csv (id,name,country,lat,lon),
 * read on init and dropped on close.
 */
object CloudDatabaseHelper {
    private const val ASSET = "weather/cities.csv"
    private const val MAX_RESULTS = 30

    @Volatile
    private var cities: List<City>? = null

    fun init(context: Context) {
        load(context)
    }

    fun close() {
        cities = null
    }

    /** Cities whose name (first) or country code contains the query, ignoring case. */
    fun searchCity(context: Context, query: String): List<City>? {
        // Lowercasing with Locale.ROOT makes matching the same whatever the device language; a
        // blank query returns an empty list without loading anything.
        val q = query.trim().lowercase(Locale.ROOT)
        if (q.isEmpty()) return emptyList()
        val all = load(context)
        val byName = all.filter { it.name.lowercase(Locale.ROOT).contains(q) }
            .sortedWith(compareBy({ !it.name.lowercase(Locale.ROOT).startsWith(q) }, { it.name }))
        // A country code must equal the whole query, and cities already found by name are not
        // added twice.
        val byCountry = all.filter { it.country.lowercase(Locale.ROOT) == q && it !in byName }
        return (byName + byCountry).take(MAX_RESULTS)
    }

    @Synchronized
    private fun load(context: Context): List<City> {
        cities?.let { return it }
        val list = ArrayList<City>()
        context.applicationContext.assets.open(ASSET).bufferedReader().useLines { lines ->
            lines.drop(1).filter { it.isNotBlank() }.forEach { line ->
                val f = line.split(',')
                list += City().apply {
                    id = f[0].trim().toInt()
                    name = f[1].trim()
                    country = f[2].trim()
                    coord = Coord(f[3].trim().toDouble(), f[4].trim().toDouble())
                }
            }
        }
        cities = list
        return list
    }
}
