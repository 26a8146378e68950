/*
 * Exposes the theme table read-only through a content provider. A query on the theme URI returns
 * every row, and a query on that URI plus a package name returns that package's row. Every
 * returned cursor watches the theme URI, so the change notice sent after the current package is
 * updated reaches all of them. On creation it also gives WebView a separate data directory in each
 * non-main process.
 */
package com.welrovan.smart.android.provider;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ThemeSettingProvider extends ContentProvider {

	public static final String SCHEME = "content://";
	public static final String AUTHORITY = "com.welrovan.smart.android.theme.provider";
	
	public static final String THEME = SCHEME + AUTHORITY + "/theme";
	/**
	 * Prefix for per-package lookups; the last path segment is taken as the package name, so
	 * .../theme/com.example.pack selects packageName IS 'com.example.pack'.
	 */
	public static final String THEME_BASE = THEME + "/";
	
	public static final Uri URI_THEMES = Uri.parse(THEME);
	
	/**
	 * Static, so the WebView setup runs at most once per process even if several provider
	 * instances are created.
	 */
	private static boolean webviewInitDone = false;
	
	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public boolean onCreate() {
		// Application.getProcessName and WebView.setDataDirectorySuffix exist only from API 28.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			setDirectory(getContext());
		}
		return true;
	}
	
	private void setDirectory(Context context) {
		if (!webviewInitDone && context != null) {
			webviewInitDone = true;
			String processName = Application.getProcessName();
			// The main process keeps the default WebView directory, and any other process gets a
			// suffix named after itself, since WebView cannot share one data directory across
			// processes.
			if (!context.getPackageName().equals(processName)) {
				WebView.setDataDirectorySuffix(processName);
			}
		}
	}

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
		if (URI_THEMES.equals(uri)) {
			Cursor cursor = DatabaseHandler.getInstance(getContext()).getReadableDatabase().query("Theme", ThemeModel.FIELDS, null, null, null, null, null, null);
			cursor.setNotificationUri(getContext().getContentResolver(), URI_THEMES);
			return cursor;
		}
		
		if (uri.toString().startsWith(THEME_BASE)) {
			String[] arr = { uri.getLastPathSegment() };
			Cursor cursor = DatabaseHandler.getInstance(getContext()).getReadableDatabase().query("Theme", ThemeModel.FIELDS, "packageName IS ?", arr, null, null, null, null);
			cursor.setNotificationUri(getContext().getContentResolver(), URI_THEMES);
			return cursor;
		}
		
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
}
