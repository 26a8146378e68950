/*
 * Exercises the lock's two services under Robolectric. ScreenRecieverService turns the lock on and
 * off, and LockService shows the ServiceLayout window, reacts to calls and reloads its pack. State
 * is shared through the LockSetting singletons from LockTestSupport and the static
 * LockService.isStarted flag. Setup resets both before each test. Window presence is read from the
 * shadow WindowManager's view list. Private fields and methods of the services are reached through
 * ReflectionHelpers. That lets the tests force a pack load in flight and check how queued
 * callbacks and start commands are handled.
 */
package com.welrovan.smart.android.screenlock;

import static com.welrovan.smart.android.screenlock.LockTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.welrovan.smart.android.screenlock.locker.ActionConsts;
import com.welrovan.smart.android.screenlock.locker.ServiceLayout;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The lock's services: turning the lock on and off, lock on screen-off and calls, reload. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockServicesTest {
    private Application app;
    private LockSetting setting;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setting = LockTestSupport.freshSettings(app);
        // The static flag keeps its value between tests, so every test starts from a lock that is
        // not started.
        LockService.isStarted = false;
    }

    /**
     * Grants overlay drawing, lists the app's accessibility service in secure settings and stores
     * the enable preference. It then waits until the preference reads back true, so later steps
     * see it persisted.
     */
    private void enableLockPref() {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.welrovan.smart.android.applock.LockAccessibilityService");
        setting.setLockScreenEnable(true);
        await(setting::isLockScreenEnablePref);
    }

    private List<View> lockWindows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // These are the views the shadow recorded as added to the window manager, in order of
        // addition.
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * True when any ServiceLayout is among the window views, attached or not. The first loop only
     * finds it sooner when it has a parent.
     */
    private boolean lockOnScreen() {
        for (View v : lockWindows()) if (v instanceof ServiceLayout && v.getParent() != null) return true;
        for (View v : lockWindows()) if (v instanceof ServiceLayout) return true;
        return false;
    }

    private boolean enableSent() {
        // Scans every broadcast the application has sent so far, so an enable sent at any earlier
        // point counts.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> ActionConsts.ACTION_LOCK_ENABLED.equals(i.getAction()));
    }

    @Test
    public void enableBroadcastsToTheScreenServiceWhichTurnsKeyguardOffUntilDisabled() {
        enableLockPref();
        ScreenRecieverService.startService(app);
        // Runs the work the service posted to the main looper before the broadcast list is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("above API 21 only a running service is told", enableSent());

        // A second instance, created directly, so its keyguard lock in the private field mLock can
        // be inspected.
        ServiceController<ScreenRecieverService> c = Robolectric.buildService(ScreenRecieverService.class).create();
        KeyguardManager.KeyguardLock kl = ReflectionHelpers.getField(c.get(), "mLock");
        ShadowKeyguardManager.ShadowKeyguardLock skl = Shadow.extract(kl);
        // Creating the service disables the keyguard lock; it stays disabled until the service is
        // destroyed.
        assertFalse(skl.isEnabled());
        // setPackage makes the disable broadcast explicit to this app, so its receivers get it.
        app.sendBroadcast(new Intent(ActionConsts.ACTION_LOCK_DISABLED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The disable broadcast makes the service stop itself; destroying it afterwards re-enables
        // the keyguard.
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        assertTrue(skl.isEnabled());
    }

    @Test
    public void noEnableWithoutOverlayPermission() {
        enableLockPref();
        // Overlay permission is taken away after the preference is on, so the enable broadcast
        // must be withheld even though the preference says enabled.
        ShadowSettings.setCanDrawOverlays(false);
        ScreenRecieverService.startService(app);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(enableSent());
    }

    private ServiceController<LockService> startLock() {
        // Start command with flags 0 and start id 1; the wait covers the asynchronous pack load
        // before isStarted turns true.
        ServiceController<LockService> lock = Robolectric.buildService(LockService.class).create().startCommand(0, 1);
        await(() -> LockService.isStarted);
        return lock;
    }

    @Test
    public void screenOffStartsTheLock_ringingHidesIt_callEndShowsIt() {
        // READ_PHONE_STATE is granted so the service may follow the call state set through the
        // shadow TelephonyManager.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildService(ScreenRecieverService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The screen-off broadcast must have started LockService, read back from the shadow's
        // started-service queue.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LockService.class.getName(), started.getComponent().getClassName());

        startLock();
        assertTrue(lockOnScreen());
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing stops the lock and removes its window; returning to idle starts it and shows the
        // window again.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        await(() -> !LockService.isStarted);
        assertFalse(lockOnScreen());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        await(() -> LockService.isStarted && lockOnScreen());
    }

    @Test
    public void swipeUnlockEndsTheService() {
        ServiceController<LockService> lock = startLock();
        View root = null;
        for (View v : lockWindows()) if (v instanceof ServiceLayout) root = v;
        assertNotNull(root);
        ((androidx.viewpager.widget.ViewPager) root.findViewById(com.welrovan.smart.android.R.id.pager_lock)).setCurrentItem(2, false);
        assertFalse(LockService.isStarted);
        assertFalse(lockOnScreen());
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());
    }

    @Test
    public void reloadRebuildsThePack_localeChangeReachesTheLock() {
        ServiceController<LockService> lock = startLock();
        // The pack object held before the reload; a new reference afterwards shows the pack was
        // rebuilt.
        Object before = ReflectionHelpers.getField(lock.get(), "lockInterface");
        app.sendBroadcast(new Intent(ActionConsts.ACTION_RELOAD_LOCK).setPackage(app.getPackageName()));
        await(() -> ReflectionHelpers.getField(lock.get(), "lockInterface") != before);

        ILockerService locker = ReflectionHelpers.getField(lock.get(), "mLockerService");
        // The lock's resources start in English; after the saved locale becomes fr and
        // ACTION_UPDATE_LOCALE arrives, the same locker serves French resources.
        assertEquals("en", locker.getLocalizedResources().getConfiguration().getLocales().get(0).getLanguage());
        setting.setLocale("fr");
        await(() -> "fr".equals(setting.getLocaleSaved().getLanguage()));
        app.sendBroadcast(new Intent(ActionConsts.ACTION_UPDATE_LOCALE).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Resources res = locker.getLocalizedResources();
        assertEquals("fr", res.getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void aCallbackQueuedDuringALoadRunsOnce() {
        ServiceController<LockService> lock = startLock();
        int[] runs = {0};
        // With loadingPack forced true, this call finds a load in flight and leaves its callback
        // waiting rather than running it.
        ReflectionHelpers.setField(lock.get(), "loadingPack", true);
        ReflectionHelpers.callInstanceMethod(lock.get(), "loadLockPack",
                ReflectionHelpers.ClassParameter.from(Runnable.class, (Runnable) () -> runs[0]++));
        // The second call runs a real load; when it finishes the waiting callback must run,
        // bringing runs to exactly 1.
        ReflectionHelpers.setField(lock.get(), "loadingPack", false);
        ReflectionHelpers.callInstanceMethod(lock.get(), "loadLockPack",
                ReflectionHelpers.ClassParameter.from(Runnable.class, (Runnable) () -> { }));
        await(() -> runs[0] == 1);
        // A later reload rebuilds the pack again, and the earlier callback must not run a second
        // time.
        app.sendBroadcast(new Intent(ActionConsts.ACTION_RELOAD_LOCK).setPackage(app.getPackageName()));
        Object before = ReflectionHelpers.getField(lock.get(), "lockInterface");
        await(() -> ReflectionHelpers.getField(lock.get(), "lockInterface") != before);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, runs[0]);
    }

    @Test
    public void aStartQueuedBehindALoadIsDroppedOnceTheServiceStops() {
        ServiceController<LockService> lock = startLock();
        // With no pack and a load marked in flight, start command 2 is held behind the load. The
        // service is then destroyed before that load completes.
        ReflectionHelpers.setField(lock.get(), "lockInterface", null);
        ReflectionHelpers.setField(lock.get(), "loadingPack", true);
        lock.startCommand(0, 2);
        lock.destroy();
        ReflectionHelpers.setField(lock.get(), "loadingPack", false);
        // Finishing the load after destruction must clear pendingCallback without starting the
        // lock, so isStarted stays false.
        ReflectionHelpers.callInstanceMethod(lock.get(), "loadLockPack",
                ReflectionHelpers.ClassParameter.from(Runnable.class, (Runnable) () -> { }));
        await(() -> ReflectionHelpers.getField(lock.get(), "pendingCallback") == null);
        assertFalse(LockService.isStarted);
    }
}
