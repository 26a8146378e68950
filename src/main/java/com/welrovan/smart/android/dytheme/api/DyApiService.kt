/*
 * Fetches the theme and wallpaper catalogue over Retrofit and mirrors what it gets into the local
 * database. request is the single gateway: it returns null offline, on a failed call or on a body
 * that is not a JSON object. Each public method maps that null to an empty list, an Error status,
 * a null result or an onError call. List endpoints go through storeThemes or storeWallpapers,
 * which upsert each object of the body's data array and return the stored entities. Paged wrappers
 * add the page parameter, and loadMaster stores one kind's categories, tags and colours.
 */
package com.welrovan.smart.android.dytheme.api

import android.content.Context
import android.net.Uri
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.QueryType
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.model.TrendingItem
import com.welrovan.smart.android.dytheme.repository.DyRepository
import com.welrovan.smart.android.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.dytheme.repository.HttpResponse
import com.welrovan.smart.android.dytheme.utils.isNetworkAvailable
import com.welrovan.smart.android.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.dytheme.utils.toDyTheme
import com.welrovan.smart.android.dytheme.utils.toDyWallpaper
import com.welrovan.smart.android.dytheme.utils.toIntList
import com.welrovan.smart.android.dytheme.utils.toTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Retrofit

/**
 * Client of the theme catalogue API (system property `themes.api`) and its file host
 * (`themes.files`). Listed items are stored in [DyThemesDatabase], so they carry local ids.
 */
object DyApiService {

    /**
     * Read on every access, so a changed system property sends later calls to another host;
     * service keeps one Retrofit client per base URL.
     */
    val apiUrl: String get() = System.getProperty("themes.api", "https://theme-store.example/")
    val filesUrl: String get() = System.getProperty("themes.files", "https://theme-files.example/")

    /**
     * Keyed by base URL and only touched inside the synchronized block in service.
     */
    private val services = HashMap<String, IRequestService>()

    private fun service(): IRequestService = synchronized(services) {
        services.getOrPut(apiUrl) {
            Retrofit.Builder().baseUrl(apiUrl).build().create(IRequestService::class.java)
        }
    }

    /** The JSON body of a request to [path], null when offline or when the request fails. */
    private suspend fun request(context: Context, path: String, post: Boolean = false): JSONObject? {
        // When offline it returns before switching dispatchers, so no request is made.
        if (!context.isNetworkAvailable()) return null
        return withContext(Dispatchers.IO) {
            // safeCall wraps the call. An unsuccessful response yields null, and runCatching turns
            // a missing or non-object body into null as well.
            val response = NetworkApi.safeCall { if (post) service().post(path) else service().get(path) }
            if (!response.isSuccessful()) null
            else runCatching { JSONObject(response.body()?.string() ?: "") }.getOrNull()
        }
    }

    private fun kind(type: TagType) = if (type == TagType.Theme) "themes" else "wallpapers"

    private fun enc(value: String) = Uri.encode(value)

    private fun typePath(type: QueryType) = when (type) {
        QueryType.TAG -> "tag"
        QueryType.COLOR -> "color"
        QueryType.CATEGORY -> "category"
    }

    /**
     * A null response, or one without a data array, reads as empty, so callers store nothing.
     */
    private fun JSONObject?.data(): JSONArray = this?.optJSONArray("data") ?: JSONArray()

    /**
     * Array entries that are not objects are skipped.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

    private suspend fun storeThemes(context: Context, json: JSONObject?, synced: Int): List<DyThemeEntity> {
        val dao = DyThemesDatabase.getDatabase(context).dyThemesDao()
        // Each item is upserted and the returned entity kept, so the list holds stored entities in
        // server order. synced is 1 for the full sync in getThemes and 0 for every other list.
        return json.data().objects().map { dao.insertOrUpdate(it.toDyTheme(synced)) }
    }

    private suspend fun storeWallpapers(context: Context, json: JSONObject?, synced: Int): List<DyWallpaperEntity> {
        val dao = DyThemesDatabase.getDatabase(context).dyWallpapersDao()
        return json.data().objects().map { dao.insertOrUpdate(it.toDyWallpaper(synced)) }
    }

    /**
     * Adds page with & when the path already has a query and with ? otherwise, so
     * themes/search?q=x becomes themes/search?q=x&page=2. The returned page echoes the request
     * even when nothing came back.
     */
    private suspend fun themesPage(context: Context, path: String, page: Int): Pair<List<DyThemeEntity>, Int> =
        Pair(storeThemes(context, request(context, "$path${if ('?' in path) '&' else '?'}page=$page"), 0), page)

