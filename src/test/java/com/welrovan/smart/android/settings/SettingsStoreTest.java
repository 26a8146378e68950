package com.welrovan.smart.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.welrovan.smart.android.TestApps;
import com.welrovan.smart.android.settings.db.UserPreferenceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** T10: the preference store (AppSettingsBaseDB over UserPreferenceProvider) under LockSetting and AppSettings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void lockSettingWriteIsReadBackThroughTheProvider() {
        Application app = RuntimeEnvironment.getApplication();
        LockSetting.get().setLockMode(2);
        assertTrue(TestApps.idleUntil(() -> LockSetting.get().getLockMode() == 2, 10_000));
        try (Cursor c = app.getContentResolver().query(UserPreferenceProvider.CONTENT_URI,
                new String[]{"value", "type"}, "pref_key=?", new String[]{"_pref_seclock_mode"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("2", c.getString(0));
            assertEquals("Int", c.getString(1));
        }
    }

    @Test
    public void aRowOfAnotherTypeReadsAsTheDefault() {
        AppSettings settings = AppSettings.get(RuntimeEnvironment.getApplication());
        settings.setString("pref_icon_size", "x");
        assertTrue(TestApps.idleUntil(() -> "x".equals(settings.getString("pref_icon_size", "")), 10_000));
        assertEquals(1f, settings.getIconSizeModifier(), 0f);
    }
}
