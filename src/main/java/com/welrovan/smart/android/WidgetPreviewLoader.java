/*
 * Owns the preview cache database's schema and the deletion of one package's rows. Rows are keyed
 * by the pair of name and size. Names start with a kind prefix followed by the package, and that
 * prefix is what the removal matches.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Cached widget and shortcut preview images, keyed by "component:size". */
public class WidgetPreviewLoader {
    static final String TABLE_NAME = "shortcut_and_widget_previews";

    public static class CacheDb extends SQLiteOpenHelper {
        static final String DB_NAME = "widgetpreviews.db";

        CacheDb(Context context) {
            // Schema version 1, with no cursor factory.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS lets this run again over a table that is already present.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (name TEXT NOT NULL, size TEXT NOT NULL, "
                    + "preview_bitmap BLOB NOT NULL, PRIMARY KEY (name, size))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** Deletes the previews of the package's components; returns how many rows went. */
    public static int removePackageFromDb(CacheDb cacheDb, String packageName) {
        try {
            // Matches names that begin with Widget: or Shortcut:, then the package and a slash, as
            // in Widget:<package>/…; any database error counts as 0 rows.
            return cacheDb.getWritableDatabase().delete(TABLE_NAME, "name LIKE ? OR name LIKE ?",
                    new String[]{"Widget:" + packageName + "/%", "Shortcut:" + packageName + "/%"});
        } catch (Exception e) {
            return 0;
        }
    }
}
