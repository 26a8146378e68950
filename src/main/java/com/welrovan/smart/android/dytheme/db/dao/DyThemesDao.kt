/*
 * Room access to the dyThemes table. It combines inserts that ignore conflicts, replacing updates,
 * and transactional helpers that merge an incoming theme with its stored row. Almost every list
 * query keeps only status = 1, so disableBySource hides rows without deleting them. Paged queries
 * share the order updated_at DESC, downloads ASC, so a caller stepping OFFSET by LIMIT walks the
 * same sequence that the list queries show.
 */
package com.welrovan.smart.android.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryData
import com.welrovan.smart.android.dytheme.db.entity.DyColorData
import com.welrovan.smart.android.dytheme.db.entity.DyRankData
import com.welrovan.smart.android.dytheme.db.entity.DyTagData
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemePageIndex
import com.welrovan.smart.android.dytheme.db.entity.DyThemeSearchPageIndex

/** The queries of the committed DyThemesDao_Impl, which is the implementation built. */
@Dao
interface DyThemesDao {

    /**
     * With IGNORE, a row that hits a primary-key or unique conflict is skipped and the returned
     * row id is -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTheme(entity: DyThemeEntity): Long

    /**
     * Conflicting entries in the list are skipped silently while the rest are inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertThemes(entities: List<DyThemeEntity>)

    /**
     * Also ignores conflicts and returns -1 then. insertOrUpdate uses its result as the new id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(theme: DyThemeEntity): Long

    /**
     * Matches by primary key and returns the number of rows changed, which is 0 when that id has
     * no row. REPLACE lets a unique conflict remove the other row rather than fail.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(theme: DyThemeEntity): Int

    /**
     * Same replacing update, with no count returned.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateTheme(entity: DyThemeEntity)

    /**
     * Stores [theme] under the row of the same package (server id for a DyTheme), keeping that
     * row's id, uuid, local creation time and synced mark; a new package is inserted. Returns the
     * stored theme.
     */
    @Transaction
    suspend fun insertOrUpdate(theme: DyThemeEntity): DyThemeEntity {
        // One timestamp serves as both local times of a new row, or as localUpdatedAt of an
        // existing one.
        val now = System.currentTimeMillis()
        // The package name is tried first. The server id is tried only when the package is unknown
        // and serverId is nonzero. getTheme has no status filter, so disabled rows are found and
        // reused too.
        val old = getTheme(theme.packageName)
            ?: if (theme.serverId != 0) getThemeByID(theme.serverId) else null
        // A new row gets both local times set to now. If the insert were ignored on a conflict,
        // the id taken from it would be -1.
        if (old == null) {
            val stored = theme.copy(localCreatedAt = now, localUpdatedAt = now)
            return stored.copy(id = insert(stored).toInt())
        }
        // Copying the old id makes update hit the same row. The higher synced value wins, so a row
        // already marked synced keeps that mark.
        val stored = theme.copy(id = old.id, uuid = old.uuid, localCreatedAt = old.localCreatedAt, localUpdatedAt = now)
            .apply { synced = maxOf(synced, old.synced) }
        // Runs inside the same transaction as the lookup, so no other write can slip between them.
        update(stored)
        return stored
    }

    /** Returns (row id, 1 when inserted or 0 when an existing row was updated). */
    @Transaction
    suspend fun upsert(entity: DyThemeEntity): Pair<Int, Int> {
        // The package is looked up before insertOrUpdate writes, so the flag reflects the table as
        // it was.
        val old = getTheme(entity.packageName)
        val stored = insertOrUpdate(entity)
        // A new package gives (new id, 1); a known package gives (its existing id, 0).
        return stored.id to (if (old == null) 1 else 0)
    }

    /**
     * Status 0 hides this source's Play Store themes from every status = 1 query while keeping
     * their rows. DyTheme rows are untouched. Returns the number of rows changed.
     */
    @Query("\n        UPDATE dyThemes \n        SET status = 0 \n        WHERE sourceId = :sourceId AND themeType = 'PlayStore'\n    ")
    suspend fun disableBySource(sourceId: Int): Int

    /**
     * Removes the rows outright and returns how many went. Only PlayStore themes of that source
     * are affected.
     */
    @Query("DELETE FROM dyThemes WHERE sourceId=:sourceId AND themeType = 'PlayStore'")
    suspend fun deleteOfSource(sourceId: Int): Int

    /**
     * Up to ten active themes, in a new random order on each call.
     */
    @Query("SELECT * from dyThemes WHERE status = 1 ORDER BY RANDOM() LIMIT 10")
    suspend fun getRandomThemes(): List<DyThemeEntity>

    /**
     * Newest first. Themes with the same updated_at list fewer downloads first.
     */
    @Query("SELECT * from dyThemes WHERE status = 1 ORDER BY updated_at DESC, downloads ASC")
    suspend fun getAllThemes(): List<DyThemeEntity>

    /**
     * One page of active Play Store themes. For example, limit 20 with offset 40 gives the 41st to
     * 60th in the shared order.
     */
    @Query("SELECT * from dyThemes WHERE status = 1 AND themeType ='PlayStore' ORDER BY updated_at DESC, downloads ASC LIMIT :limit OFFSET :offset")
    suspend fun getAllPlayThemes(limit: Int, offset: Int): List<DyThemeEntity>

    /**
     * Every active Play Store theme of one source, with no paging.
     */
    @Query("SELECT * from dyThemes WHERE status = 1 AND themeType ='PlayStore' AND sourceId=:sourceId ORDER BY updated_at DESC, downloads ASC")
    suspend fun getAllPlayThemesBySource(sourceId: Int): List<DyThemeEntity>

