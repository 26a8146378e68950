/*
 * Hosts each settings sub-screen fragment in a bare FragmentActivity and checks three things: that
 * a choice made on it is stored in AppSettings, that it is shown back on the screen, and, where
 * the launcher must reload, that Launcher.mShouldRestart is set. Stored values are polled with
 * TestApps.idleUntil. The hidden-apps test goes on to build a full Launcher and check that the
 * chosen app is missing from its drawer. The device-admin test seeds two gesture choices and
 * checks that switching the admin off clears them.
 */
package com.welrovan.smart.android.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.content.ComponentName;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.akexorcist.localizationactivity.core.LanguageSetting;
import com.welrovan.smart.android.AppsCustomizePagedView;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.PagedViewIcon;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.TestApps;
import com.welrovan.smart.android.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings sub-screens (display/desktop/drawer/icon size, hidden apps, gestures, help), each in a host activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsScreensTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // mShouldRestart is static and outlives a test, so it is reset here to make each test's
        // check that a change set it meaningful.
        Launcher.mShouldRestart = false;
    }

    private <T extends Fragment> T open(T fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "f").commitNow();
        return fragment;
    }

    @Test
    public void iconSizePreviewFollowsTheBarAndIsSaved() {
        IconSizeFragment f = open(new IconSizeFragment());
        SeekBar seek = f.requireView().findViewById(R.id.seek_iconsize);
        PagedViewIcon preview = f.requireView().findViewById(R.id.icon_preview);
        // base is the preview icon's width at the starting size, the reference for the 120% check.
        int base = preview.getCompoundDrawables()[1].getBounds().width();
        // Progress is offset by IconSizeFragment.MIN, so 120 percent is progress 120 − MIN. The
        // listener is then told tracking stopped, because setProgress alone does not call
        // onStopTrackingTouch.
        seek.setProgress(120 - IconSizeFragment.MIN);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals("120%", ((TextView) f.requireView().findViewById(R.id.tv_iconsize)).getText().toString());
        Drawable icon = preview.getCompoundDrawables()[1];
        // The bounds scale from the base: a base of 100 pixels gives (int)(100 × 1.2) = 120.
        assertEquals((int) (base * 1.2f), icon.getBounds().width());
        // The stored modifier is the percentage over 100, so 120% is saved as 1.2.
        assertTrue(TestApps.idleUntil(() -> AppSettings.get().getIconSizeModifier() == 1.2f, 10_000));
        assertTrue(Launcher.mShouldRestart);
    }

    @Test
    public void desktopEffectPickedIsStoredAndShown() {
        DesktopFragment f = open(new DesktopFragment());
        f.requireView().findViewById(R.id.lin_desktop_effect).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(3);
        // The stored value is the lowercase key "cube", while the summary shows the label "Cube".
        assertTrue(TestApps.idleUntil(() -> "cube".equals(AppSettings.get().getDesktopEffect()), 10_000));
        assertEquals("Cube", ((TextView) f.requireView().findViewById(R.id.tv_desktop_effect)).getText().toString());
        assertTrue(Launcher.mShouldRestart);
    }

    @Test
    public void hiddenAppLeavesTheDrawer() {
        // registerAll installs the test apps, Calculator among them, so the hidden-apps list and
        // later the drawer have rows.
        TestApps.registerAll(app);
        HiddenAppsFragment f = open(HiddenAppsFragment.getInstance());
        View row = TestApps.findByText(f.requireView(), "Calculator");
        row.performClick();
        assertTrue(((CheckBox) row).isChecked());
        // Hidden apps are stored as flattened component names, package/class.
        assertTrue(TestApps.idleUntil(() -> AppSettings.get().getHiddenAppsList()
                .contains("com.android.calculator2/com.android.calculator2.Calculator"), 10_000));

        TestApps.markFirstLaunchDone(app);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        AppsCustomizePagedView drawer = launcher.findViewById(R.id.apps_customize_pane_content);
        assertTrue(TestApps.idleUntil(() -> launcher.isLoadingDone() && !drawer.getApps().isEmpty(), 20_000));
        // The drawer holds every registered test app but the hidden one: APPS.length minus 1.
        assertEquals(TestApps.APPS.length - 1, drawer.getApps().size());
        assertNull(TestApps.findByText(drawer, "Calculator"));
    }

    @Test
    public void crashReportChoiceIsKept() {
        HelpFragment f = open(new HelpFragment());
        CheckBox crash = f.requireView().findViewById(R.id.cb__send_report);
        // Crash reports start enabled, and tapping the row, not the checkbox itself, toggles the
        // choice.
        assertTrue(crash.isChecked());
        f.requireView().findViewById(R.id.lin_send_report).performClick();
        assertTrue(TestApps.idleUntil(() -> !AppSettings.get().getCrash(), 10_000));
        // A second fragment reads the choice back from storage, showing it was kept and not only
        // drawn.
        HelpFragment again = open(new HelpFragment());
        assertFalse(((CheckBox) again.requireView().findViewById(R.id.cb__send_report)).isChecked());
    }

    @Test
    public void languagePickedIsStoredAndAnnounced() {
        HelpFragment f = open(new HelpFragment());
        f.requireView().findViewById(R.id.lin_lang).performClick();
        // The language dialog may appear only after posted work runs, so the test waits up to two
        // seconds; the result is not asserted, and the next line fails if no dialog came.
        TestApps.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null, 2_000);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        // Item 2 of the language list is stored as "de" through the localization library's
        // LanguageSetting.
        assertEquals("de", LanguageSetting.getLanguage(app).getLanguage());
        boolean announced = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Any sent broadcast with the locale-update action counts; the loop ORs over
            // everything the app broadcast.
            announced |= "com.welrovan.smart.android.action.ACTION_UPDATE_LOCALE".equals(i.getAction());
        }
        assertTrue(announced);
        assertTrue(Launcher.mShouldRestart);
    }

    @Test
    public void gesturePickedIsStoredAndShown() {
        GestureFragment f = open(new GestureFragment());
        ViewGroup row = f.requireView().findViewById(R.id.lin_gesture_up);
        row.performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        assertTrue(TestApps.idleUntil(() -> AppSettings.get().getGestureSwipeUp() == 2, 10_000));
        // The summary is the second child of the row's second child and must read entry 2 of
        // action_gestures, matching the stored index.
        TextView summary = (TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(1);
        assertEquals(app.getResources().getStringArray(R.array.action_gestures)[2], summary.getText().toString());
    }

    @Test
    public void deviceAdminSwitchShowsTheAdminAndTurningItOffFreesEveryLockRow() {
        ComponentName admin = new ComponentName(app, com.welrovan.smart.android.lock.DeviceAdminReceiver.class);
        // Making the admin receiver active is what shows the switch checked when the screen opens.
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class)).setActiveAdmin(admin);
        AppSettings.get().setGestureSwipeDown(1);
        AppSettings.get().setGesturePinch(1);
        assertTrue(TestApps.idleUntil(() -> AppSettings.get().getGestureSwipeDown() == 1
                && AppSettings.get().getGesturePinch() == 1, 10_000));
        GestureFragment f = open(new GestureFragment());
        Switch dm = f.requireView().findViewById(R.id.sw_gesture_dm);
        assertTrue(dm.isChecked());
        dm.setChecked(false);
        // Turning the admin switch off resets both gestures that held 1 back to 0.
        assertTrue(TestApps.idleUntil(() -> AppSettings.get().getGestureSwipeDown() == 0
                && AppSettings.get().getGesturePinch() == 0, 10_000));
    }
}
