/*
 * Picks one game from a JSON list kept in the "GameZop" preferences and hands its page and images
 * to views. loadAppConfigAsync stores the country, calls BannerHelper.loadAppConfig on an IO
 * coroutine and then re-reads the choice. loadBanner, loadIcon and getAppGameUrl work from read()
 * or from its cached result in game.
 */
package com.welrovan.smart.android.weather.util

import android.content.Context
import android.widget.ImageView
import com.welrovan.smart.android.core.utils.BannerHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.util.Locale

/**
 * The GameZop game offered on the left page, taken from the app config's "games" list that
 * BannerHelper keeps in the "GameZop" preferences. Each entry: {"url", "banner", "icon",
 * "country"}; the entry for the user's country is preferred, else the first one.
 */
object GameZopUtils {
    /** True while an app-config load started here is running. */
    @JvmField
    var isRunning = false

    enum class TYPE { GIF, IMAGE }

    class Banner(val url: String, val type: TYPE)

    private class Game(val url: String, val banner: String, val icon: String)

    @Volatile
    private var game: Game? = null

    /** The current game's page, or "" when the config names none. */
    @JvmStatic
    fun getAppGameUrl(): String = game?.url ?: ""

    /** The banner image of the current game; the view's tag is set to the game's page. */
    @JvmStatic
    fun loadBanner(view: ImageView): Banner = banner(view) { it.banner }

    /** The small button image of the current game; the view's tag is set to the game's page. */
    @JvmStatic
    fun loadIcon(view: ImageView): Banner = banner(view) { it.icon }

    private fun banner(view: ImageView, image: (Game) -> String): Banner {
        val current = read(view.context)
        // With no enabled game, or a game with an empty page, the view gets a blank IMAGE banner
        // and its tag is left as it was.
        if (current == null || current.url.isEmpty()) return Banner("", TYPE.IMAGE)
        view.tag = current.url
        val url = image(current)
        // The query string is cut off and case is ignored, so "x/a.GIF?v=2" counts as a GIF.
        val type = if (url.lowercase(Locale.ROOT).substringBefore('?').endsWith(".gif")) TYPE.GIF else TYPE.IMAGE
        return Banner(url, type)
    }

    /** Loads the app config (BannerHelper) for the country, then runs onLoaded on the main thread. */
    @JvmStatic
    fun loadAppConfigAsync(context: Context, countryCode: String, onLoaded: Runnable) {
        // A second call made while a load is running returns at once, and its onLoaded is never
        // run.
        if (isRunning) return
        isRunning = true
        val app = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The country is written before the config loads so that read() can match entries
                // against it; mode 0 is MODE_PRIVATE.
                app.getSharedPreferences("GameZop", 0).edit().putString("country", countryCode).apply()
                BannerHelper.loadAppConfig(app)
                read(app)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isRunning = false
            }
            // This runs after the finally block, so onLoaded fires on the main thread whether the
            // load succeeded or threw.
            withContext(Dispatchers.Main) { onLoaded.run() }
        }
    }

    private fun read(context: Context): Game? {
        val prefs = context.getSharedPreferences("GameZop", 0)
        if (!prefs.getBoolean("enable", false)) return null
        val country = prefs.getString("country", null)
        // The first usable entry becomes the fallback. An entry whose "country" equals the stored
        // one, ignoring case, replaces it and ends the scan: with
        // [{"country":"US"},{"country":"IN"}] and a stored "in", the second entry wins. Non-object
        // entries are skipped, and malformed JSON yields null.
        val found = try {
            val games = JSONArray(prefs.getString("games", "[]"))
            var chosen: Game? = null
            for (i in 0 until games.length()) {
                val o = games.optJSONObject(i) ?: continue
                val g = Game(o.optString("url"), o.optString("banner"), o.optString("icon"))
                if (chosen == null) chosen = g
                if (country != null && o.optString("country").equals(country, ignoreCase = true)) {
                    chosen = g
                    break
                }
            }
            chosen
        } catch (e: Exception) {
            null
        }
        game = found
        return found
    }
}
