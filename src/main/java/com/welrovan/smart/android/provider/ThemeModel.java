/*
 * Maps a Theme row between a Cursor, this object and ContentValues; FIELDS is the projection those
 * conversions rely on.
 */
package com.welrovan.smart.android.provider;

import android.content.ContentValues;
import android.database.Cursor;

/** One row of the Theme table: the package of the theme in use. */
public class ThemeModel {

	public static final String[] FIELDS = { "packageName" };

	public String packageName;

	public ThemeModel() {
	}

	public ThemeModel(Cursor cursor) {
		// Throws if the cursor lacks a packageName column.
		packageName = cursor.getString(cursor.getColumnIndexOrThrow("packageName"));
	}

	public ContentValues getContent() {
		ContentValues values = new ContentValues();
		values.put("packageName", packageName);
		return values;
	}
}
