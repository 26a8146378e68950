/*
 * Room access to the colour table, always scoped to one TagType. Upsert writes by the (id,
 * tagType) key. The reads give the full list by name, the top twenty by use, the latest change
 * time, or rows for given ids.
 */
package com.welrovan.smart.android.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity

@Dao
interface DyColorsDao {
    @Upsert
    suspend fun upsert(color: DyColorsEntity)

    /**
     * MAX over no rows gives NULL, so this returns null when the type has no colours yet.
     */
    @Query("SELECT MAX(modifyTime) FROM dy_colors WHERE tagType = :tagType")
    suspend fun getLatestTimeColors(tagType: TagType): Long?

    @Query("SELECT * FROM dy_colors WHERE tagType = :tagType ORDER BY name ASC")
    suspend fun getColors(tagType: TagType): List<DyColorsEntity>

    /** The most used colours (count > 1), most used first. */
    @Query("SELECT * FROM dy_colors WHERE tagType = :tagType AND count > 1 ORDER BY count DESC LIMIT 20")
    suspend fun getTopColors(tagType: TagType): List<DyColorsEntity>

    /**
     * Ids with no row for this type are skipped, and rows come back in no particular order.
     */
    @Query("SELECT * FROM dy_colors WHERE id IN (:ids) AND tagType = :tagType")
    suspend fun getColorsList(ids: List<Int>, tagType: TagType): List<DyColorsEntity>
}