    /**
     * No status filter, so hidden themes are returned as well.
     */
    @Query("SELECT * from dyThemes WHERE packageName = :pName")
    suspend fun getTheme(pName: String): DyThemeEntity?

    @Query("SELECT _id from dyThemes WHERE packageName = :pName")
    suspend fun getThemeIdByPackage(pName: String): Int?

    @Query("SELECT _id from dyThemes WHERE serverId = :id")
    suspend fun getThemeIdByServerId(id: Int): Int?

    @Query("SELECT * from dyThemes WHERE uuid = :uuid")
    suspend fun getThemeByUUID(uuid: String): DyThemeEntity?

    @Query("SELECT updated_at from dyThemes ORDER BY updated_at ASC LIMIT 1")
    suspend fun getLastThemeTime(): Long?

    @Query("SELECT _id FROM dyThemes ORDER BY _id ASC")
    suspend fun getThemeIndexes(): List<Int>

    /**
     * Counts every row, including disabled ones.
     */
    @Query("SELECT count(_id) FROM dyThemes")
    suspend fun getThemeCount(): Int

    /**
     * The five most recently updated active themes.
     */
    @Query("SELECT * from dyThemes WHERE status = 1 ORDER BY updated_at DESC LIMIT 5")
    suspend fun getLatestThemes(): List<DyThemeEntity>

    /**
     * Ids that are missing or disabled are dropped, and rows follow the date order, not the order
     * of ids.
     */
    @Query("SELECT * from dyThemes WHERE status = 1 AND _id IN (:ids) ORDER BY updated_at DESC, downloads ASC")
    suspend fun getAllThemesByIds(ids: List<Int>): List<DyThemeEntity>

    /**
     * The bound is inclusive: a theme updated exactly at time is included.
     */
    @Query("SELECT _id from dyThemes WHERE status = 1 AND updated_at<= :time ORDER BY updated_at DESC, downloads ASC")
    suspend fun getAllThemeIdsFrom(time: Long): List<Int>

    /**
     * Exact match on creator, in the shared date order.
     */
    @Query("SELECT _id from dyThemes WHERE status = 1 AND creator=:creator ORDER BY updated_at DESC, downloads ASC")
    suspend fun getAllThemeIdsByCreator(creator: String): List<Int>

    /**
     * Looks up by the server's id rather than the local _id, with no status filter.
     */
    @Query("SELECT * from dyThemes WHERE serverId = :id")
    suspend fun getThemeByID(id: Int): DyThemeEntity?

    @Query("SELECT MAX(updated_at) from dyThemes WHERE synced = 1")
    suspend fun getLatestThemeTime(): Long?

    @Query("SELECT packageName,name from dyThemes WHERE status = 1 AND LOWER(name) LIKE '%' || LOWER(:query) || '%'")
    suspend fun searchThemesIndex(query: String): List<DyThemeSearchPageIndex>

    /**
     * Includes creators of disabled themes.
     */
    @Query("SELECT DISTINCT(creator) from dyThemes")
    suspend fun getCreators(): List<String>

    /**
     * Fills DyRankData by column name, so the selected names must match its properties.
     */
    @Query("\n    SELECT _id, colors, tags, categories \n    FROM dyThemes WHERE status = 1\n    ORDER BY updated_at DESC, downloads ASC \n    LIMIT :limit OFFSET :offset\n")
    suspend fun getThemesPageForRanking(limit: Int, offset: Int): List<DyRankData>

    /**
     * Same page order as the ranking query, so page N covers the same themes.
     */
    @Query("\n    SELECT _id, colors\n    FROM dyThemes WHERE status = 1\n    ORDER BY updated_at DESC, downloads ASC \n    LIMIT :limit OFFSET :offset\n")
    suspend fun getThemesPageColor(limit: Int, offset: Int): List<DyColorData>

    /**
     * Same page order as the ranking query, with only the tag list.
     */
    @Query("\n    SELECT _id, tags\n    FROM dyThemes WHERE status = 1\n    ORDER BY updated_at DESC, downloads ASC \n    LIMIT :limit OFFSET :offset\n")
    suspend fun getThemesPageTag(limit: Int, offset: Int): List<DyTagData>

    /**
     * Same page order as the ranking query, with only the category list.
     */
    @Query("\n    SELECT _id, categories\n    FROM dyThemes WHERE status = 1\n    ORDER BY updated_at DESC, downloads ASC \n    LIMIT :limit OFFSET :offset\n")
    suspend fun getThemesPageCategory(limit: Int, offset: Int): List<DyCategoryData>

    /**
     * Same page order, with only id and package name.
     */
    @Query("\n    SELECT _id, packageName\n    FROM dyThemes WHERE status = 1\n    ORDER BY updated_at DESC, downloads ASC \n    LIMIT :limit OFFSET :offset\n")
    suspend fun getThemesPageIndex(limit: Int, offset: Int): List<DyThemePageIndex>

    /**
     * Has no ORDER BY, so rows come in SQLite's scan order.
     */
    @Query("\n    SELECT _id\n    FROM dyThemes WHERE status = 1\n    LIMIT :limit OFFSET :offset\n")
    suspend fun getThemesPageIds(limit: Int, offset: Int): List<Int>

    /**
     * No status filter, unlike getAllThemesByIds, and no ordering.
     */
    @Query("SELECT * FROM dyThemes WHERE _id IN (:ids)")
    suspend fun getThemesByIds(ids: List<Int>): List<DyThemeEntity>

    /**
     * A light page of active Play Store themes in the shared date order.
     */
    @Query("SELECT _id, packageName from dyThemes WHERE status = 1 AND themeType ='PlayStore' ORDER BY updated_at DESC, downloads ASC LIMIT :limit OFFSET :offset")
    suspend fun getAllPlayThemesPaged(limit: Int, offset: Int): List<DyThemePageIndex>
}