    private suspend fun wallpapersPage(
        context: Context, path: String, page: Int,
        onDone: ((Int?, List<DyWallpaperEntity>?, HttpResponse.Status, Int) -> Unit)?
    ): Pair<List<DyWallpaperEntity>, Int> {
        val json = request(context, "$path${if ('?' in path) '&' else '?'}page=$page")
        val items = storeWallpapers(context, json, 0)
        // totalPages reads 0 when the field is absent. The status is Success whenever a body was
        // parsed and Error otherwise, offline included.
        onDone?.invoke(json?.optInt("totalPages"), items, if (json != null) HttpResponse.Status.Success else HttpResponse.Status.Error, page)
        return Pair(items, page)
    }

    // Themes

    suspend fun getThemes(
        context: Context, page: Int, localLastTime: Long,
        onDone: (Int?, List<DyThemeEntity>?, HttpResponse.Status, Int) -> Unit
    ) {
        // Offline reports NoNetwork and a failed request reports Error, both with null count and
        // items.
        if (!context.isNetworkAvailable()) return onDone(null, null, HttpResponse.Status.NoNetwork, page)
        val json = request(context, "themes?page=$page&since=$localLastTime")
            ?: return onDone(null, null, HttpResponse.Status.Error, page)
        // Items from this full sync are stored with synced set to 1.
        onDone(json.optInt("totalPages"), storeThemes(context, json, 1), HttpResponse.Status.Success, page)
    }

    suspend fun getTopThemes(context: Context): List<DyThemeEntity> =
        storeThemes(context, request(context, "themes/top"), 0)

    suspend fun getLatestThemes(context: Context, page: Int) = themesPage(context, "themes/latest", page)

    suspend fun searchThemeQuery(context: Context, query: String, page: Int) =
        themesPage(context, "themes/search?q=${enc(query)}", page)

    suspend fun getThemesByTypeId(context: Context, type: QueryType, id: Int, page: Int) =
        themesPage(context, "themes/${typePath(type)}/$id", page)

    suspend fun getThemesByAuthorName(context: Context, creator: String, page: Int) =
        themesPage(context, "themes/creator/${enc(creator)}", page)

    /**
     * Returns the first stored item, or calls onError and returns null when the request failed or
     * returned no items. A null source is sent as an empty parameter.
     */
    suspend fun loadTheme(context: Context, key: String, source: String?, onError: () -> Unit): DyThemeEntity? =
        storeThemes(context, request(context, "themes/item/${enc(key)}?source=${enc(source ?: "")}"), 0)
            .firstOrNull() ?: null.also { onError() }

    /**
     * onError runs when the request fails or the body has no data field; otherwise the raw data
     * value is returned.
     */
    suspend fun likeTheme(context: Context, serverId: Int, onError: () -> Unit): Any? =
        request(context, "themes/$serverId/like", post = true)?.opt("data") ?: null.also { onError() }

    /**
     * optString never returns null, so onError runs only when the request itself returns null.
     */
    suspend fun downloadTheme(context: Context, serverId: Int, onError: () -> Unit): String? =
        request(context, "themes/$serverId/download")?.optString("data") ?: null.also { onError() }

    /**
     * Keeps only the status from loadMaster and drops the code.
     */
    suspend fun loadThemeMaster(context: Context): HttpResponse.Status? = loadMaster(context, TagType.Theme).first

    // Wallpapers

    suspend fun getWallpapers(
        context: Context, page: Int, localLastTime: Long,
        onDone: (Int?, List<DyWallpaperEntity>?, HttpResponse.Status, Int) -> Unit
    ) {
        if (!context.isNetworkAvailable()) return onDone(null, null, HttpResponse.Status.NoNetwork, page)
        val json = request(context, "wallpapers?page=$page&since=$localLastTime")
            ?: return onDone(null, null, HttpResponse.Status.Error, page)
        onDone(json.optInt("totalPages"), storeWallpapers(context, json, 1), HttpResponse.Status.Success, page)
    }

    /** Fills the wallpaper repository's top items. */
    suspend fun getTopWallpaper(context: Context): HttpResponse.Status? {
        // On failure the cached top items stay as they were.
        val json = request(context, "wallpapers/top") ?: return HttpResponse.Status.Error
        // The repository's top list is cleared and refilled only after a successful request.
        val items = storeWallpapers(context, json, 0)
        (DyWallpaperRepository.instance as DyRepository<DyWallpaperEntity>).topItems.apply { clear(); addAll(items) }
        return HttpResponse.Status.Success
    }

