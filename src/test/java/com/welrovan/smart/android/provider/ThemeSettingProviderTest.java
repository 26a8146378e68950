/*
 * Applies a registered theme package through ApplyThemeActivity under Robolectric, then checks
 * ThemeSettingProvider's side of it. The provider must notify observers of its themes URI and
 * return the applied package both from that URI and from a URI naming that package. The query
 * helper reads the first column of the first row and returns null when the cursor has no rows.
 */
package com.welrovan.smart.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.welrovan.smart.android.ApplyThemeActivity;
import com.welrovan.smart.android.ApplyThemeController;
import com.welrovan.smart.android.TestApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The current-theme table, served by ThemeSettingProvider (manifest provider), follows the applied theme. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSettingProviderTest {

    private static String query(Application app, Uri uri) {
        // Try-with-resources closes the cursor before the value is returned, so no test leaks it.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void appliedThemeIsServedAndObserversAreTold() {
        Application app = RuntimeEnvironment.getApplication();
        // Skips the first-launch path and installs a fake theme app with a label and colour, so
        // the activity has a package to apply.
        TestApps.markFirstLaunchDone(app);
        TestApps.register(app, "com.example.theme.blue", "com.example.theme.blue.Main", "Blue theme", 0xFF1565C0);
        // A one-element array, because the anonymous observer may only capture effectively final
        // locals but must still report back.
        final boolean[] told = {false};
        app.getContentResolver().registerContentObserver(ThemeSettingProvider.URI_THEMES, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        told[0] = true;
                    }
                });
        Intent intent = new Intent(app, ApplyThemeActivity.class).putExtra("package", "com.example.theme.blue").putExtra("type", "package");
        ApplyThemeActivity activity = Robolectric.buildActivity(ApplyThemeActivity.class, intent).setup().get();
        // Idles for up to 20 s until the controller has stopped and the activity is finishing, so
        // the theme is fully applied before the provider is read.
        assertTrue(TestApps.idleUntil(() -> !ApplyThemeController.INSTANCE.isRunning() && activity.isFinishing(), 20_000));
        assertTrue(told[0]);
        assertEquals("com.example.theme.blue", query(app, ThemeSettingProvider.URI_THEMES));
        assertEquals("com.example.theme.blue", query(app, Uri.parse(ThemeSettingProvider.THEME_BASE + "com.example.theme.blue")));
        // A per-package URI only answers for the applied theme; the app's own package gives an
        // empty cursor, so query returns null.
        assertEquals(null, query(app, Uri.parse(ThemeSettingProvider.THEME_BASE + "com.welrovan.smart.android")));
    }
}
