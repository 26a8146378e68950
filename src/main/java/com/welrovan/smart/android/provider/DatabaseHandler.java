/*
 * Owns the SQLite database holding a one-row Theme table whose only column names the current theme
 * package. One shared instance is created on first use. Reads return that row as a ThemeModel, and
 * changing the package rewrites the row and then notifies observers of the provider's theme URI.
 */
package com.welrovan.smart.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper {

	// All Static variables; Database Version
	private final static int DATABASE_VERSION = 1;
	
	// Database Name
	private final static String DATABASE_NAME = "theme_provider";
	
	// Context
	private final Context context;
	
	// Database Handler Instance
	private static com.welrovan.smart.android.provider.DatabaseHandler singleton;
	
	/**
	 * Lazily creates one shared instance; the first caller's context is the one used, and later
	 * contexts are ignored.
	 */
	public static com.welrovan.smart.android.provider.DatabaseHandler getInstance(final Context context) {
		if (singleton == null) singleton = new com.welrovan.smart.android.provider.DatabaseHandler(context);
		return singleton;
	}
	
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// The application context is kept so the static instance does not hold an activity or
		// service.
		this.context = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Seeds the table with one row for the app's own package, so getCurrentTheme finds a row
		// from the first open.
		db.execSQL("CREATE TABLE Theme(packageName TEXT PRIMARY KEY)");
		ThemeModel model = new ThemeModel();
		model.packageName = "com.welrovan.smart.android";
		db.insert("Theme", null, model.getContent());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	public synchronized ThemeModel getCurrentTheme() {
		Cursor c = getReadableDatabase().query("Theme", ThemeModel.FIELDS, null, null, null, null, null, null);
		// Null comes back when there is no cursor or no row; otherwise only the first row is read.
		if (c != null && !c.isAfterLast()) {
			ThemeModel model = null;
			if (c.moveToFirst()) model = new ThemeModel(c);
			c.close();
			return model;
		}
		return null;
	}
	
	public int setCurrentPackage(String packageName) {
		try {
			final ThemeModel model = getCurrentTheme();
			final String old = model.packageName;
			model.packageName = packageName;
			// Matches the row by its old key, so a row holding 'com.welrovan.smart.android' is
			// rewritten to the new name. The result is the changed row count, and any exception,
			// including having no current row, yields 0.
			final int value = getWritableDatabase().update("Theme", model.getContent(), "packageName IS ?", new String[] { String.valueOf(old) });
			if (value > 0) notifyProviderOnThemeChange();
			return value;
		} catch (Exception e) {
			return 0;
		}
	}
	
	private void notifyProviderOnThemeChange() {
		if (this.context == null) {
			Log.e(DatabaseHandler.class.getSimpleName(), "Context is null, skipping notifyChange");
			return;
		}
		try {
			this.context.getContentResolver().notifyChange(ThemeSettingProvider.URI_THEMES, null, false);
		} catch (Exception e) {
			Log.e(DatabaseHandler.class.getSimpleName(), "SecurityException in notifyChange", e);
		}
	}
	
}