    suspend fun getLatestWallpapers(context: Context, page: Int) = wallpapersPage(context, "wallpapers/latest", page, null)

    suspend fun searchWallpaperQuery(context: Context, query: String, page: Int) =
        wallpapersPage(context, "wallpapers/search?q=${enc(query)}", page, null)

    suspend fun getWallpapersByTypeId(
        context: Context, type: QueryType, id: Int, page: Int, isInitial: Boolean = false,
        onDone: ((Int?, List<DyWallpaperEntity>?, HttpResponse.Status, Int) -> Unit)? = null
    ) = wallpapersPage(context, "wallpapers/${typePath(type)}/$id", page, onDone)

    suspend fun getWallpapersByAuthorName(
        context: Context, creator: String, page: Int, isInitial: Boolean = false,
        onDone: ((Int?, List<DyWallpaperEntity>?, HttpResponse.Status, Int) -> Unit)? = null
    ) = wallpapersPage(context, "wallpapers/creator/${enc(creator)}", page, onDone)

    /** The raw answer for one wallpaper, handed to [map] as a Gson object. */
    suspend fun <R> loadWallpaper(context: Context, key: String, source: String?, map: suspend (JsonObject?) -> R?): R? =
        map(request(context, "wallpapers/item/${enc(key)}?source=${enc(source ?: "")}")?.toGson())

    /**
     * map also receives null when the request fails, so it decides the result in that case.
     */
    suspend fun <R> downloadWallpaper(context: Context, serverId: Int, map: (JsonObject?) -> R?): R? =
        map(request(context, "wallpapers/$serverId/download")?.toGson())

    suspend fun <R> likeWallpaper(context: Context, serverId: Int, map: (JsonObject?) -> R?): R? =
        map(request(context, "wallpapers/$serverId/like", post = true)?.toGson())

    suspend fun loadWallpaperMaster(context: Context): HttpResponse.Status? = loadMaster(context, TagType.Wallpaper).first

    /**
     * Re-serialises the org.json object and parses it with Gson for callers that take Gson types.
     */
    private fun JSONObject.toGson(): JsonObject = JsonParser.parseString(toString()).asJsonObject

    // Both

    /** Trending items of [type], most popular first. */
    suspend fun getTrending(context: Context, type: TagType): List<TrendingItem> =
        request(context, "${kind(type)}/trending").data().objects().map {
            // A missing colors array becomes an empty list, and id reads 0 when absent.
            TrendingItem(it.optInt("id"), (it.optJSONArray("colors") ?: JSONArray()).toIntList())
        }

    /** Stores the server's tags, categories and colours of [type]; returns the outcome and HTTP-like code. */
    suspend fun loadMaster(context: Context, type: TagType): Pair<HttpResponse.Status, Int> {
        // Offline gives NoNetwork with -1, a failed request Error with 500, and success 200.
        if (!context.isNetworkAvailable()) return HttpResponse.Status.NoNetwork to -1
        val json = request(context, "${kind(type)}/master") ?: return HttpResponse.Status.Error to 500
        val db = DyThemesDatabase.getDatabase(context)
        // A false status field gives -1; otherwise the count field is used, 0 when absent. A
        // missing status counts as true.
        fun count(o: JSONObject) = if (o.optBoolean("status", true)) o.optInt("count") else -1
        (json.optJSONArray("categories") ?: JSONArray()).objects().forEach {
            // Each category is upserted with the kind passed in as type.
            db.dyCategoriesDao().upsert(
                DyCategoryEntity(it.optInt("id"), it.optString("name"), it.optString("imagePath"), it.toTime(), it.toCreatedTime(), type, count(it))
            )
        }
        (json.optJSONArray("tags") ?: JSONArray()).objects().forEach {
            db.dyTagsDao().upsert(DyTagsEntity(it.optInt("id"), it.optString("name"), it.toTime(), it.toCreatedTime(), type, count(it)))
        }
        (json.optJSONArray("colors") ?: JSONArray()).objects().forEach {
            db.dyColorsDao().upsert(
                DyColorsEntity(it.optInt("id"), it.optString("name"), it.optString("hexCode"), it.toTime(), it.toCreatedTime(), type, count(it))
            )
        }
        // Success once all three arrays are stored; a missing array just stores nothing.
        return HttpResponse.Status.Success to 200
    }
}
