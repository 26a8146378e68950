/*
 * Opens SettingsActivity with intents carrying EXTRA_ID, a row's view id, and checks where each
 * row or deep link leads. Targets include a sub-screen fragment found by tag on the back stack, a
 * system screen started for result, the passcode gate before hidden apps, the store link, a
 * restart through HOME, the ad banner and the permission list. open builds the activity up to
 * resumed and drains the main looper, so posted fragment transactions have run before any
 * assertion. Values written through setters are polled with TestApps.idleUntil before the screen
 * is opened.
 */
package com.welrovan.smart.android.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.TestApps;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.lock.PasscodeActivity;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** SettingsActivity as the program opens it: list and deep links, system screens, hidden apps gate, links and restart, ads, permissions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static Intent link(int id) {
        // link(0) is used throughout for the plain list, as 0 is no row's id.
        return new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra(SettingsActivity.EXTRA_ID, id);
    }

    private static SettingsActivity open(Intent intent) {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Draining the main looper runs work the activity posted during setup, such as the
        // deep-link fragment transaction, before the caller inspects it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void deepLinkOpensTheRowsScreenAndBackReturnsToTheList() {
        SettingsActivity a = open(link(R.id.lin_help));
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("tag_help") instanceof HelpFragment);
        // One back-stack entry means the help screen was pushed above the list, so back pops to
        // the list and its title returns.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        a.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.title_cmm_setting), a.getTitle().toString());
    }

    @Test
    public void deepLinkToAnIdOutsideTheListOnlyShowsTheList() {
        // lin_apps is not one of the list's rows, so no sub-screen is pushed and the back stack
        // stays empty.
        SettingsActivity a = open(link(R.id.lin_apps));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("tag_main"));
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void newIntentOpensTheLinkedScreen() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, link(0)).setup();
        // The linked screen must also open from an intent delivered to an already resumed
        // activity, not only from the launch intent.
        c.newIntent(link(R.id.lin_gesture));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("tag_gesture") instanceof GestureFragment);
    }

    @Test
    public void homeRowAsksForTheHomeRole() {
        // Making the home role available lets the row ask for it through RoleManager's request
        // intent, checked below.
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
        // another app is the home app: this launcher's home activity does not answer HOME
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, com.welrovan.smart.android.Launcher.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        SettingsActivity a = open(link(0));
        // The set-home row shows because this launcher's home activity is disabled, so the
        // launcher is not the home app.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_set_home).getVisibility());
        a.findViewById(R.id.lin_home).performClick();
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        // The request comes back under HomeUtils.REQUEST_HOME, which keeps it apart from the other
        // requests the activity starts.
        assertEquals(HomeUtils.REQUEST_HOME, next.requestCode);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, next.intent.getAction());
    }

    @Test
    public void batteryAndNotificationRowsOpenTheirSystemScreens() {
        SettingsActivity a = open(link(0));
        ComponentName exemption = new ComponentName("com.android.settings", "com.android.settings.RequestIgnoreBatteryOptimizations");
        // Registers an activity that resolves the battery-exemption request, with the package data
        // scheme and default category, so the row's intent has a target.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(exemption);
        IntentFilter filter = new IntentFilter(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        filter.addDataScheme("package");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(exemption, filter);
        a.findViewById(R.id.lin_batteryOpt).performClick();
        ShadowActivity.IntentForResult battery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(113, battery.requestCode);

        // NotificationManagerCompat keeps the last listener list it read while the setting is unset: start from none.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        a.findViewById(R.id.lin_notification).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The notification row explains first in a dialog, and its positive button leads to the
        // listener settings screen checked below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult access = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(998, access.requestCode);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, access.intent.getAction());
    }

    @Test
    public void hiddenAppsWaitForThePasscode() {
        // Lock mode 1 together with a recovery passcode puts the passcode gate in front of hidden
        // apps; both writes are polled before opening.
        LockSetting.get().setLockMode(1);
        LockSetting.get().setRecoveryPasscode("1234", 4);
        assertTrue(TestApps.idleUntil(() -> !LockSetting.get().getRecoveryPasscode().isEmpty()
                && LockSetting.get().getLockMode() == 1, 10_000));
        SettingsActivity a = open(link(R.id.lin_hideapps));
        // peek leaves the started intent in place, and that same intent is handed to receiveResult
        // so the result reaches that request.
        Intent verify = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(PasscodeActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(null, a.getSupportFragmentManager().findFragmentByTag("tag_hiddenapps"));
        // Returning RESULT_OK for the passcode request is what lets the hidden-apps fragment be
        // added once the looper runs.
        shadowOf(a).receiveResult(verify, android.app.Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("tag_hiddenapps") instanceof HiddenAppsFragment);
    }

    @Test
    public void rateOpensTheStoreAndRestartGoesHomeFirst() {
        SettingsActivity a = open(link(0));
        a.findViewById(R.id.lin_rate).performClick();
        Intent rate = shadowOf(a).getNextStartedActivity();
        // The rate row opens the store details page for this package through a market: URI.
        assertEquals("market://details?id=com.welrovan.smart.android", rate.getDataString());

        a.findViewById(R.id.lin_restart).performClick();
        // Restart finishes the activity, and polling waits for that before the HOME intent it
        // started is read.
        assertTrue(TestApps.idleUntil(a::isFinishing, 10_000));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The HOME intent is restricted to this package, so it targets this launcher's home
        // activity.
        assertEquals(app.getPackageName(), home.getPackage());
    }

    @Test
    public void bannerIsRemovedWhenTheAdsAnswerNoFill() {
        SettingsActivity a = open(link(0));
        ViewGroup ads = a.findViewById(R.id.ad_parent);
        // When the ad request ends without a fill, the banner container is emptied; waiting for
        // zero children covers that later removal.
        assertTrue(TestApps.idleUntil(() -> ads.getChildCount() == 0, 10_000));
    }

    @Test
    public void permissionRowsKeepTheirOrderAndAResultRefreshesItsRow() {
        SettingsActivity a = open(link(R.id.lin_permission));
        PermissionsCheckNewFragment f = (PermissionsCheckNewFragment) a.getSupportFragmentManager().findFragmentByTag("tag_permission");
        ViewGroup main = f.requireView().findViewById(R.id.lin_main);
        ViewGroup special = f.requireView().findViewById(R.id.lin_special);
        // Four ordinary runtime-permission rows and four special-access rows are expected.
        assertEquals(4, main.getChildCount());
        assertEquals(4, special.getChildCount());
        // Main rows must appear in this order: phone, location, contacts, post notifications;
        // index 2 below is the contacts row.
        String[] titles = {a.getString(R.string.permission_title_phone), a.getString(R.string.permission_title_location),
                a.getString(R.string.permission_title_contact), a.getString(R.string.permission_title_post_notification)};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) main.getChildAt(i).findViewById(R.id.title_perm)).getText().toString());
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Delivering a result to the activity refreshes the rows. Contacts, granted just above,
        // shows allowed, while phone, never granted, still shows denied.
        a.onActivityResult(993, android.app.Activity.RESULT_OK, null);
        assertEquals(R.drawable.ic_settings_allowed, checkOf(main.getChildAt(2)));
        assertEquals(R.drawable.ic_settings_denied_close, checkOf(main.getChildAt(0)));
    }

    /**
     * Reads which drawable resource the row's check image was created from, so state is compared
     * by resource id rather than pixels.
     */
    private static int checkOf(View row) {
        ImageView check = row.findViewById(R.id.image_check);
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }
}
