/*
 * Holds helpers shared by the lock tests. They rebuild the LockSetting singletons for the current
 * application, idle the main looper until a condition holds, and build a lock pack from the app's
 * own package. They also press passcode keys by their tags. RecordingLock is a ScreenLock that
 * stores what the lock views hand it, such as onStop flags, the pending intent and the
 * notification bean. That lets a test assert on it without a running service.
 */
package com.welrovan.smart.android.screenlock;

import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;

import com.welrovan.smart.android.TestApps;
import com.welrovan.smart.android.diy.theme.LockInterface;
import com.welrovan.smart.android.diy.themepack.BaseThemeHelper;
import com.welrovan.smart.android.diy.themepack.LockPack;
import com.welrovan.smart.android.screenlock.locker.ScreenLock;
import com.welrovan.smart.android.screenlock.widget.PasscodeLayout;
import com.welrovan.smart.android.search.utils.FlashlightController;
import com.welrovan.smart.android.settings.LockSetting;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared set-up of the lock tests: fresh lock settings, the app's own lock pack, a recording lock. */
public final class LockTestSupport {
    private LockTestSupport() {
    }

    /** LockSetting singletons bound to this test's application. */
    public static LockSetting freshSettings(Context app) {
        // Both singleton fields are cleared first, so the init calls bind to this test's
        // application rather than keep one from an earlier test.
        ReflectionHelpers.setStaticField(LockSetting.class, "_instance", null);
        ReflectionHelpers.setStaticField(LockSetting.class, "_lockInstance", null);
        LockSetting.init(app);
        LockSetting.initLock(app);
        return LockSetting.get();
    }

    public static void await(BooleanSupplier condition) {
        // Fails the test if the condition is still false after 10 s of idling.
        assertTrue(TestApps.idleUntil(condition, 10_000));
    }

    public static LockInterface ownPack(Context app) {
        // The app's own package, with the "package" type, is the theme the lock pack is built
        // from.
        return LockPack.getLockPackFactory(BaseThemeHelper.getThemeHelperInstance(app, app.getPackageName(), "package"));
    }

    /** Presses the pad keys for the digits in order. */
    public static void type(PasscodeLayout pad, String digits) {
        // Each digit is matched against every child's tag and all matching keys are clicked. A
        // character no key carries presses nothing.
        for (char c : digits.toCharArray()) {
            for (int i = 0; i < pad.getChildCount(); i++) {
                if (String.valueOf(c).equals(pad.getChildAt(i).getTag())) pad.getChildAt(i).performClick();
            }
        }
    }

    /** A lock that records what the lock views ask of it. */
    public static class RecordingLock implements ScreenLock {
        /**
         * The force flag of each onStop call, in order; a single unlock leaves the list [true].
         */
        public final List<Boolean> stops = new ArrayList<>();
        public PendingIntent pendingIntent;
        public NTBean bean;
        /**
         * When set, the prefix is put before every localized string. A test can then tell that a
         * text came through getLocalizedString.
         */
        public String prefix = null;
        public INotificationService service;
        private FlashlightController flash;
        private final Context context;

        public RecordingLock(Context context) {
            this.context = context;
        }

        /**
         * Always reports itself added and, below, never null; show, hide, reset and the screen
         * callbacks do nothing.
         */
        @Override public boolean isAdded() { return true; }
        @Override public void onStart(LockInterface lp) { }
        @Override public void onStop(boolean force) { stops.add(force); }
        @Override public void hide() { }
        @Override public void show(LockInterface lp) { }
        @Override public void reset(LockInterface lp) { }
        @Override public void onScreenOff() { }
        @Override public void onScreenOn() { }
        @Override public INotificationService getService() { return service; }
        @Override public void setNotificationBean(NTBean b) { bean = b; }

        @Override
        public FlashlightController getFlashlightController() {
            // Created on first request and then reused, so every caller gets the same controller.
            if (flash == null) flash = new FlashlightController(context);
            return flash;
        }

        @Override
        public String getLocalizedString(int resId) {
            // For example, with prefix "[fr] " a string "Wrong" comes back as "[fr] Wrong"; with
            // no prefix it is returned unchanged.
            String s = context.getString(resId);
            return prefix == null ? s : prefix + s;
        }

        @Override public void setPendingIntent(PendingIntent p) { pendingIntent = p; }
        @Override public boolean isNull() { return false; }
    }
}
