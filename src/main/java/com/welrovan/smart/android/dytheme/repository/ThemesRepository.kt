/*
 * Fetches a JSON index of theme sources, then walks the sources one at a time, disabling ones
 * flagged deleted and refetching only those whose remote update time is newer than the stored one,
 * storing their themes through the database's DAOs. Results go to an IThemeSyncListener: onAdded
 * for each non-deleted source, onSuccess when the walk ends, or onError when the index can't be
 * fetched or parsed. Offline, loadThemes instead pages stored themes out of the database. Three
 * name-to-id caches are filled lazily during a walk and emptied when it finishes, so all sources
 * in one walk share them.
 */
package com.welrovan.smart.android.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity
import com.welrovan.smart.android.dytheme.utils.isNetworkAvailable
import com.welrovan.smart.android.dytheme.utils.toListUpper
import com.welrovan.smart.android.dytheme.utils.toPlayTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ThemesRepository {
    /** The catalogue host is read from the system property `themes.host`. */
    val URL: String
        get() = System.getProperty("themes.host", "https://themes-host.example") + "/result_main.json"


    /**
     * Runs a sync with a listener that never asks for stored themes, and returns true only if the
     * walk reached onSuccess; no network, a failed index fetch or any exception gives false.
     */
    suspend fun loadPlayThemesInBg(context: Context): Boolean {
        if (!context.isNetworkAvailable()) return false
        try {
            val serverResponse = withContext(Dispatchers.IO) { java.net.URL(URL).readText() }
            // Set by the listener callbacks, which run before handleResponse returns, so its value
            // is settled by the return below.
            var loaded = false
            handleResponse(
                context,
                DyThemesDatabase.getDatabase(context),
                serverResponse,
                object : IThemeSyncListener {
                    override fun loadDbItem(): Boolean = false

                    override suspend fun onError(message: String) {
                        loaded = false
                    }

                    override suspend fun onSuccess() {
                        loaded = true
                    }

                    override suspend fun onAdded(themes: List<DyThemeEntity>) {}
                }
            )
            return loaded;
        } catch (_: Exception) {
            return false

        }
    }

    /**
     * Reports only through the listener, not by a return value; any exception thrown here becomes
     * onError.
     */
    suspend fun loadThemes(
        context: Context,
        db: DyThemesDatabase,
        listener: IThemeSyncListener
    ) {
        try {
            if (!context.isNetworkAvailable()) {
                // Offline, stored themes are delivered only if the listener asks for them, and
                // onSuccess follows either way.
                if (listener.loadDbItem()) {
                    val allEntity: ArrayList<DyThemeEntity> = ArrayList()
                    // This path reads from DyThemesDatabase.getDatabase(context), not from the db
                    // argument.
                    val dao = DyThemesDatabase.getDatabase(context).dyThemesDao()
                    var index = 0
                    val pageSize = 50
                    // Pages by offset until a page comes back shorter than pageSize: 120 rows are
                    // read as 50, 50 and 20, while exactly 100 rows need a third, empty query to
                    // stop.
                    do {
                        val items = dao.getAllPlayThemes(pageSize, index)
                        allEntity.addAll(items)
                        index += items.size
                    } while (items.size == pageSize)
                    listener.onAdded(allEntity)
                }
                listener.onSuccess()
                return
            }
            val serverResponse = withContext(Dispatchers.IO) { java.net.URL(URL).readText() }
            handleResponse(context, db, serverResponse, listener)
        } catch (e: Exception) {
            listener.onError("Error loading data: ${e.message}")
        }
    }

    /**
     * Parses the index and starts the walk at source 0; a missing sources array gives an empty
     * list, so the walk ends at once with onSuccess. Parse failures and exceptions escaping the
     * walk become onError.
     */
    private suspend fun handleResponse(
        context: Context,
        db: DyThemesDatabase,
        serverResponse: String?,
        listener: IThemeSyncListener
    ) {
        if (serverResponse.isNullOrEmpty()) {
            listener.onError("Empty response from server");
            return
        }
        try {
            val jsonResponse = JSONObject(serverResponse)
            val linkEntities = mutableListOf<SourceEntity>()
            jsonResponse.optJSONArray("sources")?.run {
                (0 until length()).forEach { j ->
                    getJSONObject(j)?.let {
                        linkEntities.add(SourceEntity.fromJson(it))
                    }
                }
            }
            loopNext(context, db, linkEntities, 0, listener);
        } catch (e: Exception) {
            listener.onError("Error handling response: ${e.message}")
        }
    }


    /**
     * Callbacks for a sync; loadDbItem is asked per non-deleted source whether stored themes
     * should be delivered for an unchanged source, and once when offline.
     */
    interface IThemeSyncListener {
        fun loadDbItem(): Boolean
        suspend fun onError(message: String)
        suspend fun onSuccess()
        suspend fun onAdded(themes: List<DyThemeEntity>)
    }

    /**
     * Recurses one index at a time, so each source is fetched and stored before the next starts,
     * and the recursion depth grows with the number of sources.
     */
    private suspend fun loopNext(
        context: Context,
        db: DyThemesDatabase,
        sources: List<SourceEntity>,
        currentSource: Int,
        listener: IThemeSyncListener
    ) {

        if (currentSource >= sources.size) {
            logMessage("All links loaded Time to end loop ")
            // Emptying the caches here makes the next walk reload names and ids from the database.
            allColors.clear()
            allTags.clear()
            allCategories.clear()
            listener.onSuccess()
            return
        }
        val source = sources[currentSource]
        if (source.deleted) {
            deleteSource(db, source)
            loopNext(context, db, sources, currentSource + 1, listener)
            return
        }

        val loadDbItem = listener.loadDbItem()
        loadThemesNext(
            context, db, source, loadDbItem
        ) { themes: List<DyThemeEntity>, updated: Boolean ->
            listener.onAdded(themes)
            // Both branches advance to the next source; updated does not change the walk.
            if (!updated) {
                loopNext(context, db, sources, currentSource + 1, listener)
                return@loadThemesNext
            }
            loopNext(context, db, sources, currentSource + 1, listener)
        }
    }

    /**
     * Chooses per source between stored data and a fresh fetch and answers through callback, with
     * updated true only after fetched themes were stored.
     */
    private suspend fun loadThemesNext(
        context: Context,
        db: DyThemesDatabase,
        source: SourceEntity,
        loadFromDb: Boolean,
        callback: suspend (themes: List<DyThemeEntity>, updated: Boolean) -> Unit
    ) {
        try {
            val dbSource = db.sourceDao().getSourceByUrl(source.url)
            logMessage("Time=> db:${dbSource?.lastUpdateTime} ,web:${source.lastUpdateTime}")
            // A stored time at least as new as the index's means no fetch: stored 7 against remote
            // 7 is skipped, remote 8 is fetched; a source not yet stored is always fetched.
            if (dbSource != null && (dbSource.lastUpdateTime) >= source.lastUpdateTime) {
                if (loadFromDb) {
                    val dbThemes = db.dyThemesDao().getAllPlayThemesBySource(dbSource.id)
                    callback(dbThemes, false) // Data Loaded from db
                    return
                } else {
                    callback(emptyList(), false) // Data Not Loaded but no need to update
                    return
                }
            } else {
                logMessage("Loading fresh theme from =>${source.url} ")
                val next = withContext(Dispatchers.IO) { java.net.URL(source.url).readText() }
                val jsonObject = JSONObject(next)
                // Id 0 tells insertOrUpdateThemes that the source row still has to be inserted.
                val dbSourceId = dbSource?.id ?: 0
                val dbThemes = insertOrUpdateThemes(
                    context,
                    db,
                    jsonObject,
                    source.copy(id = dbSourceId)
                )
                callback(dbThemes, true)
            }
        } catch (e: Exception) {
            logMessage(
                "Error while loading themes from ${source.url} \n" +
                        " ${e.message} "
            )
            // A failed source counts as not updated and the walk moves on; its stored update time
            // is not advanced, so it is fetched again next sync.
            callback(emptyList(), false) // Data Loading Error
        }
    }

    /**
     * Disables the stored themes of a source the index flags as deleted; a source never stored is
     * ignored.
     */
    private suspend fun deleteSource(db: DyThemesDatabase, source: SourceEntity) {
        val dbSource = db.sourceDao().getSourceByUrl(source.url)
        if (dbSource == null) return
        val disabledRows = db.dyThemesDao().disableBySource(dbSource.id)
        logMessage("disabled themes of source: ${dbSource.url} affected rows: ${disabledRows}")
        // The source row is marked deleted with count 0 only when some themes were disabled;
        // otherwise it is left as is and checked again next sync.
        if (disabledRows <= 0) return
        db.sourceDao().updateSource(dbSource.apply {
            count = 0
            deleted = true
        })
        logMessage("Mark source to deleted in db: ${dbSource.id}")
    }

    private suspend fun insertOrUpdateThemes(
        context: Context, db: DyThemesDatabase, json: JSONObject, source: SourceEntity
    ): List<DyThemeEntity> {
        val entities = mutableListOf<DyThemeEntity>()
        try {
            // Each cache maps an uppercased name to its remoteId and is loaded only while empty,
            // so one database read serves every source of a walk.
            if (allColors.isEmpty()) {
                allColors.putAll(
                    db.dyColorsDao().getColors(TagType.Theme).associate {
                        it.name.uppercase() to it.remoteId
                    }.toSortedMap()
                )
            }

            if (allTags.isEmpty()) {
                allTags.putAll(
                    db.dyTagsDao().getTags(TagType.Theme).associate {
                        it.name.uppercase() to it.remoteId
                    }.toSortedMap()
                )
            }

            if (allCategories.isEmpty()) {
                allCategories.putAll(
                    db.dyCategoriesDao().getCategories(TagType.Theme).associate {
                        it.name.uppercase() to it.remoteId
                    }.toSortedMap()
                )
            }

            val themesDao = db.dyThemesDao()
            // After inserting, the source is looked up by url to get its generated id; if that
            // lookup fails the themes are tied to id 0. Its update time is stored only once all
            // its themes are stored, so a source that fails midway is fetched again.
            val sourceId = if (source.id == 0) {
                db.sourceDao().insertOrUpdate(source.copy(lastUpdateTime = 0))
                db.sourceDao().getSourceByUrl(source.url)?.id ?: 0
            } else {
                source.id
            }

            val updatedSource = source.copy(id = sourceId)
            val jsonTemes = JSONArray()
            json.optJSONArray("themes")?.run {
                (0 until length()).forEach { j ->
                    getJSONObject(j)?.let {
                        // The same tag list is matched against all three caches, whose keys are
                        // uppercased names; a name absent from a cache is dropped, so RED yields a
                        // color id only if it is a known color.
                        val tagsList = it.optJSONArray("tags")?.toListUpper() ?: listOf()

                        val item =
                            if (tagsList.isNotEmpty())
                                it.toPlayTheme(updatedSource,
                                    tagsList.mapNotNull {
                                        allTags[it]
                                    },
                                    tagsList.mapNotNull {
                                        allCategories[it]
                                    },
                                    tagsList.mapNotNull {
                                        allColors[it]
                                    })
                            else it.toPlayTheme(updatedSource)
                        jsonTemes.put(item.toJSon(tagsList))
                        // Each theme is stored on its own, and the entity returned by
                        // insertOrUpdate is what the callback receives.
                        entities.add(themesDao.insertOrUpdate(item))
                    }
                }
            }
            logMessage("Inserted/Updated =>${updatedSource.id}:${updatedSource.url} themes: ${entities.size}")
            updatedSource.count = entities.size
            // Storing the index's update time here is what lets loadThemesNext skip this source
            // until the index reports a newer time.
            db.sourceDao().insertOrUpdate(updatedSource)
        } catch (e: Exception) {
            // loadThemesNext reports the source as failed, not its partial list as updated.
            throw e
        }
        return entities
    }

    /**
     * Shared by every sync on this object; filled by insertOrUpdateThemes and cleared by loopNext
     * at the end of a walk.
     */
    private val allTags = mutableMapOf<String, Int>()
    private val allColors = mutableMapOf<String, Int>()
    private val allCategories = mutableMapOf<String, Int>()

    // Logging is disabled; messages are discarded.
    internal fun logMessage(message: String) {}
}
