/*
 * Room access to dy_wallpapers, which has a local id, a server_id and a uuid. The uuid is the
 * identity insertOrUpdate uses to merge an incoming wallpaper with its stored row, inside one
 * transaction. List and page queries keep only status = 1 rows and alias id AS _id, so the results
 * fill the same row classes the theme DAO uses. The page queries share the order updated_at DESC,
 * id ASC, except the bare id page.
 */
package com.welrovan.smart.android.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Insert
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryData
import com.welrovan.smart.android.dytheme.db.entity.DyColorData
import com.welrovan.smart.android.dytheme.db.entity.DyRankData
import com.welrovan.smart.android.dytheme.db.entity.DyTagData
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperPageIndex

@Dao
interface DyWallpapersDao {
    /**
     * Uses Room's default ABORT strategy, so a conflicting row throws rather than being skipped.
     */
    @Insert
    suspend fun insert(wallpaper: DyWallpaperEntity): Long

    /**
     * Matches by primary key and returns the number of rows changed.
     */
    @Update
    suspend fun update(wallpaper: DyWallpaperEntity): Int

    /** Stores [wallpaper] under the row of the same uuid, keeping its id and synced mark; returns the stored wallpaper. */
    @Transaction
    suspend fun insertOrUpdate(wallpaper: DyWallpaperEntity): DyWallpaperEntity {
        // Serves both local times on insert, and localUpdatedAt on update.
        val now = System.currentTimeMillis()
        // No row with this uuid: insert the wallpaper with both local times set to now, and return
        // the copy carrying the new row id.
        val old = getWallpaperByUUID(wallpaper.uuid)
            ?: return wallpaper.copy(localCreatedAt = now, localUpdatedAt = now).let { it.copy(id = insert(it).toInt()) }
        // Keeps the stored id and creation time so update hits the same row. The higher synced
        // value wins, so a synced row stays synced.
        val stored = wallpaper.copy(id = old.id, localCreatedAt = old.localCreatedAt, localUpdatedAt = now)
            .apply { synced = maxOf(synced, old.synced) }
        // Matched by id, which was copied from the stored row.
        update(stored)
        return stored
    }

    /**
     * Looks up the server's id column, not the local id.
     */
    @Query("SELECT * FROM dy_wallpapers WHERE server_id = :id LIMIT 1")
    suspend fun getWallpaperByID(id: Int): DyWallpaperEntity?

    @Query("SELECT * FROM dy_wallpapers WHERE uuid = :uuid LIMIT 1")
    suspend fun getWallpaperByUUID(uuid: String): DyWallpaperEntity?

    /** By uuid, else by server id. */
    @Query("SELECT * FROM dy_wallpapers WHERE uuid = :key OR CAST(server_id AS TEXT) = :key LIMIT 1")
    suspend fun getWallpaper(key: String): DyWallpaperEntity?

    @Query("SELECT MAX(updated_at) FROM dy_wallpapers WHERE synced = 1")
    suspend fun getLatestWallpaperTime(): Long?

    @Query("SELECT id AS _id, uuid FROM dy_wallpapers WHERE status = 1 AND LOWER(name) LIKE '%' || LOWER(:query) || '%'")
    suspend fun searchWallpapersIndex(query: String): List<DyWallpaperPageIndex>

    /**
     * Inclusive upper bound on updated_at, newest first.
     */
    @Query("SELECT * FROM dy_wallpapers WHERE status = 1 AND updated_at <= :time ORDER BY updated_at DESC, downloads ASC")
    suspend fun getAllWallpapersFrom(time: Long): List<DyWallpaperEntity>

    /**
     * Includes creators of disabled wallpapers.
     */
    @Query("SELECT DISTINCT(creator) FROM dy_wallpapers")
    suspend fun getCreators(): List<String>

    /**
     * Exact match on creator, newest first.
     */
    @Query("SELECT * FROM dy_wallpapers WHERE status = 1 AND creator = :creator ORDER BY updated_at DESC, downloads ASC")
    suspend fun getAllWallpapersByCreator(creator: String): List<DyWallpaperEntity>

    /**
     * Missing or disabled ids are dropped, and rows follow date order rather than the order of
     * ids.
     */
    @Query("SELECT * FROM dy_wallpapers WHERE status = 1 AND id IN (:ids) ORDER BY updated_at DESC, downloads ASC")
    suspend fun getAllWallpapersByIds(ids: MutableList<Int>): List<DyWallpaperEntity>

    /**
     * No status filter and no ordering.
     */
    @Query("SELECT * FROM dy_wallpapers WHERE id IN (:ids)")
    suspend fun getWallpapersByIds(ids: List<Int>): List<DyWallpaperEntity>

    /**
     * The id tiebreak makes the order total. Wallpapers with equal updated_at therefore keep a
     * fixed place, and pages neither overlap nor skip rows.
     */
    @Query("SELECT id AS _id, colors, tags, categories FROM dy_wallpapers WHERE status = 1 ORDER BY updated_at DESC, id ASC LIMIT :size OFFSET :offset")
    suspend fun getWallpapersPageForRanking(size: Int, offset: Int): List<DyRankData>

    /**
     * Same order as the ranking page, so page N covers the same wallpapers.
     */
    @Query("SELECT id AS _id, uuid FROM dy_wallpapers WHERE status = 1 ORDER BY updated_at DESC, id ASC LIMIT :size OFFSET :offset")
    suspend fun getWallpapersPageIndex(size: Int, offset: Int): List<DyWallpaperPageIndex>

    /**
     * Ordered by id alone, so these pages do not line up with the date-ordered ones.
     */
    @Query("SELECT id FROM dy_wallpapers WHERE status = 1 ORDER BY id ASC LIMIT :size OFFSET :offset")
    suspend fun getWallpapersPageIds(size: Int, offset: Int): List<Int>

    /**
     * Same order as the ranking page, with only the colour list.
     */
    @Query("SELECT id AS _id, colors FROM dy_wallpapers WHERE status = 1 ORDER BY updated_at DESC, id ASC LIMIT :size OFFSET :offset")
    suspend fun getWallpapersPageColor(size: Int, offset: Int): List<DyColorData>

    /**
     * Same order as the ranking page, with only the category list.
     */
    @Query("SELECT id AS _id, categories FROM dy_wallpapers WHERE status = 1 ORDER BY updated_at DESC, id ASC LIMIT :size OFFSET :offset")
    suspend fun getWallpapersPageCategory(size: Int, offset: Int): List<DyCategoryData>

    /**
     * Same order as the ranking page, with only the tag list.
     */
    @Query("SELECT id AS _id, tags FROM dy_wallpapers WHERE status = 1 ORDER BY updated_at DESC, id ASC LIMIT :size OFFSET :offset")
    suspend fun getWallpapersPageTag(size: Int, offset: Int): List<DyTagData>
}
