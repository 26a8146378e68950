/*
 * Robolectric tests of what the launcher does once loading finishes. The first group covers the
 * default-home reminder dialog and notification, throttled by launch data in the "_welcome"
 * preferences. Other tests cover the settings badge, the queued-theme offer, the boost result
 * panel and toast, the clean statistics in "_clean_pref", the rate prompt and the ad slot. setUp
 * registers the test apps, grants the notification permission and resets WelcomeWizard.hasDefault;
 * tearDown stops the loader. Helpers such as otherHomeIsDefault and online arrange the conditions
 * before startLoaded builds a launcher and waits for it.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.TextView;

import com.welrovan.smart.android.wizard.CleanWizard;
import com.welrovan.smart.android.wizard.WelcomeWizard;



import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** Start-up reminders after loading and the boost from the workspace. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WizardTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestApps.registerAll(app);
        // Granted up front so the code under test can post the notifications these tests read
        // back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A static flag, so it is reset for every test; otherwise the false left by the reminder
        // test would carry into later tests.
        WelcomeWizard.hasDefault = true;
    }

    @After
    public void tearDown() {
        // Stopping after each test keeps a load still in progress from touching the next test's
        // state.
        TestApps.stopLoader();
    }

    /** Another home app is the default one. */
    private void otherHomeIsDefault() {
        // This component exists only in the package manager. Its HOME and DEFAULT categories let
        // it answer the home intent, and priority 100 ranks it above filters left at the default
        // priority.
        ComponentName other = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.setPriority(100);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
    }

    private Launcher startLoaded() {
        // Marked done before building, so the launcher skips the first-launch path. The test fails
        // if isLoadingDone is not true within 20 seconds.
        TestApps.markFirstLaunchDone(app);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertTrue(TestApps.idleUntil(launcher::isLoadingDone, 20_000));
        return launcher;
    }

    private SharedPreferences welcome() {
        // The file name must match what the start-up code reads; tests seed launch_count,
        // last_launch_time and anim_launch_count in it.
        return app.getSharedPreferences("_welcome", Context.MODE_PRIVATE);
    }

    // ---- start-up reminders ----

    @Test
    public void startAfterLoadingRemindsToSetTheDefaultHome() {
        otherHomeIsDefault();
        // The last launch is 3,600,000 ms ago, one hour. commit writes synchronously, so the
        // launcher reads these values; the count of 1 is expected to become 2.
        welcome().edit().putLong("launch_count", 1).putLong("last_launch_time", System.currentTimeMillis() - 3_600_000L).commit();
        Launcher launcher = startLoaded();
        // The wait's result is ignored; the assertNotNull below reports a missing dialog.
        TestApps.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5_000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(nm).getNotification(234);
        assertNotNull(reminder);
        assertEquals(app.getString(R.string.setting_title_home),
                reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, welcome().getLong("launch_count", 0));
        // last_launch_time must have been rewritten within the last minute by this start.
        assertTrue(System.currentTimeMillis() - welcome().getLong("last_launch_time", 0) < 60_000);
        assertFalse(WelcomeWizard.hasDefault);
    }

    @Test
    public void noDefaultHomeDialogWithin15MinutesOfTheLastLaunch() {
        otherHomeIsDefault();
        // A last launch 60,000 ms ago lies inside 15 minutes (900,000 ms), so no dialog is
        // expected even though another home is the default.
        welcome().edit().putLong("launch_count", 3).putLong("last_launch_time", System.currentTimeMillis() - 60_000L).commit();
        startLoaded();
        // The condition is never true, so this just pumps the looper for 300 ms, giving a late
        // dialog time to appear.
        TestApps.idleUntil(() -> false, 300);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void defaultHomeGetsNoReminder() {
        // Without otherHomeIsDefault this launcher is the only home, so neither dialog nor
        // notification may appear despite a count of 5.
        welcome().edit().putLong("launch_count", 5).commit();
        startLoaded();
        TestApps.idleUntil(() -> false, 300);
        assertNull(ShadowDialog.getLatestDialog());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(234));
        assertTrue(WelcomeWizard.hasDefault);
    }

    @Test
    public void restartNoticeLeavesTheReminderTapIntact() {
        otherHomeIsDefault();
        Launcher launcher = startLoaded();
        // The reminder is posted first and the restart notice second, under different ids; the
        // asserts check that the second post leaves the reminder's PendingIntent uncancelled.
        WelcomeWizard.showNotification(launcher);
        WelcomeWizard.showKilledNotification(app, true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(nm).getNotification(234);
        Notification restart = shadowOf(nm).getNotification(2341);
        assertEquals(app.getString(R.string.pref_notification_restart),
                restart.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(shadowOf(reminder.contentIntent).isCanceled());
        // Only the reminder's saved intent carries setDefault set to 1; the restart notice's
        // intent has no such extra.
        assertEquals(1, shadowOf(reminder.contentIntent).getSavedIntent().getIntExtra("setDefault", 0));
        assertFalse(shadowOf(restart.contentIntent).getSavedIntent().hasExtra("setDefault"));
    }

    @Test
    public void settingsBadgeFollowsTheDefaultHomeOnResume() {
        ComponentName settings = new ComponentName(app, "com.welrovan.smart.android.settings.ui.SettingsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        otherHomeIsDefault();
        // The controller is kept so the lifecycle can be driven again after the default home
        // changes.
        org.robolectric.android.controller.ActivityController<Launcher> controller =
                Robolectric.buildActivity(Launcher.class);
        // Same order as startLoaded: first launch is marked done before setup, but here the
        // controller stays available.
        TestApps.markFirstLaunchDone(app);
        Launcher launcher = controller.setup().get();
        AppsCustomizePagedView drawer = launcher.findViewById(R.id.apps_customize_pane_content);
        // Waits until the settings entry is loaded with unreadNum -2 while another home is the
        // default; the first call guards against null before the second reads the field.
        assertTrue(TestApps.idleUntil(() -> settingsApp(drawer, settings) != null
                && settingsApp(drawer, settings).unreadNum == -2, 20_000));
        // the user picks this launcher as home, then comes back to it
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));
        // A full pause, stop, restart, start and resume cycle runs the resume path again with this
        // launcher now the only home.
        controller.pause().stop().restart().start().resume();
        assertTrue(TestApps.idleUntil(() -> settingsApp(drawer, settings).unreadNum == 0, 10_000));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(234));
        assertTrue(WelcomeWizard.hasDefault);
    }

    private static AppInfo settingsApp(AppsCustomizePagedView drawer, ComponentName cn) {
        // Linear search by component; null while the drawer has not loaded that app yet.
        for (AppInfo info : drawer.getApps()) {
            if (info.componentName.equals(cn)) return info;
        }
        return null;
    }

    @Test
    public void queuedThemeIsOfferedFromTheThirdStart() {
        String theme = "com.welrovan.smart.theme.neon";
        // A package with label "Neon" is installed so the theme offer can name it, then queued
        // through ThemeUtils.
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = theme;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = theme;
        info.applicationInfo.nonLocalizedLabel = "Neon";
        shadowOf(app.getPackageManager()).installPackage(info);
        com.welrovan.smart.android.core.utils.ThemeUtils.get().addToQueueData(app, theme);
        // offline: the daily theme load does not refresh the theme time first
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities with no INTERNET entry make the network appear offline.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // Both counts start at 2, so this start is the third one the test name refers to.
        welcome().edit().putLong("launch_count", 2).putLong("anim_launch_count", 2).commit();
        startLoaded();
        assertTrue(TestApps.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5_000));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The expected message is the resource formatted with the installed package's label
        // "Neon".
        assertEquals(app.getString(R.string.dialog_theme_message, "Neon"),
                shadowOf(dialog).getMessage().toString());
        // last_theme_time must have been stamped within the last minute by this offer.
        assertTrue(System.currentTimeMillis() - welcome().getLong("last_theme_time", 0) < 60_000);
    }

    // ---- boost ----

    @Test
    public void boostFromTheWorkspaceShowsItsResultAndSavesTheStats() {
        Launcher launcher = startLoaded();
        // Looks up the workspace view whose text is exactly "Boost"; if none exists, performClick
        // throws and the test fails.
        View booster = TestApps.findByText(launcher.getWorkspace(), "Boost");
        booster.performClick();
        View panel = launcher.findViewById(R.id.booster_result);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(((TextView) launcher.findViewById(R.id.boost_result)).getText().toString().contains("MB"));
        // A single boost raises clean_count from 0 to 1.
        assertEquals(1, app.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE).getLong("clean_count", 0));
    }

    @Test
    public void cleanStatsAreSavedWhenTheRatePromptIsDue() {
        // The first call returns true and stores count 1 with 200 in clean_memory_index_1. The
        // second returns false while the count still rises to 2, so the stats are saved on both
        // calls.
        assertTrue(CleanWizard.onCleanCompleted(app, 200, true));
        SharedPreferences prefs = app.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getLong("clean_count", 0));
        assertEquals(200, prefs.getLong("clean_memory_index_1", 0));
        assertFalse(CleanWizard.onCleanCompleted(app, 100, true));
        assertEquals(2, prefs.getLong("clean_count", 0));
    }

    @Test
    public void boostGestureShowsItsResultAsAToastOnTop() {
        Launcher launcher = startLoaded();
        launcher.boost();
        Toast toast = ShadowToast.getLatestToast();
        // The toast must sit at the top, centred horizontally, not at the default position.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, toast.getGravity());
        String result = ((TextView) toast.getView()).getText().toString();
        // The actual text is passed as the failure message, so a mismatch shows what was produced.
        assertTrue(result, result.matches("Boosted: \\d+ MB freed from \\d+ apps"));
        // The gesture path reports through the toast only; the result panel stays hidden.
        assertEquals(View.GONE, launcher.findViewById(R.id.booster_result).getVisibility());
        assertEquals(1, app.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE).getLong("clean_count", 0));
    }

    private void online() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Adding INTERNET to the capabilities makes the network appear online, unlike the empty
        // capabilities in the theme test.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void ratePromptLaterCountsAsNo() {
        online();
        Launcher launcher = startLoaded();
        CleanWizard.showBoostResult(launcher, "Boosted", true, launcher.getWorkspace(), false);
        View later = launcher.findViewById(R.id.btn_boost_rate_later);
        assertNotNull(later);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.booster_result_cancel).getVisibility());
        // Tapping "Later" must count as a refusal: rate_count_no becomes 1 and last_time gets a
        // positive time.
        later.performClick();
        SharedPreferences prefs = app.getSharedPreferences("_clean_pref", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getLong("rate_count_no", 0));
        assertTrue(prefs.getLong("last_time", 0) > 0);
    }

    @Test
    public void adSlotWithoutFillLeavesTheResultEmpty() {
        online();
        Launcher launcher = startLoaded();
        CleanWizard.showBoostResult(launcher, "Boosted", false, launcher.getWorkspace(), true);
        View cancel = launcher.findViewById(R.id.booster_result_cancel);
        // Cancel becomes visible after a wait, yet the extra container stays empty because no ad
        // filled it.
        assertTrue(TestApps.idleUntil(() -> cancel.getVisibility() == View.VISIBLE, 5_000));
        assertEquals(0, ((ViewGroup) launcher.findViewById(R.id.booster_result_extra)).getChildCount());
        // A boost soon after the no-fill, while the ad unit is refused: the result still closes.
        View result = launcher.findViewById(R.id.booster_result);
        // idleFor moves the looper clock 10 seconds ahead and runs the delayed tasks due in that
        // span, after which the panel must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, result.getVisibility());
        // A second call right after the no-fill must show cancel at once and close again after
        // another 10 seconds.
        CleanWizard.showBoostResult(launcher, "Boosted", false, launcher.getWorkspace(), true);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, result.getVisibility());
    }
}
