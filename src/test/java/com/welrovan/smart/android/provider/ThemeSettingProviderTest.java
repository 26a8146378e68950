package com.welrovan.smart.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** T11: the current-theme table, served by ThemeSettingProvider (manifest provider). */
@RunWith(RobolectricTestRunner.class)
public class ThemeSettingProviderTest {

    private static String query(Application app, Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void newThemeIsServedAndObserversAreTold() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.welrovan.smart.android", query(app, ThemeSettingProvider.URI_THEMES));
        final boolean[] told = {false};
        app.getContentResolver().registerContentObserver(ThemeSettingProvider.URI_THEMES, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        told[0] = true;
                    }
                });
        assertEquals(1, DatabaseHandler.getInstance(app).setCurrentPackage("com.example.theme"));
        assertTrue(told[0]);
        assertEquals("com.example.theme", query(app, ThemeSettingProvider.URI_THEMES));
        assertEquals("com.example.theme", query(app, Uri.parse(ThemeSettingProvider.THEME_BASE + "com.example.theme")));
        assertEquals(null, query(app, Uri.parse(ThemeSettingProvider.THEME_BASE + "com.welrovan.smart.android")));
    }
}
