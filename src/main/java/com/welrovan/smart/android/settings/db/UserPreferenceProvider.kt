/*
 * A content provider that stores user settings as rows of key, value and type name in one SQLite
 * table. The first time a provider instance is created in the main app process, it opens the
 * database in write-ahead-logging mode and copies values from two SharedPreferences files into the
 * table. A done flag in the "app_version" preferences keeps that copy from running again. Queries
 * go straight to the table, and inserts replace any existing row that has the same key.
 */
package com.welrovan.smart.android.settings.db

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.util.Log
import com.welrovan.smart.android.common.readCurrentProcessName
import com.welrovan.smart.android.settings.LockSetting

class UserPreferenceProvider : ContentProvider() {

    companion object {
        /**
         * Only CONTENT_URI is built from this. query ignores the Uri it receives and always reads
         * TABLE_NAME, and insert returns the Uri it was given unchanged.
         */
        val AUTHORITY = "com.welrovan.smart.android.user_preference"

        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY")

        const val TABLE_NAME = "user_settings"
        private const val DB_NAME = "user_pref.db"
        private const val DB_VERSION = 1

        /**
         * Blocks re-entry into migrateIfNeeded. It is set before the preferences are read and
         * cleared on both the early-return path and the normal finish.
         */
        private var isRunning = false

        /**
         * Stored in the "app_version" preferences. Once it is true, migrateIfNeeded returns
         * without copying anything.
         */
        const val MIGRATION_DONE_KEY = "settings_migration_done"


        @JvmStatic
        fun getLocalizedResources(settings: LockSetting, context: Context): Context {
            try {
                val locale = settings.getLocaleSaved()
                val configuration = Configuration(context.resources.configuration)
                configuration.setLocale(locale)
                return context.createConfigurationContext(configuration)
            } catch (e: Exception) {
                return context
            }
        }

        /**
         * The copy runs only when a stored version is nonzero and the done flag is unset. A
         * version of 0, which is also the default when the key is missing, exits without setting
         * the flag, so the check runs again on the next provider creation.
         */
        private fun migrateIfNeeded(context: Context, db: SQLiteDatabase?) {
            if (db == null) return
            if (isRunning) {
                logMessage("Already running")
                return
            }
            isRunning = true
            val pref = context.getSharedPreferences("app_version", Context.MODE_PRIVATE)
            val version = pref.getInt("version", 0)
            val migrated = pref.getBoolean(MIGRATION_DONE_KEY, false)
            if (migrated || version == 0) {
                logMessage("Already migrated or not needed" + version)
                isRunning = false
                return
            }

            // migrate from shared preferences to sqlite

            val oldPasscodePref =
                context.getSharedPreferences("_pref_screenlock", Context.MODE_PRIVATE)
            // The key list is left at its default here, so every entry in "_pref_screenlock" is
            // copied.
            migratePrefFileDb(db, oldPasscodePref)

            val oldAppPref =
                context.getSharedPreferences("app", Context.MODE_PRIVATE)
            // From "app", only these seven keys are copied; every other key in that file is
            // ignored.
            migratePrefFileDb(
                db,
                oldAppPref,
                listOf<String>(
                    "pref_key__icon_pack_type",
                    "pref_key__icon_pack",
                    "pref_pattern",
                    "pref_passcode_digit",
                    "pref_passcode_4",
                    "pref_passcode_5",
                    "pref_passcode_6"
                )
            )

            // migratePrefFileDb catches its own exceptions, so this step is reached after both
            // calls in every case.
            with(pref.edit()) {
                putBoolean(MIGRATION_DONE_KEY, true)
                apply()
            }
            isRunning = false
        }

        /**
         * Writes every selected entry of one preferences file inside a single transaction. Each
         * value is turned into a string plus a KeyType tag, and putValue writes it as a row.
         */
        private fun migratePrefFileDb(
            database: SQLiteDatabase,
            sp: SharedPreferences,
            keys: List<String> = ArrayList<String>()
        ) {
            val all = sp.all ?: return
            try {
                database.beginTransaction()
                for (entry in all.entries) {
                    val key: String? = entry?.key
                    // an empty key list migrates every key
                    if (key == null || keys.isNotEmpty() && !keys.contains(key)) continue
                    val value = entry.value ?: continue
                    val putValueType: KeyType
                    var putValue: String = value.toString()
                    // Booleans become "1" or "0". Other scalars use toString, so an Int 42 is
                    // stored as "42" with type Int.
                    when (value) {
                        is Boolean -> {
                            putValueType = KeyType.Bool
                            putValue = if (value) "1" else "0"
                        }

                        is Int -> {
                            putValueType = KeyType.Int
                        }

                        is Long -> {
                            putValueType = KeyType.Long
                        }

                        is Float -> {
                            putValueType = KeyType.Float
                        }

                        is String -> {
                            putValueType = KeyType.String
                        }

                        is Double -> {
                            putValueType = KeyType.Double
                        }

                        is MutableSet<*> -> {
                            // Before joining, each item has "%%%" replaced by "§§§", and the items
                            // are then joined with "§§§". For example, the set {"a","b"} becomes
                            // "a§§§b" in the set's iteration order.
                            val setItems = value as MutableSet<String>
                            putValueType = KeyType.StringList
                            putValue = ArrayList<String>(setItems.size)
                                .apply {
                                    for (s in setItems) {
                                        add(s.replace("%%%", "§§§"))
                                    }
                                }
                                .joinToString("§§§")
                        }

                        else -> {
                            // A value of any other type is skipped and never reaches the table.
                            Log.d("TAG", "Type not found " + value.javaClass.simpleName)
                            continue
                        }
                    }
                    putValue(database, key, putValue, putValueType)
                }
                // The transaction commits only if the loop finishes. An exception thrown outside
                // putValue rolls back every row from this file, while putValue catches its own
                // insert errors, so a single failed insert does not undo the rest.
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                logMessage("Error $e")
            } finally {
                database.endTransaction()
            }
        }

        /**
         * Writes one row, with the type stored as the enum name, for example "Bool".
         * CONFLICT_REPLACE together with UNIQUE(pref_key) means an existing row for the same key
         * is replaced rather than duplicated.
         */
        private fun putValue(
            database: SQLiteDatabase, key: String, putValue: String, type: KeyType
        ) {
            try {
                val contentValues = ContentValues()
                contentValues.put("pref_key", key)
                contentValues.put("value", putValue)
                contentValues.put("type", type.name)
                database.insertWithOnConflict(
                    TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE
                )
                logMessage("Migrating-> $contentValues")
            } catch (e: Exception) {
                Log.d("TAG", "Error while inserting ", e)
            }
        }


        private fun logMessage(message: String) {
        }
    }

