package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LauncherAction;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** L13: gestures on the home screen run the actions mapped in AppSettings through LauncherAction. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GestureActionTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestApps.registerAll(app);
        TestApps.markFirstLaunchDone(app);
    }

    @After
    public void tearDown() {
        AccessibilityUtils.setServiceRunningBind(false);
        TestApps.stopLoader();
    }

    private Launcher start() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertTrue(TestApps.idleUntil(launcher::isLoadingDone, 20_000));
        return launcher;
    }

    private static void touch(Launcher launcher, long down, long at, int action, float y) {
        MotionEvent e = MotionEvent.obtain(down, at, action, 300f, y, 0);
        launcher.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void swipe(Launcher launcher, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        touch(launcher, t, t, MotionEvent.ACTION_DOWN, fromY);
        touch(launcher, t, t + 50, MotionEvent.ACTION_MOVE, (fromY + toY) / 2);
        touch(launcher, t, t + 100, MotionEvent.ACTION_UP, toY);
    }

    private void mapSwipeUp(int action) {
        AppSettings.get(app).setGestureSwipeUp(action);
        assertTrue(TestApps.idleUntil(() -> AppSettings.get(app).getGestureSwipeUp() == action, 5_000));
    }

    @Test
    public void swipeUpOpensTheLauncherSettingsItIsMappedTo() {
        Launcher launcher = start();
        mapSwipeUp(LauncherAction.ACTION_SETTINGS);
        swipe(launcher, 1100f, 200f);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Launcher.SETTINGS_ACTIVITY, started.getComponent().getClassName());
    }

    @Test
    public void defaultSwipeUpOpensTheDrawerAndShortSwipeDoesNothing() {
        Launcher launcher = start();
        swipe(launcher, 700f, 600f);
        assertFalse(launcher.isAppDrawerShown());
        swipe(launcher, 1100f, 200f);
        assertTrue(launcher.isAppDrawerShown());
    }

    /** Lock (default double tap) from P on: through the running lock service, else the accessibility prompt. */
    @Test
    public void doubleTapLocksThroughTheServiceOrAsksForIt() {
        Launcher launcher = start();
        long t = SystemClock.uptimeMillis();
        touch(launcher, t, t, MotionEvent.ACTION_DOWN, 500f);
        touch(launcher, t, t + 30, MotionEvent.ACTION_UP, 500f);
        touch(launcher, t + 100, t + 100, MotionEvent.ACTION_DOWN, 500f);
        touch(launcher, t + 100, t + 130, MotionEvent.ACTION_UP, 500f);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(lockBroadcasts().isEmpty());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.welrovan.smart.android.applock.LockAccessibilityService");
        AccessibilityUtils.setServiceRunningBind(true);
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_LOCK, launcher));
        List<Intent> locks = lockBroadcasts();
        assertEquals(1, locks.size());
        assertEquals(app.getPackageName(), locks.get(0).getPackage());
    }

    /** While the workspace effect chooser is open (overview), gestures run no action. */
    @Test
    public void noActionInOverviewMode() {
        Launcher launcher = start();
        mapSwipeUp(LauncherAction.ACTION_SETTINGS);
        launcher.getWorkspace().setBackground(true);
        assertFalse(LauncherAction.onAction(LauncherAction.ACTION_SETTINGS, launcher));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(View.VISIBLE, launcher.getWorkspace().getVisibility());
    }

    private List<Intent> lockBroadcasts() {
        List<Intent> out = new java.util.ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN".equals(i.getAction())) out.add(i);
        }
        return out;
    }
}
