/*
 * Feeds synthetic touch events to a running Launcher and checks what each gesture triggers:
 * started activities, shown dialogs or sent broadcasts. Gesture mappings are written through
 * AppSettings and then polled until they read back. The lock service's running state is simulated
 * through ENABLED_ACCESSIBILITY_SERVICES and the static running flag of AccessibilityUtils, which
 * tearDown resets. Results are read from Robolectric's shadows of the activity and the
 * application.
 */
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

/** Gestures on the home screen run the actions mapped in AppSettings through LauncherAction. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GestureActionTest {
    /**
     * The Robolectric application, taken afresh for each test in setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestApps.registerAll(app);
        TestApps.markFirstLaunchDone(app);
    }

    @After
    public void tearDown() {
        // The running flag is set through a static call, so without this reset it would stay true
        // for later tests.
        AccessibilityUtils.setServiceRunningBind(false);
        TestApps.stopLoader();
    }

    private Launcher start() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Waits up to 20 seconds for the model to finish loading, so gestures reach a populated
        // workspace.
        assertTrue(TestApps.idleUntil(launcher::isLoadingDone, 20_000));
        return launcher;
    }

    /**
     * Builds a one-pointer event at x = 300 and the given y, with no meta keys. The event is
     * recycled after dispatch because obtain takes it from a pool.
     */
    private static void touch(Launcher launcher, long down, long at, int action, float y) {
        MotionEvent e = MotionEvent.obtain(down, at, action, 300f, y, 0);
        launcher.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void swipe(Launcher launcher, float fromY, float toY) {
        // Sends a down, one move at the midpoint 50 ms later and an up at 100 ms, all sharing the
        // down time. For a swipe from 1100 to 200, the move is at y = 650.
        long t = SystemClock.uptimeMillis();
        touch(launcher, t, t, MotionEvent.ACTION_DOWN, fromY);
        touch(launcher, t, t + 50, MotionEvent.ACTION_MOVE, (fromY + toY) / 2);
        touch(launcher, t, t + 100, MotionEvent.ACTION_UP, toY);
    }

    private void mapSwipeUp(int action) {
        AppSettings.get(app).setGestureSwipeUp(action);
        // Reads the value back until it matches what was stored, for at most 5 seconds.
        assertTrue(TestApps.idleUntil(() -> AppSettings.get(app).getGestureSwipeUp() == action, 5_000));
    }

    @Test
    public void swipeUpOpensTheLauncherSettingsItIsMappedTo() {
        Launcher launcher = start();
        mapSwipeUp(LauncherAction.ACTION_SETTINGS);
        // The swipe covers 900 px upwards on the 1280 px tall xhdpi screen (640 dp at density 2).
        swipe(launcher, 1100f, 200f);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // getNextStartedActivity returns the earliest started intent not yet read, here the
        // settings activity the gesture opened.
        assertEquals(Launcher.SETTINGS_ACTIVITY, started.getComponent().getClassName());
    }

    @Test
    public void defaultSwipeUpOpensTheDrawerAndShortSwipeDoesNothing() {
        Launcher launcher = start();
        // A 100 px swipe is too short to trigger anything.
        swipe(launcher, 700f, 600f);
        assertFalse(launcher.isAppDrawerShown());
        // Swipe up is not remapped in this test, so its default opens the drawer.
        swipe(launcher, 1100f, 200f);
        assertTrue(launcher.isAppDrawerShown());
    }

    /** Lock (default double tap) from P on: through the running lock service, else the accessibility prompt. */
    @Test
    public void doubleTapLocksThroughTheServiceOrAsksForIt() {
        Launcher launcher = start();
        long t = SystemClock.uptimeMillis();
        // Two taps at the same spot, each 30 ms long and 100 ms apart, form the double tap.
        touch(launcher, t, t, MotionEvent.ACTION_DOWN, 500f);
        touch(launcher, t, t + 30, MotionEvent.ACTION_UP, 500f);
        touch(launcher, t + 100, t + 100, MotionEvent.ACTION_DOWN, 500f);
        touch(launcher, t + 100, t + 130, MotionEvent.ACTION_UP, 500f);
        // The lock service is not enabled yet, so the action shows the accessibility prompt and
        // sends no lock broadcast.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(lockBroadcasts().isEmpty());

        // Both the secure setting and the running flag are set, as for a service that is enabled
        // and running.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.welrovan.smart.android.applock.LockAccessibilityService");
        AccessibilityUtils.setServiceRunningBind(true);
        // onAction reports true when it handled the action.
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_LOCK, launcher));
        List<Intent> locks = lockBroadcasts();
        assertEquals(1, locks.size());
        // The lock broadcast is limited to this app's package.
        assertEquals(app.getPackageName(), locks.get(0).getPackage());
    }

    /**
     * Builds a touchscreen event with pointers fingers, with pointer ids 0 and 1. When pointers is
     * 1, only the first coordinate pair is used.
     */
    private static void twoFingers(Launcher launcher, long down, long at, int action,
                                   float x0, float y0, float x1, float y1, int pointers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        float[][] xy = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // After the coordinates come: no meta or button state, precision 1, device 0, no edge
        // flags, touchscreen source and no flags.
        MotionEvent e = MotionEvent.obtain(down, at, action, pointers, props, coords, 0, 0, 1f, 1f, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        launcher.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Both fingers from (xa0, ya0)/(xb0, yb0) to (xa1, ya1)/(xb1, yb1). */
    private static void twoFingerMove(Launcher launcher, float xa0, float ya0, float xb0, float yb0,
                                      float xa1, float ya1, float xb1, float yb1) {
        long t = SystemClock.uptimeMillis();
        // Pointer index 1 is packed into the action's upper bits, so the second finger goes down,
        // and later up, as pointer 1.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The first finger goes down alone and the second joins 10 ms later. At the end, the
        // second finger lifts before the first.
        twoFingers(launcher, t, t, MotionEvent.ACTION_DOWN, xa0, ya0, 0, 0, 1);
        twoFingers(launcher, t, t + 10, pointerDown, xa0, ya0, xb0, yb0, 2);
        // 20 moves, 5 ms apart from t + 15 to t + 110, interpolate both fingers linearly. At step
        // 10, f = 0.5 and each finger is halfway.
        for (int step = 1; step <= 20; step++) {
            float f = step / 20f;
            twoFingers(launcher, t, t + 10 + step * 5, MotionEvent.ACTION_MOVE, xa0 + (xa1 - xa0) * f,
                    ya0 + (ya1 - ya0) * f, xb0 + (xb1 - xb0) * f, yb0 + (yb1 - yb0) * f, 2);
        }
        twoFingers(launcher, t, t + 130, pointerUp, xa1, ya1, xb1, yb1, 2);
        twoFingers(launcher, t, t + 140, MotionEvent.ACTION_UP, xa1, ya1, 0, 0, 1);
    }

    /** Two fingers up run the "swipe up 2" action, not the one-finger one; pinching in opens the menu. */
    @Test
    public void twoFingerSwipeAndPinchRunTheirOwnActions() {
        Launcher launcher = start();
        AppSettings.get(app).setGestureSwipeUp2(LauncherAction.ACTION_THEME);
        assertTrue(TestApps.idleUntil(() -> AppSettings.get(app).getGestureSwipeUp2() == LauncherAction.ACTION_THEME, 5_000));
        // Both fingers, 300 px apart, travel 900 px up together.
        twoFingerMove(launcher, 200f, 1100f, 500f, 1100f, 200f, 200f, 500f, 200f);
        assertEquals(Launcher.THEMES_ACTIVITY, shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // The one-finger mapping, whose default opens the drawer, must not fire as well.
        assertFalse(launcher.isAppDrawerShown());

        // Fingers 700 px apart at y = 600 close to 60 px apart, which makes a pinch in.
        twoFingerMove(launcher, 10f, 600f, 710f, 600f, 330f, 600f, 390f, 600f);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The pinch shows the menu dialog and starts no activity.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /** Recents from P on: only through the running lock service; without it the accessibility prompt. */
    @Test
    public void recentsGoThroughTheLockServiceWhenItRuns() {
        Launcher launcher = start();
        // Without the service, the action still reports true, because showing the prompt counts as
        // handling it.
        assertTrue(LauncherAction.onAction(LauncherAction.ACTION_SHOWRECENT, launcher));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(broadcasts("com.welrovan.smart.android.lock.ACTION_RECENT").isEmpty());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.welrovan.smart.android.applock.LockAccessibilityService");
        AccessibilityUtils.setServiceRunningBind(true);
        LauncherAction.onAction(LauncherAction.ACTION_SHOWRECENT, launcher);
        assertEquals(1, broadcasts("com.welrovan.smart.android.lock.ACTION_RECENT").size());
    }

    /** While the workspace effect chooser is open (overview), gestures run no action. */
    @Test
    public void noActionInOverviewMode() {
        Launcher launcher = start();
        mapSwipeUp(LauncherAction.ACTION_SETTINGS);
        // setBackground(true) gives the workspace the state it has while the effect chooser is
        // open.
        launcher.getWorkspace().setBackground(true);
        // In that state onAction refuses the action and returns false.
        assertFalse(LauncherAction.onAction(LauncherAction.ACTION_SETTINGS, launcher));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // The workspace keeps its visibility while the action is refused.
        assertEquals(View.VISIBLE, launcher.getWorkspace().getVisibility());
    }

    private List<Intent> lockBroadcasts() {
        return broadcasts("com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN");
    }

    /**
     * Collects the broadcasts with the given action from all those the application has sent so
     * far, in the order they were sent.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> out = new java.util.ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) out.add(i);
        }
        return out;
    }
}
