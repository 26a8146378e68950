/*
 * Helpers shared by the Robolectric tests. They fill the shadow package manager with a fixed set
 * of launchable apps, stop the launcher model's loader between tests, and pump the main looper
 * until a condition holds. registerAll walks APPS and passes each row to register. register
 * installs the package, adds a MAIN/LAUNCHER activity and gives it a drawn round icon. idleUntil
 * is the waiting primitive that markFirstLaunchDone and the test classes build on. findByText
 * searches a view tree depth first.
 */
package com.welrovan.smart.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovan.smart.android.settings.AppSettings;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.function.BooleanSupplier;

/** Test and start-command helper: apps registered in the package manager, and waiting on the main looper. */
public final class TestApps {
    /** package, activity class, label, icon colour. */
    public static final String[][] APPS = {
            {"com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone", "#FF43A047"},
            {"com.android.messaging", "com.android.messaging.ui.conversationlist.ConversationListActivity", "Messages", "#FF1E88E5"},
            {"com.android.browser", "com.android.browser.BrowserActivity", "Browser", "#FFF4511E"},
            {"com.android.camera2", "com.android.camera.CameraLauncher", "Camera", "#FF546E7A"},
            {"com.android.settings", "com.android.settings.Settings", "Settings", "#FF757575"},
            {"com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity", "Gallery", "#FFFFB300"},
            {"com.android.contacts", "com.android.contacts.activities.PeopleActivity", "Contacts", "#FF3949AB"},
            {"com.android.calculator2", "com.android.calculator2.Calculator", "Calculator", "#FF00897B"},
            {"com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar", "#FFE53935"},
            {"com.android.deskclock", "com.android.deskclock.DeskClock", "Clock", "#FF5E35B1"},
            {"com.whatsapp", "com.whatsapp.Main", "WhatsApp", "#FF25D366"},
            {"com.instagram.android", "com.instagram.mainactivity.MainActivity", "Instagram", "#FFC13584"},
            {"com.spotify.music", "com.spotify.music.MainActivity", "Spotify", "#FF1DB954"},
            {"com.google.android.youtube", "com.google.android.youtube.app.honeycomb.Shell", "YouTube", "#FFFF0000"},
    };

    /**
     * Holds only static members, so it is never instantiated.
     */
    private TestApps() {
    }

    /** Stops the model's loader and waits until the worker thread is free, so no load spills into the next test. */
    public static void stopLoader() {
        LauncherAppState state = LauncherAppState.getInstance();
        // The null check lets a teardown call this even when the test never created launcher
        // state.
        if (state != null) {
            state.getModel().stopLoader();
            state.getModel().flushWorkerThread();
        }
    }

    /** Registers each app as a MAIN/LAUNCHER activity with its label and a round icon of its colour. */
    public static void registerAll(Context context) {
        for (String[] app : APPS) {
            // Each row is read by position: 0 is the package, 1 the activity class, 2 the label
            // and 3 an "#AARRGGBB" colour. parseColor turns "#FF43A047" into an opaque int and
            // throws IllegalArgumentException on a malformed string.
            register(context, app[0], app[1], app[2], android.graphics.Color.parseColor(app[3]));
        }
    }

    /**
     * Returns the component so callers can refer to the activity later. The one ApplicationInfo is
     * shared by the package and the activity, so both report the same label.
     */
    public static ComponentName register(Context context, String pkg, String cls, String label, int color) {
        ShadowPackageManager spm = shadowOf(context.getPackageManager());
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        spm.installPackage(pi);
        ComponentName cn = new ComponentName(pkg, cls);
        // addActivityIfNotPresent hands back the existing ActivityInfo when the component is
        // already known, so registering the same class twice updates it instead of adding a second
        // entry.
        ActivityInfo activity = spm.addActivityIfNotPresent(cn);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = ai;
        // Exported, with a MAIN action and LAUNCHER category filter, so launcher-style intent
        // queries resolve to this activity.
        activity.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, filter);
        // One drawable is stored as the unbadged app icon, the app icon and the activity icon, so
        // every icon lookup returns the same circle.
        BitmapDrawable icon = new BitmapDrawable(context.getResources(), roundIcon(color));
        spm.setUnbadgedApplicationIcon(pkg, icon);
        spm.setApplicationIcon(pkg, icon);
        spm.addActivityIcon(cn, icon);
        return cn;
    }

    private static Bitmap roundIcon(int color) {
        // A 96x96 ARGB_8888 bitmap starts transparent; the circle centred at 48,48 with radius 46
        // leaves a 2-pixel transparent margin on each side.
        Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        new Canvas(b).drawCircle(48, 48, 46, p);
        return b;
    }

    /** Marks the first launch done (the onboarding has run) and waits until the store says so. */
    public static void markFirstLaunchDone(Context context) {
        AppSettings.get(context).setAppFirstLaunch(false);
        // Polls the getter instead of trusting the write, so tests go on only once the store
        // reports false; the boolean from idleUntil is ignored, so a timeout passes silently.
        idleUntil(() -> !AppSettings.get(context).isAppFirstLaunch(), 10_000);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline uses wall-clock time, so the timeout counts real waiting, including the
        // sleeps between rounds.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            // Idling before each check lets queued main-thread work run before the condition is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The 5 ms pause gives other threads time to post their results before the next
                // round.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the wait with false, so an interrupted
                // caller is not kept looping.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last idle and check after the deadline, so work finished in the final round still
        // counts. With timeoutMs 0 the loop never runs and only this check decides the result.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The first view under v (v itself included) that shows exactly this text, or null. */
    public static View findByText(View v, String text) {
        // contentEquals compares characters against any CharSequence, so styled text with the same
        // characters matches; a null text throws, and a null v just yields null.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Pre-order search: a parent is tested before its children, and children are tested in
            // index order, so the lowest-index match wins.
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
