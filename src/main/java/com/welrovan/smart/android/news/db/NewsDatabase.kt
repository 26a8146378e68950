/*
 * Defines the app's Room database over the news table and hands out one shared instance through
 * getDatabase, which returns the cached instance when it is set and otherwise builds and stores a
 * new one under the companion's lock.
 */
package com.welrovan.smart.android.news.db

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [NewsEntity::class],
    version = 1,
    exportSchema = false
)
/**
 * Converters is needed for columns Room cannot store directly, such as the List<String> tags field
 * of NewsEntity.
 */
@TypeConverters(Converters::class)
abstract class NewsDatabase : RoomDatabase() {

    abstract fun newsDao(): NewsDao

    companion object {
        private const val LOG_TAG = "NewsDatabase"
        const val DATABASE_NAME = "news_feeds.db"

        @Volatile
        private var INSTANCE: NewsDatabase? = null

        fun getDatabase(context: Context): NewsDatabase {
            Log.d(LOG_TAG, "Getting the news database instance")
            return INSTANCE ?: synchronized(this) {
                Log.d(LOG_TAG, "Creating new news database instance")
                // The application context is used so the long-lived instance does not keep a
                // shorter-lived context, such as an Activity, alive.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    NewsDatabase::class.java,
                    DATABASE_NAME
                )
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
