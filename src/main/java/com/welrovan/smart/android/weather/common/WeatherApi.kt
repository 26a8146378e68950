/*
 * Fetches current weather for a city name or coordinates and keeps the raw JSON answer with its
 * fetch time in preferences. fetchWeatherFromWidget chooses a point and, from the answer's age,
 * decides whether to reload. fetchWeather then returns the cached answer or runs request() on the
 * network thread. request() adds the key read by key(), caches successful bodies and turns
 * failures into Error results, and every callback runs on the main thread.
 */
package com.welrovan.smart.android.weather.common

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.weather.models.OneCallResults
import com.welrovan.smart.android.weather.util.DatabaseUtils
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Current weather from the weather API (OpenWeatherMap's "current weather" call; the system
 * property `weather.api` points it at another server). Answers are asked for in imperial units,
 * cached in the "_weather" preferences ("cache") with their time ("last_update"), and handed to
 * the caller on the main thread.
 */
object WeatherApi {
    private const val TAG = "WeatherApi"
    private const val DEFAULT_API = "https://api.openweathermap.org/data/2.5/"
    private const val MAX_CACHE_AGE_MS = 180 * 60 * 1000L
    /**
     * Thirty minutes is 1,800,000 ms, against 10,800,000 ms for the 180-minute cache limit above.
     */
    private const val WIDGET_REFRESH_MS = 30 * 60 * 1000L

    /** False until the API key has been read from the preferences; clearing it re-reads the key. */
    @Volatile
    var loadedApi = false
    private var apiKey = ""

    /**
     * Success.fromCache is true when the answer came from preferences without a request; city
     * echoes the caller's name, possibly null.
     */
    sealed class WeatherResult {
        data class Success(val data: OneCallResults, val fromCache: Boolean, val city: String?) : WeatherResult()
        data class Error(val message: String?) : WeatherResult()
    }

