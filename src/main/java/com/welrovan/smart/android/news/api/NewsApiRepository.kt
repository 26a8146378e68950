/*
 * Manages access to a news backend and a local Room cache of its articles. initNewsApi or init
 * first resolves a country code and a client id, then initClient builds the shared apiService
 * whose requests carry the key headers. getNews, reportNews and getAllReportReasons all read that
 * shared apiService and the stored countryCode; getNews also writes each fetched page into the
 * database. The cache readers need newsDatabase, which init sets, so init must run before them.
 * deleteOldNews and deleteOldNewsInBg prune rows older than four days, using timestamps in shared
 * preferences to limit deletes to once a day and VACUUM to once every three days.
 */
package com.welrovan.smart.android.news.api

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.edit
import androidx.room.Room
import com.akexorcist.localizationactivity.core.LocalizationUtility
import com.google.gson.Gson
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.core.utils.FolderDb
import com.welrovan.smart.android.dytheme.api.NetworkApi
import com.welrovan.smart.android.dytheme.api.NetworkResponse
import com.welrovan.smart.android.dytheme.db.InitResult
import com.welrovan.smart.android.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.news.db.NewsDatabase
import com.welrovan.smart.android.news.db.NewsEntity
import com.welrovan.smart.android.news.model.News
import com.welrovan.smart.android.news.model.NewsData
import com.welrovan.smart.android.news.model.NewsResponse
import com.welrovan.smart.android.news.model.ReasonModel
import com.welrovan.smart.android.news.model.emptyNews
import com.welrovan.smart.android.news.trends.getCountryCode
import java.security.cert.CertPathValidatorException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Retrofit

object NewsApiRepository {

    /**
     * The system property "news.api", when set, replaces the default base endpoint for every
     * Retrofit instance built here.
     */
    val BASE_ENDPOINT: String = System.getProperty("news.api") ?: "https://cmmfeed.com/backend/api/v1/premium/"

    private const val BASE_READ = "https://cmmfeed.com/backend"
    private const val LOG_TAG = "NewsApiService"
    private const val BASE_URL = "https://cmmfeed.com"
    /**
     * With a value of 2, the retry guards allow a first call plus one recursive retry; a call
     * already at 2 gives up at once.
     */
    private const val MAX_RETRY = 2
    private const val APP_CONFIG = "GameZop"

    /**
     * Wall-clock time of the last initClient run; shouldRecreateClient compares it against a
     * 30-minute window.
     */
    private var clientIntTime = 0L
    private const val KEY_CLIENT_ID = "clientId"

    /**
     * Devices below Lollipop use LegacyNewsApiService instead of the Retrofit and OkHttp client.
     */
    private val isLegacyDevice = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP


    /**
     * Set while init is building a client, so concurrent callers wait instead of starting a second
     * build.
     */
    internal var initializing = false
    internal var errorOnIntercept = false
    /**
     * Consecutive interceptor failures; a 200 response or a new client resets it, and more than 3
     * sets errorOnIntercept.
     */
    internal var errorCount = 0
    internal var apiService: INewsService? = null
    private lateinit var newsDatabase: NewsDatabase
    internal var countryCode: String = ""

    /**
     * True once more than 30 minutes have passed since the last client build, or after repeated
     * interceptor failures; initNewsApi then goes on to call init instead of returning the cached
     * country code.
     */
    private fun shouldRecreateClient() =
        System.currentTimeMillis() - clientIntTime > 30 * 60 * 1000L || errorOnIntercept


