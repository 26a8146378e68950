/*
 * Drives LockSettingFragment's enable checkbox in a bare FragmentActivity host. Without the
 * phone-state permission, the check is reverted, the setting stays off, and a dialog titled for
 * the phone permission appears. With every requirement granted (runtime permission, overlay,
 * accessibility service and notification listener entries in secure settings), checking the box
 * turns the setting on. A screen-off broadcast then makes the accessibility service add its lock,
 * and unchecking turns the setting off again.
 */
package com.welrovan.smart.android.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.TestApps;
import com.welrovan.smart.android.applock.LockAccessibilityService;
import com.welrovan.smart.android.screenlock.LockTestSupport;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The lock screen switched on and off from its settings screen, through the permission chain. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockSettingScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private LockSettingFragment open() {
        // setup() takes the host through create, start and resume, so the fragment's view exists
        // once commitNow returns.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LockSettingFragment f = new LockSettingFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, "lock").commitNow();
        return f;
    }

    private void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        // The enabled-services value is a flattened component name, package/class, the form the
        // system uses to list enabled services; the notification listener entry below uses the
        // same form.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.welrovan.smart.android.applock.LockAccessibilityService");
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.welrovan.smart.android.screenlock.NLService");
    }

    @Test
    public void switchingOnWithoutPermissionsAsksForThemAndStaysOff() {
        LockSettingFragment f = open();
        CheckBox enable = f.requireView().findViewById(R.id.cb__lock_enable);
        enable.setChecked(true);

        // The box was set true, but the fragment undid it because the permissions are missing.
        assertFalse(enable.isChecked());
        assertFalse(LockSetting.get().isLockScreenEnable());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.permission_title_phone), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void switchingOnWithPermissionsLocksByTheOverlayAloneAndOffStopsIt() {
        grantAll();
        // Confirms NotificationManagerCompat sees the listener entry before the rest of the test
        // relies on it.
        assertTrue(NotificationManagerCompat.getEnabledListenerPackages(app).contains(app.getPackageName()));
        LockTestSupport.freshSettings(app);
        LockAccessibilityService service = Robolectric.setupService(LockAccessibilityService.class);
        // onServiceConnected is not public, so it is called through ReflectionHelpers; the service
        // then handles the screen-off broadcast below.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        LockSettingFragment f = open();
        CheckBox enable = f.requireView().findViewById(R.id.cb__lock_enable);
        enable.setChecked(true);

        assertTrue(enable.isChecked());
        // The enabled state is polled for up to five seconds instead of read once.
        assertTrue(TestApps.idleUntil(() -> LockSetting.get().isLockScreenEnable(), 5_000));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // getLock is the service's overlay, and isAdded turning true means the screen-off
        // broadcast put it on screen.
        assertTrue(TestApps.idleUntil(service.getLock()::isAdded, 5_000));
        // Above API 21 the accessibility overlay is the lock; the screen service's lock is not started beside it.
        assertNull(shadowOf(app).getNextStartedService());

        enable.setChecked(false);
        assertTrue(TestApps.idleUntil(() -> !LockSetting.get().isLockScreenEnable(), 5_000));
    }
}