    fun interface WeatherCallback {
        fun onResult(result: WeatherResult)
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("_weather", Context.MODE_PRIVATE)

    fun isNetworkAvailable(context: Context): Boolean = context.isNetworkAvailable()

    /** The last answer kept, or null; unless ignoreAge, only when it is at most 180 minutes old. */
    fun getCachedResult(context: Context, ignoreAge: Boolean): OneCallResults? {
        val prefs = prefs(context)
        val json = prefs.getString("cache", null) ?: return null
        // A missing last_update reads as 0, making the age the whole epoch time, so such a cache
        // passes only with ignoreAge.
        val age = System.currentTimeMillis() - prefs.getLong("last_update", 0)
        if (!ignoreAge && age > MAX_CACHE_AGE_MS) return null
        return try {
            Gson().fromJson(json, OneCallResults::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /** The newest last known fix of any provider, or null without location permission. */
    fun getLastBestLocation(context: Context): Location? {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        var best: Location? = null
        for (provider in manager.allProviders) {
            val location = try {
                manager.getLastKnownLocation(provider)
            } catch (e: SecurityException) {
                null
            } ?: continue
            // The newest fix by time wins, whatever its accuracy; the result is null when no
            // provider has a fix.
            if (best == null || location.time > best.time) best = location
        }
        return best
    }

    /** Great-circle distance in metres. */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }

    /** Stores a starting point when none is saved: the last known fix, else the cached answer's place. */
    fun initUserData(context: Context): Boolean {
        val location = getLastBestLocation(context)
        val lat: Double
        val lon: Double
        if (location != null) {
            lat = location.latitude
            lon = location.longitude
        } else {
            // With neither a fix nor a cached coordinate there is no point to store, and false
            // tells the caller so.
            val coord = getCachedResult(context, true)?.coord ?: return false
            lat = coord.lat
            lon = coord.lon
        }
        prefs(context).edit().putFloat("latitude", lat.toFloat()).putFloat("longitude", lon.toFloat()).apply()
        return true
    }

    /**
     * The place of the cached answer as a saved-city entry (id -1), or null without a cache. In
     * location mode the cache follows the device and is no city of the user's: null, so the
     * screen detects the location.
     */
    fun initUserCityData(context: Context): DatabaseUtils.City? {
        if (WeatherPreference.isUseLocationEnabled(context)) return null
        val cache = getCachedResult(context, true) ?: return null
        val coord = cache.coord ?: return null
        if (cache.name.isNullOrEmpty()) return null
        return DatabaseUtils.City().apply {
            id = -1
            name = cache.name
            country = cache.sys?.country ?: ""
            this.coord = DatabaseUtils.Coord(coord.lat, coord.lon)
        }
    }

    /**
     * Weather for the city name when one is given, else for the coordinates. Without reload, a
     * cached answer is handed back as it is (the caller has judged its age).
     */
    fun fetchWeather(
        context: Context, reload: Boolean, lat: Double, lon: Double, tag: String, city: String?,
        callback: WeatherCallback
    ) {
        val app = context.applicationContext
        if (!reload) {
            // ignoreAge is true here because the age check is the caller's, such as the widget's
            // 30-minute rule.
            val cache = getCachedResult(app, true)
            if (cache != null) {
                // Even a ready cache is posted to the main thread, so the callback never runs
                // inside this call.
                AppExecutors.executeOnMainThread { callback.onResult(WeatherResult.Success(cache, true, city)) }
                return
            }
        }
        AppExecutors.executeOnNetworkThread {
            // request() blocks on network I/O, hence the network thread; its result is logged with
            // the caller's tag before being posted back.
            val result = request(app, lat, lon, city)
            Log.d(TAG, "$tag: $result")
            AppExecutors.executeOnMainThread { callback.onResult(result) }
        }
    }

    /**
     * The desktop widget's fetch: the device's last fix in location mode, else the saved point.
     * With allowCache and no force, an answer younger than 30 minutes is reused.
     */
    fun fetchWeatherFromWidget(
        context: Context, allowCache: Boolean, force: Boolean, tag: String, city: String?,
        callback: WeatherCallback
    ) {
        val prefs = prefs(context)
        // Unset coordinates read as 0f, so 0/0 later means no saved point.
        var lat = prefs.getFloat("latitude", 0f).toDouble()
        var lon = prefs.getFloat("longitude", 0f).toDouble()
        if (WeatherPreference.isUseLocationEnabled(context)) {
            getLastBestLocation(context)?.let {
                lat = it.latitude
                lon = it.longitude
            }
        }
        // A city name alone is enough for a request, so only the no-city 0/0 case needs a point
        // set up.
        if (lat == 0.0 && lon == 0.0 && city.isNullOrEmpty()) {
            if (!initUserData(context)) {
                AppExecutors.executeOnMainThread { callback.onResult(WeatherResult.Error("No location")) }
                return
            }
            // apply() updates the in-memory preferences at once, so the values just written are
            // read back here.
            lat = prefs.getFloat("latitude", 0f).toDouble()
            lon = prefs.getFloat("longitude", 0f).toDouble()
        }
        val age = System.currentTimeMillis() - prefs.getLong("last_update", 0)
        // With allowCache, no force and an answer 20 minutes old, reload is false and the cache is
        // reused; at 40 minutes, or with none stored, it reloads.
        val reload = force || !allowCache || age >= WIDGET_REFRESH_MS
        fetchWeather(context, reload, lat, lon, tag, city, callback)
    }

    private fun key(context: Context): String {
        // The key is read once and reused until loadedApi is cleared; a missing entry yields an
        // empty key.
        if (!loadedApi) {
            apiKey = prefs(context).getString("sample", "") ?: ""
            loadedApi = true
        }
        return apiKey
    }

    private fun request(context: Context, lat: Double, lon: Double, city: String?): WeatherResult {
        // The base from the weather.api property, or the default, gets a trailing slash when it
        // lacks one, so "weather?" is joined as a path segment.
        val base = System.getProperty("weather.api", DEFAULT_API)!!.let { if (it.endsWith("/")) it else "$it/" }
        // A non-empty city takes precedence and the coordinates are then ignored; the name is
        // URL-encoded.
        val where = if (!city.isNullOrEmpty()) "q=" + URLEncoder.encode(city, "UTF-8") else "lat=$lat&lon=$lon"
        val url = URL(base + "weather?" + where + "&units=imperial&appid=" + URLEncoder.encode(key(context), "UTF-8"))
        var connection: HttpURLConnection? = null
        return try {
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                val message = try {
                    // The JSON "message" field is used when present; otherwise, for example for a
                    // 500 with a non-JSON body, the error reads "HTTP 500".
                    JSONObject(body).optString("message").ifEmpty { null }
                } catch (e: Exception) {
                    null
                }
                WeatherResult.Error(message ?: "HTTP $code")
            } else {
                // Parsing comes before storing, so a body Gson throws on is never cached and ends
                // as an Error.
                val data = Gson().fromJson(body, OneCallResults::class.java)
                prefs(context).edit()
                    .putString("cache", body)
                    .putLong("last_update", System.currentTimeMillis())
                    .apply()
                WeatherResult.Success(data, false, city)
            }
        } catch (e: Exception) {
            // Any failure, from the connection to parsing, becomes an Error with the exception's
            // message or, lacking one, its class name.
            WeatherResult.Error(e.message ?: e.javaClass.simpleName)
        } finally {
            connection?.disconnect()
        }
    }
}