    /**
     * Returns the resolved country code, or an empty string when no apiService exists after the
     * attempt.
     */
    suspend fun initNewsApi(context: Context): String {
        if (initializing) {
            // A single 3-second pause gives a running init the chance to finish before apiService
            // is checked.
            delay(3000) // wait for 3 seconds to see if init() is ready
        }
        if (apiService != null &&
            !shouldRecreateClient()
        ) return countryCode

        return withContext(Dispatchers.IO) {
            // With MAX_RETRY at 2, this range holds only i = 1, so the body runs once; init itself
            // may recurse once more (retryCount 2) when the country code is missing, and then
            // returns ATTEMPT_FAILED.
            for (i in 1 until MAX_RETRY) {
                val start = SystemClock.elapsedRealtime()
                logMessage("Initializing: attempt:=> ${i}")
                val result = init(context, i)
                val timeTaken = SystemClock.elapsedRealtime() - start
                logMessage("Initializing result:=> ${result} : time:=> ${timeTaken}ms")
                if (result == InitResult.SUCCESS) {
                    logMessage("Initialization success")
                    initializing = false
                    break
                } else if (result == InitResult.ATTEMPT_FAILED) {
                    logMessage("Initialization timeout")
                    initializing = false
                    break
                }
            }

            // Cleared on every exit path, including the case where the loop ends without SUCCESS
            // or ATTEMPT_FAILED.
            initializing = false
            if (apiService != null) countryCode else ""
        }
    }

    /**
     * Resolves the country code and a client id, then builds the client. Reports SUCCESS even when
     * no client id could be obtained, because it falls back to a client without one.
     */
    suspend fun init(context: Context, retryCount: Int = 0): InitResult {
        if (apiService != null) return InitResult.SUCCESS
        // A concurrent call does not build a client. It waits 4 s and reports whatever
        // state the running init left.
        if (initializing) {
            delay(4000) // wait for 4 seconds to see if init() is ready
            return if (apiService != null) InitResult.SUCCESS else InitResult.ATTEMPT_FAILED
        }
        // Checked before any work, so the recursive retry for a missing country code stops here at
        // retryCount 2.
        if (retryCount >= MAX_RETRY) return InitResult.ATTEMPT_FAILED

        // Opened only once; the cache methods depend on this assignment.
        if (!::newsDatabase.isInitialized) newsDatabase = NewsDatabase.getDatabase(context)

        logMessage("Initializing attempt ${retryCount}")
        // Raised here and lowered on every return below, so concurrent init calls take the
        // 4-second wait path.
        initializing = true
        val key: String = FolderDb.getKey(context, LocalizationUtility.printLogTag2())
        val sprefs = context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE)

        // Uses the cached country code first and only goes to loadCountryCode on IO when it is
        // null or empty.
        var countryCode = getCountryCode(context)
        if (countryCode.isNullOrEmpty()) {
            val start = System.currentTimeMillis()
            countryCode = withContext(Dispatchers.IO) { loadCountryCode(context) }
            val timeTaken = System.currentTimeMillis() - start
            logMessage("Load country time in $timeTaken ms")
        }

        if (countryCode.isNullOrEmpty()) { // failed to get country code try again after 2 seconds
            delay(2000)
            // Cleared before recursing so the nested call does not mistake itself for a concurrent
            // caller and wait.
            initializing = false
            return init(context, retryCount + 1)
        }

