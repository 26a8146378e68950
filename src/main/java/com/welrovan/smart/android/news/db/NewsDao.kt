/*
 * Room queries over the news cache: reads of the newest rows for a language, upserts, and pruning
 * by age.
 */
package com.welrovan.smart.android.news.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NewsDao {
    /** Newest first: the language's items published since [sinceMs], at most [count]. */
    @Query("SELECT * FROM news WHERE language = :lang AND publishedAt >= :sinceMs ORDER BY publishedAt DESC LIMIT :count")
    suspend fun getRecentNews(lang: String, sinceMs: Long, count: Int): List<NewsEntity>

    /** The language's [count] newest items, whatever their age. */
    @Query("SELECT * FROM news WHERE language = :lang ORDER BY publishedAt DESC LIMIT :count")
    suspend fun getRecentCount(lang: String, count: Int): List<NewsEntity>

    /**
     * A row that conflicts with an existing one replaces it, so fetching the same article again
     * updates it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(news: NewsEntity)

    /**
     * Returns the number of rows removed.
     */
    @Query("DELETE FROM news WHERE publishedAt < :timeMs")
    suspend fun deleteOlderThan(timeMs: Long): Int
}
