/*
 * One row of the news table, keyed by the supplied id rather than a generated one; createdAt and
 * updatedAt default to the current wall-clock milliseconds when the object is constructed.
 */
package com.welrovan.smart.android.news.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "news")
data class NewsEntity(
    @PrimaryKey
    val id: Int,
    val title: String,
    val description: String,
    val imageUrl: String,
    val link: String,
    val publishedAt: Long, // Stored as timestamp
    val tags: List<String>,
    val sourceName: String,
    val categoryName: String,
    val language: String,
    val logoUrl: String,
    val feedId: Int,
    val sourceId: Int,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