        // The local value shadows the property, so the resolved code is written back to the shared
        // field here.
        this.countryCode = countryCode!!
        val clientId = sprefs.getString(KEY_CLIENT_ID, "")
        // A client id stored by an earlier run skips the network call, so a fresh install is the
        // only case that contacts the init endpoint.
        if (!clientId.isNullOrEmpty()) {
            initClient(key, clientId, context)
            initializing = false
            return InitResult.SUCCESS
        } else {
            // Without a stored client id and without network, init fails outright instead of
            // building a client without an id.
            if (!context.isNetworkAvailable()) {
                initializing = false
                return InitResult.FAILED_NO_NETWORK
            }
            try {
                // Modern devices make a one-off Retrofit call with the default OkHttp client,
                // since the header interceptor does not exist yet; legacy devices call
                // LegacyNewsApiService instead.
                val response: NetworkResponse<out ResponseBody> = if (!isLegacyDevice) {
                    val retrofit = Retrofit.Builder()
                        .baseUrl(BASE_ENDPOINT)
                        .build()

                    val api = retrofit.create(INewsApi::class.java)
                    NetworkApi.safeCall { api.init(key) }
                } else {
                    LegacyNewsApiService(key).execute("init")
                }
                if (response.isSuccessful()) {
                    val bodyString = response.body()?.string() ?: "{}"
                    logMessage("code:${response.code()}=> Response: $bodyString")
                    // A body with no "data" object makes optJSONObject return null, and the
                    // chained call then throws; the catch below logs it and control reaches the
                    // fallback client.
                    val clientId =
                        JSONObject(bodyString).optJSONObject("data").optString(KEY_CLIENT_ID)

                    if (clientId?.isNotEmpty() == true) {
                        // The id is persisted before building the client, so later runs take the
                        // stored-id path at the top.
                        val edit = sprefs.edit()
                        edit.putString(KEY_CLIENT_ID, clientId)
                        edit.apply()
                        initClient(key, clientId, context)
                        initializing = false
                        return InitResult.SUCCESS
                    }
                } else {
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                }

            } catch (e: CertPathValidatorException) {
                logMessage("Error CertPathValidatorException creating user: ${e.message}")
            } catch (e: Exception) {
                logMessage("Error while creating user: ${e.message}")
            }
        }
        // Reached after any failed or empty id response or an exception; the client is built
        // without X-Client-Id and the result is still SUCCESS.
        initClient(key, "", context)
        initializing = false
        return InitResult.SUCCESS
    }

    /**
     * Replaces apiService with a client bound to this key and client id, and restarts the
     * 30-minute recreate window.
     */
    internal fun initClient(apiKey: String, clientId: String, context: Context) {
        errorCount = 0
        if (isLegacyDevice) {
            // An empty client id is passed as null to the legacy service.
            apiService = LegacyNewsApiService(apiKey, clientId.ifEmpty { null })
            return
        } else {
            val retrofitBuilder = Retrofit.Builder()
                .baseUrl(BASE_ENDPOINT)

            val newOkHttpBuilder = OkHttpClient.Builder()
            // Runs on each request: adds the key header, and the client-id header only when one
            // exists; every failure is turned into a synthetic response rather than thrown.
            newOkHttpBuilder.addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val startTime = SystemClock.elapsedRealtime()
                    return try {
                        val requestBuilder: Request.Builder = chain.request().newBuilder()
                        requestBuilder.addHeader("x-api-key", apiKey)
                        if (clientId.isNotEmpty()) requestBuilder.addHeader(
                            "X-Client-Id",
                            clientId
                        )
                        val req: Request = requestBuilder.build()
                        // Cleared before each request, so one request that goes through ends a run
                        // of failures.
                        NewsApiRepository.errorOnIntercept = false
                        val response = chain.proceed(req)
                        val timeTaken = SystemClock.elapsedRealtime() - startTime
                        val path = req.url.encodedPath
                        logMessage("Java REQ $path=>  code: ${response.code}  : time:=> ${timeTaken}ms\"")
                        if (response.code == 200) NewsApiRepository.errorCount = 0
                        response
                    } catch (e: Exception) {
                        // For example, after three failures errorCount is 3 and nothing changes;
                        // the fourth failure makes it 4, sets errorOnIntercept and rebuilds the
                        // client.
                        errorCount++
                        if (errorCount > 3) NewsApiRepository.errorOnIntercept = true
                        val request = chain.request()
                        val timeTaken = SystemClock.elapsedRealtime() - startTime
                        val path = request.url.encodedPath
                        logMessage("Java Api Failed:=> ${path} : time:=> ${timeTaken}ms", true)
                        // The rebuild resets errorCount and errorOnIntercept. Requests already in
                        // flight keep the old client.
                        if (errorOnIntercept) initClient(apiKey, clientId, context)
                        // Callers see a failed request as HTTP 403 with an empty body; getNews
                        // treats that code as a stop signal.
                        Response.Builder()
                            .request(request)
                            .code(403)
                            .message("Interceptor Error")
                            .body(ResponseBody.create(null, ""))
                            .protocol(Protocol.HTTP_1_1)
                            .build()
                    }
                }
            })

            // Connect and write time out after 30 s, reads after 40 s.
            newOkHttpBuilder.connectTimeout(30, TimeUnit.SECONDS)
            newOkHttpBuilder.writeTimeout(30, TimeUnit.SECONDS)
            newOkHttpBuilder.readTimeout(40, TimeUnit.SECONDS)
            val client: OkHttpClient = newOkHttpBuilder.build()
            retrofitBuilder.client(client)
            val api = retrofitBuilder.build().create(INewsApi::class.java)
            apiService = NewsApi(api)
        }
        clientIntTime = System.currentTimeMillis()
        errorOnIntercept = false
    }


    /**
     * Loads one page of 10 items for the stored country code and caches it. Every failure path
     * returns emptyNews(page) instead of throwing.
     */
    suspend fun getNews(
        context: Context,
        lang: String,
        page: Int,
        retryCount: Int = 0
    ): NewsData {
        if (!context.isNetworkAvailable()) return emptyNews(page)

        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again getNews later")
            return emptyNews(page)
        }

        val api = apiService
        if (api == null) {
            // Builds a client on demand and retries once; the raised retryCount stops a second
            // init loop.
            if (init(context) == InitResult.SUCCESS) {
                return getNews(context, lang, page, retryCount + 1)
            } else return emptyNews(page)
        }

        try {
            val res: NetworkResponse<ResponseBody> = api.loadNews(countryCode, lang, page, 10)
            if (res.code() == 403) {
                // Adding 2 pushes the count to at least MAX_RETRY, so the recursive call returns
                // emptyNews at once; from retryCount 0, the next call sees 2 >= 2.
                return getNews(context, lang, page, retryCount + 2)
            }
            if (res.isSuccessful()) {
                val bodyString = res.body()?.string() ?: "{}"
                val newsRes: NewsResponse = Gson().fromJson(bodyString, NewsResponse::class.java)
                val data = newsRes.data
                if (newsRes.success == true && data != null) {
                    for (news in data.content) {
                        // Each item is validated against BASE_READ before it is cached or
                        // returned.
                        news.validate(context, BASE_READ)
                    }
                    val newsList: List<News> = data.content
                    // Only pages with success true and non-null data reach the database.
                    insertNews(newsList)
                    return data
                } else return emptyNews(page)
            }

        } catch (e: Exception) {
            logMessage("Error while loading News: ${e.message}")
        }

        return emptyNews(page)
    }

    /**
     * Returns the body's "success" flag; no network, no client, an error code or an exception all
     * give false. No call here raises retryCount, so the retry guard only applies to a value the
     * caller passes in.
     */
    suspend fun reportNews(
        context: Context,
        id: Int,
        reasonId: Int,
        reason: String,
        retryCount: Int = 0
    ): Boolean {
        if (!context.isNetworkAvailable()) return false
        val api = apiService
        if (api == null) {
            logMessage("ApiService not initialized, cannot report news")
            return false
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again getNews later")
            return false
        }
        try {
            val res: NetworkResponse<ResponseBody> = api.reportNews(id, reasonId, reason)
            if (res.isSuccessful()) {
                val bodyString = res.body()?.string() ?: "{}"
                logMessage("Report News Response: $bodyString")
                return JSONObject(bodyString).optBoolean("success", false)
            } else {
                logMessage("Report News Failed: ${res.code()} - ${res.errorBody()?.string()}")
            }
        } catch (e: Exception) {
            logMessage("Error while reporting news: ${e.message}")
        }
        return false
    }

    /**
     * Builds the reason list from the "data" array, keeping only entries with a positive id and a
     * non-empty name. A body whose success flag is false gives an empty list rather than an error.
     */
    suspend fun getAllReportReasons(
        context: Context,
        retryCount: Int = 0
    ): List<ReasonModel> {
        if (!context.isNetworkAvailable()) return emptyList()
        val api = apiService
        if (api == null) {
            logMessage("ApiService not initialized, cannot report news")
            return emptyList()
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("Retry attempts exceeded, Please try again getNews later")
            return emptyList()
        }
        try {
            val res: NetworkResponse<ResponseBody> = api.getAllReportReasons()
            if (res.isSuccessful()) {
                val bodyString = res.body()?.string() ?: "{}"
                logMessage("Report Reasons Response: $bodyString")

                val list = ArrayList<ReasonModel>()
                val json = JSONObject(bodyString)

                if (json.optBoolean("success", false)) {
                    val arr: JSONArray? = json.optJSONArray("data")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            (arr.opt(i) as? JSONObject)?.let { jsonObj ->
                                val id: Int = jsonObj.optInt("id", -1)
                                val name: String = jsonObj.optString("name", "")
                                if (id > 0 && name.isNotEmpty()) {
                                    logMessage("Report Reason: $id => $name")
                                    list.add(ReasonModel(id, name))
                                }
                            }
                        }
                    }
                }
                return list
            } else {
                logMessage("Report reasons failed: ${res.code()} - ${res.errorBody()?.string()}")
            }
        } catch (e: Exception) {
            logMessage("Error while loading report reasons: ${e.message}")
        }
        return emptyList()
    }


    /**
     * Returns at most count cached items in lang, with two days ago as the cutoff (2 × 86,400,000
     * ms = 172,800,000 ms, within Int range). Requires init to have set newsDatabase, or the
     * lateinit access throws.
     */
    suspend fun getCacheNewsItems(context: Context, lang: String, count: Int): List<News> {
        val dao = newsDatabase.newsDao()
        val twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000
        val items = dao.getRecentNews(lang, twoDaysAgo, count).map { it.toModel(context) }
        items.forEach { it.validate(context, BASE_READ) }
        return items
    }

    /**
     * Same as above but with no age cutoff; getRecentCount picks the items.
     */
    suspend fun getCacheNewsItemsByTime(context: Context, lang: String, count: Int): List<News> {
        val dao = newsDatabase.newsDao()
        val items = dao.getRecentCount(lang, count).map { it.toModel(context) }
        items.forEach { it.validate(context, BASE_READ) }
        return items
    }

    private suspend fun insertNews(news: List<News>) {
        val dao = newsDatabase.newsDao()
        // Pages are written in reverse order, so the first item of the page is inserted last.
        for (n in news.reversed()) dao.insertOrUpdate(n.toEntity())
    }

    internal fun logMessage(message: String, print: Boolean = false) {
        Log.v(LOG_TAG,message)
    }

    /** Convert a News object to NewsEntity */
    fun News.toEntity(): NewsEntity {
        val now = System.currentTimeMillis()
        return NewsEntity(
            id = this.id,
            title = this.title,
            description = this.description,
            imageUrl = this.imageUrl,
            link = this.link,
            publishedAt = this.publishedAt.parseTimeToMs(),
            tags = this.tags,
            sourceName = this.sourceName,
            categoryName = this.categoryName,
            language = this.language,
            logoUrl = this.logoUrl,
            feedId = this.feedId,
            sourceId = this.sourceId,
            createdAt = now,
            updatedAt = now
        )
    }

    /** Convert a NewsEntity back to News */
    fun NewsEntity.toModel(context: Context): News = News(
        id = this.id,
        title = this.title,
        description = this.description,
        imageUrl = this.imageUrl,
        link = this.link,
        publishedAt = this.publishedAt.convertMillisToISO8601(),
        tags = this.tags,
        sourceName = this.sourceName,
        categoryName = this.categoryName,
        language = this.language,
        logoUrl = this.logoUrl,
        feedId = this.feedId,
        sourceId = this.sourceId
    ).apply {
        // Marks items rebuilt from the database as local, as opposed to items just fetched.
        isLocal = true
    }

    /**
     * Runs either a delete or a vacuum per call, never both. When a delete is not due, it may
     * vacuum; otherwise it deletes rows older than four days.
     */
    suspend fun deleteOldNews(context: Context) {
        try {
            // Does nothing unless init has opened the database.
            if (!::newsDatabase.isInitialized) return
            // fixed delete every 24 hr and vacuum every 3 days
            val shouldDelete = shouldDeleteDB(context)
            if (!shouldDelete) {
                if (shouldVacuumDB(context)) {
                    // The vacuum time is saved before VACUUM runs, so a failing VACUUM is not
                    // retried until three more days pass.
                    saveLastVacuumTime(context)
                    newsDatabase.openHelper.writableDatabase.execSQL("VACUUM")
                }
                return
            }
            val fourDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)
            newsDatabase.newsDao().deleteOlderThan(fourDaysAgo)
        } catch (e: Exception) {
            // A failed delete returns before the delete time is saved, so the next call tries
            // again.
            return
        }
        try {
            saveLastDeleteTime(context)
        } catch (e: Exception) {
        }
    }

    /**
     * Uses its own Room instance on IO and closes it in finally. Unlike deleteOldNews, it deletes
     * without checking shouldDeleteDB, and may also vacuum in the same call. Returns false when
     * any step throws.
     */
    suspend fun deleteOldNewsInBg(context: Context): kotlin.Boolean = withContext(Dispatchers.IO) {
        var bgDatabase: NewsDatabase? = null
        try {
            // Get application context
            val dbContext = context.applicationContext

            // Build a separate instance of the database for background operation
            bgDatabase = Room.databaseBuilder(
                dbContext,
                NewsDatabase::class.java,
                "news_feeds.db"
            ).build()

            // Calculate 4 days ago timestamp
            val fourDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)

            // Delete old news
            bgDatabase.newsDao().deleteOlderThan(fourDaysAgo)

            // Record this operation time
            saveLastDeleteTime(context)

            // Check if we need to VACUUM
            if (shouldVacuumDB(context)) {
                // run after 100ms
                delay(100)

                // As in deleteOldNews, the time is saved before VACUUM runs.
                saveLastVacuumTime(context)
                bgDatabase.openHelper.writableDatabase.execSQL("VACUUM")
            }
            true
        } catch (e: Exception) {
            // Prevent crash
            false
        } finally {
            // Close the database connection
            bgDatabase?.close()
        }
    }

    /**
     * Shares the "news_prefs" file with the vacuum timestamps. With no stored time the default 0
     * makes the gap huge, so the first call returns true.
     */
    fun shouldDeleteDB(context: Context): kotlin.Boolean {
        val appPrefs = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        val lastDeletion = appPrefs.getLong("last_db_delete", 0)
        val now = System.currentTimeMillis()

        // Only delete if at least 1 day has passed since last deletion
        return (now - lastDeletion) > 24 * 60 * 60 * 1000
    }

    fun saveLastDeleteTime(context: Context) {
        val appPrefs = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        appPrefs.edit {
            putLong("last_db_delete", System.currentTimeMillis())
        }
    }

    /**
     * Returns true when more than 3 days have passed (259,200,000 ms). With no stored time the
     * default 0 gives a huge elapsed value, so the first call returns true.
     */
    fun shouldVacuumDB(context: Context): kotlin.Boolean {
        val appPrefs = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        val lastVacuumTime = appPrefs.getLong("last_vacuum", 0)
        val elapsed = System.currentTimeMillis() - lastVacuumTime

        // No time has passed since the stored timestamp: refresh it and skip the vacuum
        if (elapsed == 0L) {
            // An elapsed value of exactly 0 is only possible when the stored time equals the
            // current millisecond; it is rewritten and no vacuum runs.
            saveLastVacuumTime(context)
            return false
        }

        // Check if it's been more than 3 days since last vacuum
        return elapsed > 3 * 24 * 60 * 60 * 1000
    }

    /**
     * Stores the current wall-clock time; shouldVacuumDB measures from it.
     */
    fun saveLastVacuumTime(context: Context) {
        val appPrefs = context.getSharedPreferences("news_prefs", Context.MODE_PRIVATE)
        appPrefs.edit {
            putLong("last_vacuum", System.currentTimeMillis())
        }
    }

}
