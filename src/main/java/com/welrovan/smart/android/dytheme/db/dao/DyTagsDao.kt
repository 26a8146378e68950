/*
 * Room access to the tag table, always scoped to one TagType. Upsert writes by the (id, tagType)
 * key, and the reads give all tags by name, the twenty most used, or tags for given ids.
 */
package com.welrovan.smart.android.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity

@Dao
interface DyTagsDao {
    @Upsert
    suspend fun upsert(tag: DyTagsEntity)

    @Query("SELECT * FROM dy_tags WHERE tagType = :tagType ORDER BY name ASC")
    suspend fun getTags(tagType: TagType): List<DyTagsEntity>

    /** The most used tags (count > 1), most used first. */
    @Query("SELECT * FROM dy_tags WHERE tagType = :tagType AND count > 1 ORDER BY count DESC LIMIT 20")
    suspend fun getTopTags(tagType: TagType): List<DyTagsEntity>

    /**
     * Unknown ids are skipped, and the result does not keep the order of ids.
     */
    @Query("SELECT * FROM dy_tags WHERE id IN (:ids) AND tagType = :tagType")
    suspend fun getTagsList(ids: List<Int>, tagType: TagType): List<DyTagsEntity>
}
