/*
 * Room access to the category table, always filtered by TagType. Upsert writes by the (id,
 * tagType) key, so theme and wallpaper categories never overwrite each other.
 */
package com.welrovan.smart.android.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.welrovan.smart.android.dytheme.db.TagType
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity

@Dao
interface DyCategoriesDao {
    @Upsert
    suspend fun upsert(category: DyCategoryEntity)

    /**
     * Most used first, and equal counts fall back to alphabetical order.
     */
    @Query("SELECT * FROM dy_categories WHERE tagType = :tagType ORDER BY count DESC, name ASC")
    suspend fun getCategories(tagType: TagType): List<DyCategoryEntity>

    /**
     * Ids with no row for this type are simply absent, and the result does not follow the order of
     * ids.
     */
    @Query("SELECT * FROM dy_categories WHERE id IN (:ids) AND tagType = :tagType")
    suspend fun getCategoriesList(ids: List<Int>, tagType: TagType): List<DyCategoryEntity>
}
