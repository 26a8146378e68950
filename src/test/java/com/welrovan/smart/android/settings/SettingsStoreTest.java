/*
 * Exercises the preference store behind LockSetting and AppSettings through
 * UserPreferenceProvider's content URI. Values are not read back at once after a write; each test
 * polls with TestApps.idleUntil first. Provider rows are then queried directly by pref_key to see
 * the stored value and its type name. The last test seeds older SharedPreferences files and a
 * version entry, creates the provider again, and checks which keys were carried over and that the
 * migration flag was written.
 */
package com.welrovan.smart.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.welrovan.smart.android.TestApps;
import com.welrovan.smart.android.settings.db.UserPreferenceProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preference store (AppSettingsBaseDB over UserPreferenceProvider) under LockSetting and AppSettings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void lockSettingWriteIsReadBackThroughTheProvider() {
        Application app = RuntimeEnvironment.getApplication();
        LockSetting.get().setLockMode(2);
        // The getter is polled for up to ten seconds rather than read once, so the write may land
        // later than the setter's return.
        assertTrue(TestApps.idleUntil(() -> LockSetting.get().getLockMode() == 2, 10_000));
        try (Cursor c = app.getContentResolver().query(UserPreferenceProvider.CONTENT_URI,
                new String[]{"value", "type"}, "pref_key=?", new String[]{"_pref_seclock_mode"}, null)) {
            assertTrue(c.moveToFirst());
            // The provider keeps values as text with a separate type column: the int 2 comes back
            // as the string "2" tagged "Int".
            assertEquals("2", c.getString(0));
            assertEquals("Int", c.getString(1));
        }
    }

    @Test
    public void aRowOfAnotherTypeReadsAsTheDefault() {
        AppSettings settings = AppSettings.get(RuntimeEnvironment.getApplication());
        settings.setString("pref_icon_size", "x");
        assertTrue(TestApps.idleUntil(() -> "x".equals(settings.getString("pref_icon_size", "")), 10_000));
        // A string stored under the icon-size key does not satisfy the float getter, which falls
        // back to its default of 1.
        assertEquals(1f, settings.getIconSizeModifier(), 0f);
    }

    @Test
    public void oldPreferencesMoveIntoTheStoreOnce() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("_pref_screenlock", 0).edit().putInt("_pref_seclock_mode", 2)
                .putBoolean("_pref_vibration", false).commit();
        app.getSharedPreferences("app", 0).edit().putString("pref_key__icon_pack", "com.example.theme")
                .putString("pref_other", "y").commit();
        app.getSharedPreferences("app_version", 0).edit().putInt("version", 1).commit();
        // Creating the provider afresh is what runs the import of the seeded preference files in
        // this test.
        Robolectric.buildContentProvider(UserPreferenceProvider.class).create();

        assertEquals(2, LockSetting.get().getLockMode());
        assertEquals(false, LockSetting.get().isVibrationEnabled());
        assertEquals("com.example.theme", AppSettings.get(app).getIconPack());
        try (Cursor c = app.getContentResolver().query(UserPreferenceProvider.CONTENT_URI,
                new String[]{"value"}, "pref_key=?", new String[]{"pref_other"}, null)) {
            // Only known keys are imported: pref_other from the "app" file has no row afterwards.
            assertEquals(0, c.getCount());
        }
        assertTrue(app.getSharedPreferences("app_version", 0).getBoolean(UserPreferenceProvider.MIGRATION_DONE_KEY, false));
    }
}
