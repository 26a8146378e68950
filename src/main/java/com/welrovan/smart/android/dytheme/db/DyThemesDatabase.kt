/*
 * Room database over six entity tables, with DyConverters applied for enum and list columns, at
 * schema version 1 with no schema export. One instance per process is built lazily by getDatabase
 * under double-checked locking and then reused. The six abstract DAO getters are generated by
 * Room. resetDyThemeDao reaches the database through getDatabase on the IO executor and resets all
 * sources there.
 */
package com.welrovan.smart.android.dytheme.db

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.welrovan.smart.android.core.api.AppExecutors
import com.welrovan.smart.android.dytheme.db.dao.DyCategoriesDao
import com.welrovan.smart.android.dytheme.db.dao.DyColorsDao
import com.welrovan.smart.android.dytheme.db.dao.DyTagsDao
import com.welrovan.smart.android.dytheme.db.dao.DyThemesDao
import com.welrovan.smart.android.dytheme.db.dao.DyWallpapersDao
import com.welrovan.smart.android.dytheme.db.dao.SourceDao
import com.welrovan.smart.android.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.dytheme.db.entity.SourceEntity

/**
 * IN-APP REPOSITORY DATABASE FOR [DyTheme] INSTANCES
 */
@Database(
    entities = [
        SourceEntity::class,
        DyThemeEntity::class,
        DyCategoryEntity::class,
        DyTagsEntity::class,
        DyColorsEntity::class,
        DyWallpaperEntity::class
    ],
    version = 1,
    exportSchema = false
)
/**
 * These converters apply to every entity and DAO in this database.
 */
@TypeConverters(DyConverters::class)
abstract class DyThemesDatabase : RoomDatabase() {

    abstract fun sourceDao(): SourceDao

    abstract fun dyThemesDao(): DyThemesDao

    abstract fun dyCategoriesDao(): DyCategoriesDao

    abstract fun dyTagsDao(): DyTagsDao

    abstract fun dyColorsDao(): DyColorsDao

    abstract fun dyWallpapersDao(): DyWallpapersDao

    companion object {

        /**
         * Volatile makes the assigned instance visible to threads that read it outside the lock.
         */
        @Volatile
        private var INSTANCE: DyThemesDatabase? = null

        private val LOG_TAG = "DyThemesDatabase"
        /**
         * The on-disk file name; changing it makes Room open a different, empty database.
         */
        const val DATABASE_NAME = "theme_center.db"

        /**
         * Only the first successful call uses its context; later calls return the cached instance
         * and ignore the argument.
         */
        fun getDatabase(context: Context): DyThemesDatabase {
            Log.d(LOG_TAG, "Getting the database instance")
            // The cached instance is checked again inside the lock, so two threads that both miss
            // it outside still build only one database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                Log.d(LOG_TAG, "Creating new database instance")
                // The application context is used so the cached instance does not hold on to a
                // passed-in activity.
                Room.databaseBuilder(
                    context.applicationContext,
                    DyThemesDatabase::class.java, DATABASE_NAME
                ).build().also { INSTANCE = it }
                }
            }
        }

        /**
         * Resets all sources on the IO thread.
         */
        @JvmStatic
        fun resetDyThemeDao(context: Context) {
            // Runs on the IO executor, so this method returns before the reset has finished.
            AppExecutors.executeOnIoThread {
                // Any Exception from opening the database or resetting is discarded, and the
                // caller gets no signal of failure.
                try {
                    getDatabase(context).sourceDao().resetAllSources()
                } catch (ex: java.lang.Exception) {
                    // ignored
                }
            }
        }
    }
}
