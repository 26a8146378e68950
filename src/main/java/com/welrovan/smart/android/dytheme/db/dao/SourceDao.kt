/*
 * Room access to the sources table. It looks a source up by URL, updates it, or upserts it by
 * primary key. resetAllSources zeroes every lastUpdateTime in one statement, and because it is not
 * suspend Room requires calling it off the main thread.
 */
package com.welrovan.smart.android.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity

@Dao
interface SourceDao {
    /**
     * Returns null when no source has this URL. With duplicate URLs, only one row comes back.
     */
    @Query("SELECT * FROM sources WHERE url = :url LIMIT 1")
    suspend fun getSourceByUrl(url: String): SourceEntity?

    @Update
    suspend fun updateSource(source: SourceEntity)

    @Upsert
    suspend fun insertOrUpdate(source: SourceEntity)

    /** Forgets every source's update time, so the next sync fetches each source again. */
    @Query("UPDATE sources SET lastUpdateTime = 0")
    fun resetAllSources()
}
