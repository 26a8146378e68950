/*
 * Walks the first-start onboarding from the launcher's hand-off to its end, either at home or in
 * the theme-apply screen, and checks the apply screen's edge cases. startFirstRun sets up a fresh
 * launcher, catches the onboarding intent it starts and launches OnBoardingActivity with it.
 * toStep3 then accepts the agreement and skips permissions. The wizard's logo animation is timed,
 * so waits use waitFor, which moves the main looper's clock. After the wizard, the same launcher
 * controller is brought back to the front to see what the model then builds, and
 * ApplyThemeController.INSTANCE is awaited until it stops running.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.core.utils.ThemeUtils;
import com.welrovan.smart.android.settings.AppSettings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The first start: the Launcher opens the onboarding wizard, which ends at home or in ApplyThemeActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnBoardingTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestApps.registerAll(app);
    }

    @After
    public void tearDown() {
        TestApps.stopLoader();
    }

    /** Runs the main looper with its clock moving (the logo animation is timed) until the condition holds. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is in real milliseconds, while each pass moves the looper clock by 50 ms,
        // so animations advance faster than real time.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                // The short real sleep gives worker threads time to post their results.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt gives up at once and reports failure.
                return false;
            }
        }
        // One last check after the deadline catches a condition that a worker thread met during
        // the final sleep.
        return condition.getAsBoolean();
    }

    private static boolean shown(OnBoardingActivity activity, int id) {
        View v = activity.findViewById(id);
        // Only the view's own visibility counts, and a missing view counts as not shown.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** The first start of the Launcher: it asks for the onboarding, which is started as the Launcher asked. */
    private OnBoardingActivity startFirstRun(ActivityController<Launcher> launcher) {
        // There is no markFirstLaunchDone here, so setup asks for onboarding.
        launcher.setup();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        // Builds the onboarding from the exact intent the launcher sent, extras included.
        return Robolectric.buildActivity(OnBoardingActivity.class, next).setup().get();
    }

    /** Agreement and consent (step 2), then the permissions skipped: the logo plays back into step 3. */
    private void toStep3(OnBoardingActivity ob) {
        ((CheckBox) ob.findViewById(R.id.cb_agr)).setChecked(true);
        // The agreement box must be ticked first; otherwise start only shows a toast.
        ob.findViewById(R.id.btn_start).performClick();
        assertTrue(shown(ob, R.id.header_2));
        ob.findViewById(R.id.btn_skip_permission).performClick();
        // Step 3 appears after the logo animation, and the folder list fills asynchronously, so
        // the test waits for both.
        assertTrue(waitFor(() -> shown(ob, R.id.page_3) && ob.findViewById(R.id.folderList) != null
                && ((RecyclerView) ob.findViewById(R.id.folderList)).getAdapter().getItemCount() > 0, 10_000));
    }

    @Test
    public void firstStartWalksTheWizardHomeWithSmartFolders() {
        ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class);
        OnBoardingActivity ob = startFirstRun(launcher);
        toStep3(ob);
        // 14 apps, 4 columns here: three rows of them
        assertEquals(12, ((RecyclerView) ob.findViewById(R.id.folderList)).getAdapter().getItemCount());

        ob.findViewById(R.id.btn_add_apps).performClick();
        // The default is true, so this passes only if the key was written as false, not if it is
        // missing.
        assertFalse(app.getSharedPreferences("smart_folder", Context.MODE_PRIVATE).getBoolean("folder_loaded_5", true));
        assertTrue(shown(ob, R.id.page_4));

        ob.findViewById(R.id.btn_finish_wallpaper).performClick();
        // Finishing the wallpaper step closes the wizard.
        assertTrue(waitFor(ob::isFinishing, 10_000));
        Intent home = shadowOf(ob).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The home intent names the launcher's own package, so this launcher is the one shown.
        assertEquals(app.getPackageName(), home.getPackage());
        // The first-launch flag is cleared asynchronously, hence the wait.
        assertTrue(waitFor(() -> !AppSettings.get(app).isAppFirstLaunch(), 5_000));
        // A system wallpaper has been set.
        assertNotNull(shadowOf(android.app.WallpaperManager.getInstance(app)).getBitmap(android.app.WallpaperManager.FLAG_SYSTEM));

        // home again: the model loads now and builds the smart folders of new_apps.zip
        launcher.pause().stop().restart().start().resume();
        Launcher l = launcher.get();
        assertTrue(TestApps.idleUntil(() -> l.isLoadingDone()
                && TestApps.findByText(l.getWorkspace(), "Social") != null
                && TestApps.findByText(l.getWorkspace(), "Media") != null, 20_000));
    }

    @Test
    public void declinedSmartFoldersAreNotBuilt() {
        ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class);
        OnBoardingActivity ob = startFirstRun(launcher);
        toStep3(ob);
        ((CheckBox) ob.findViewById(R.id.cb_folder)).setChecked(false);
        ob.findViewById(R.id.btn_add_apps).performClick();
        ob.findViewById(R.id.btn_finish_wallpaper).performClick();
        assertTrue(waitFor(ob::isFinishing, 10_000));

        launcher.pause().stop().restart().start().resume();
        Launcher l = launcher.get();
        // Tools is still built, while Social, a smart folder, must be absent.
        assertTrue(TestApps.idleUntil(() -> l.isLoadingDone() && TestApps.findByText(l.getWorkspace(), "Tools") != null, 20_000));
        assertNull(TestApps.findByText(l.getWorkspace(), "Social"));
    }

    @Test
    public void startWithoutAgreementOnlyToasts() {
        // Built directly, with no launcher involved.
        OnBoardingActivity ob = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        ob.findViewById(R.id.btn_start).performClick();
        assertEquals(app.getString(R.string.ob_toast_agreement), ShadowToast.getTextOfLatestToast());
        // The wizard is still on step 1.
        assertTrue(shown(ob, R.id.header_1));
        assertFalse(shown(ob, R.id.header_2));
    }

    /** A return to step 3 while on it (a settings screen coming back) left Back dead. */
    @Test
    public void backStillWorksAfterStep3IsShownAgain() {
        OnBoardingActivity ob = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        toStep3(ob);
        // 993 is the overlay request code and result code 0 means canceled; this redisplays step 3
        // while it is already showing.
        ob.onActivityResult(993, 0, null);
        assertTrue(shown(ob, R.id.page_3));
        // Back from step 3 must still return to step 2.
        ob.onBackPressed();
        assertTrue(shown(ob, R.id.header_2));
        assertFalse(shown(ob, R.id.page_3));
    }

    @Test
    public void queuedThemePackageIsAppliedThroughApplyThemeActivity() {
        TestApps.register(app, "com.example.theme", "com.example.theme.Main", "Blue theme", 0xFF1565C0);
        // A queued theme package sends the wizard to the apply screen instead of step 3.
        ThemeUtils.get().addToQueueData(app, "com.example.theme");
        OnBoardingActivity ob = startFirstRun(Robolectric.buildActivity(Launcher.class));
        ((CheckBox) ob.findViewById(R.id.cb_agr)).setChecked(true);
        ob.findViewById(R.id.btn_start).performClick();
        ob.findViewById(R.id.btn_skip_permission).performClick();
        // Checked with no wait: the skip starts the apply screen at once.
        Intent apply = shadowOf(ob).getNextStartedActivity();
        assertEquals(ApplyThemeActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals("com.example.theme", apply.getStringExtra("package"));
        // The wizard closes itself after handing off.
        assertTrue(ob.isFinishing());

        ApplyThemeActivity activity = Robolectric.buildActivity(ApplyThemeActivity.class, apply).setup().get();
        // The controller is shared, so waiting until it stops running keeps its work out of later
        // tests.
        assertTrue(waitFor(() -> !ApplyThemeController.INSTANCE.isRunning() && activity.isFinishing(), 20_000));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(app.getPackageName(), home.getPackage());
        // The restart flag is left false after the apply.
        assertFalse(Launcher.mShouldRestart);
        assertEquals("com.example.theme", AppSettings.get(app).getIconPack());
        assertTrue(waitFor(() -> !AppSettings.get(app).isAppFirstLaunch(), 5_000));
        // The progress bar ends full.
        assertEquals(100, activity.progressBar.getProgress());
    }

    /** The activity recreated during the apply takes over; the apply ends and goes home from it. */
    @Test
    public void recreatedApplyScreenStillFinishes() {
        TestApps.markFirstLaunchDone(app);
        // Applies the launcher's own package, with type "package".
        Intent intent = new Intent(app, ApplyThemeActivity.class).putExtra("package", app.getPackageName()).putExtra("type", "package");
        ActivityController<ApplyThemeActivity> controller = Robolectric.buildActivity(ApplyThemeActivity.class, intent).setup();
        // Recreates the activity mid-apply; the new instance must take over the running apply.
        controller.recreate();
        // Read after recreate, so this is the new instance.
        ApplyThemeActivity current = controller.get();
        assertTrue(waitFor(() -> !ApplyThemeController.INSTANCE.isRunning() && current.isFinishing(), 20_000));
        Intent home = shadowOf(current).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /** The apply screen is gone and none is recreated: the apply still ends. */
    @Test
    public void applyEndsWhenItsScreenIsGone() {
        TestApps.markFirstLaunchDone(app);
        Intent intent = new Intent(app, ApplyThemeActivity.class).putExtra("package", app.getPackageName()).putExtra("type", "package");
        // The screen is destroyed at once and nothing replaces it.
        Robolectric.buildActivity(ApplyThemeActivity.class, intent).setup().pause().stop().destroy();
        // The controller must still stop running with no screen attached.
        assertTrue(waitFor(() -> !ApplyThemeController.INSTANCE.isRunning(), 20_000));
    }

    /** With the lock screen: runtime permissions, then overlay (993), write settings (994), accessibility (996), notifications (998), then step 3 with the lock on. */
    @Test
    public void lockScreenChainAsksEachAccessInTurn() {
        // Write-settings is denied and overlays are off before start, so both steps are asked.
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(false);
        OnBoardingActivity ob = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        ((CheckBox) ob.findViewById(R.id.cb_agr)).setChecked(true);
        ob.findViewById(R.id.btn_start).performClick();
        assertTrue(shown(ob, R.id.header_2));
        ((CheckBox) ob.findViewById(R.id.cb_lock_screen)).setChecked(true);
        // Runtime permissions are granted up front, so that step passes straight on to the overlay
        // request.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.POST_NOTIFICATIONS);

        ob.findViewById(R.id.btn_allow).performClick();
        assertEquals(993, shadowOf(ob).getNextStartedActivityForResult().requestCode);
        // Each access is granted before its result is delivered, so the next check finds it
        // granted.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        ob.onActivityResult(993, 0, null);
        assertEquals(994, shadowOf(ob).getNextStartedActivityForResult().requestCode);
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        ob.onActivityResult(994, 0, null);
        // The write-settings result leads to a dialog; its positive button, after the looper runs,
        // starts the accessibility request.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(996, shadowOf(ob).getNextStartedActivityForResult().requestCode);
        // Enables the launcher's accessibility service in secure settings.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.welrovan.smart.android.applock.LockAccessibilityService");
        ob.onActivityResult(996, 0, null);
        // Another dialog comes before the notification-listener request.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(998, shadowOf(ob).getNextStartedActivityForResult().requestCode);
        // Enables NLService as a notification listener.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.welrovan.smart.android.screenlock.NLService");
        ob.onActivityResult(998, 0, null);
        assertTrue(waitFor(() -> shown(ob, R.id.page_3), 10_000));
        // The lock screen setting ends up switched on.
        assertTrue(waitFor(() -> com.welrovan.smart.android.settings.LockSetting.get().isLockScreenEnable(), 5_000));
    }

    /** The older copy (AsyncTask) applies the same way and goes home; later applies tell the lock and the theme listeners. */
    @Test
    public void olderApplyScreenAppliesAndGoesHome() {
        TestApps.markFirstLaunchDone(app);
        // No type extra, unlike the intents given to ApplyThemeActivity.
        Intent intent = new Intent(app, ApplyThemeActivity2.class).putExtra("package", app.getPackageName());
        ApplyThemeActivity2 activity = Robolectric.buildActivity(ApplyThemeActivity2.class, intent).setup().get();
        assertTrue(waitFor(activity::isFinishing, 20_000));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(Launcher.mShouldRestart);
        java.util.List<String> sent = new java.util.ArrayList<>();
        // Collects the action of every broadcast sent through the application.
        for (Intent i : shadowOf(app).getBroadcastIntents()) sent.add(i.getAction());
        // The apply announces the theme change with this action.
        assertTrue(sent.contains("com.welrovan.smart.android.intent.action.THEME_CHANGED"));
    }
}