    /**
     * The constant names are written as text into the type column. Renaming a constant changes
     * what new rows get, while existing rows keep the old name.
     */
    enum class KeyType {
        Int, Bool, Float, Double, String, StringList, Long
    }

    /**
     * Built on first access from the provider's context. Both getDb and query go through this one
     * helper.
     */
    private val dbHelper: UserPrefDBHelper by lazy {
        UserPrefDBHelper(this.context)
    }


    private class UserPrefDBHelper constructor(ctx: Context?) : SQLiteOpenHelper(
        ctx, DB_NAME, /* factory= */ null, DB_VERSION
    ) {

        override fun onCreate(db: SQLiteDatabase) {
            // UNIQUE(pref_key) ON CONFLICT REPLACE makes the table hold at most one row per key,
            // even for inserts that do not ask for replacement.
            db.execSQL(
                "CREATE TABLE $TABLE_NAME (" + "id INTEGER PRIMARY KEY AUTOINCREMENT," + "pref_key TEXT," + "type TEXT," + "value TEXT," + "UNIQUE(pref_key) ON CONFLICT REPLACE" + ")"
            )
        }

        /**
         * An upgrade drops every stored setting. It does not reset the done flag in "app_version",
         * so the migration is not run again afterwards.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
            onCreate(db)
        }
    }

    /**
     * Always returns true. If there is no context, it returns before the database is opened.
     */
    override fun onCreate(): Boolean {
        val context = this.context ?: return true

        val db = getDb()
        db?.enableWriteAheadLogging()

        val processName = context.readCurrentProcessName()
        // Only a process whose name is exactly the app package runs the migration; any other
        // process just opens the database.
        if (processName != "com.welrovan.smart.android") {
            logMessage("Not main process to migrate $processName")
            return true
        }
        migrateIfNeeded(context, db)
        return true
    }

    @Synchronized
    private fun getDb(): SQLiteDatabase {
        val db = dbHelper.getWritableDatabase()
        if (db.isReadOnly) {
            val processName = context?.readCurrentProcessName()
            if (processName == null || processName == "com.welrovan.smart.android") {
                context?.let {
                }
            } else {
                logMessage("Not main process to migrate $processName")
            }
        }
        return db
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // This goes through dbHelper directly rather than getDb, so it does not take the provider
        // lock.
        val db = dbHelper.getWritableDatabase() ?: return null

        // The caller's selection and sort order are passed through unchanged, with no grouping.
        return db.query(
            TABLE_NAME,  /* table= */
            projection,  /* columns= */
            selection,  /* selection= */
            selectionArgs,  /* selectionArgs= */
            null,  /* groupBy= */
            null,  /* having= */
            sortOrder /* orderBy= */
        )
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val db = getDb()
        if (db != null) {
            db.beginTransaction()
            try {
                // If the insert throws, the transaction is rolled back, yet the request Uri is
                // still returned.
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                db.setTransactionSuccessful()
            } catch (e: Exception) {

            } finally {
                db.endTransaction()
            }
            return uri
        } else return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ): Int {
        return 0
    }
}
