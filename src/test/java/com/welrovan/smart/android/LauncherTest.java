/*
 * Drives the launcher activity through Robolectric and checks what the loaded model binds. Most
 * tests call startLoaded, which clears the first-launch flag and then blocks in loaded until
 * loading is done, the drawer holds apps and the Social folder is on the workspace. Views are
 * inspected only after that. The controller field keeps the activity controller, so a test can
 * pause, resume or restart it and then read the current activity. The registered apps, the loader
 * shutdown and the screen configuration come from LauncherTestBase.
 */
package com.welrovan.smart.android;

import static com.welrovan.smart.android.TestApps.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.ui.SettingsActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The home activity as the program starts it: start, load and bind, drawer and launch. */
public class LauncherTest extends LauncherTestBase {
    private ActivityController<Launcher> controller;

    /**
     * Marks the first launch as done before setup. Without it the launcher starts onboarding
     * instead of home, as firstLaunchOpensOnboarding shows.
     */
    private Launcher startLoaded() {
        TestApps.markFirstLaunchDone(app);
        controller = Robolectric.buildActivity(Launcher.class).setup();
        return loaded();
    }

    /** The launcher of the controller (a new one after a restart), once the model has bound. */
    private Launcher loaded() {
        // Reads the controller on each call, so after restart().resume() recreates the activity,
        // the new instance is polled rather than the destroyed one.
        Launcher launcher = controller.get();
        AppsCustomizePagedView drawer = launcher.findViewById(R.id.apps_customize_pane_content);
        // Waits on the Social folder as well as isLoadingDone, because that smart folder sits on
        // the last page; its presence shows every page has been bound before a test looks.
        assertTrue(TestApps.idleUntil(() -> launcher.isLoadingDone() && !drawer.getApps().isEmpty()
                && findByText(launcher.getWorkspace(), "Social") != null, 20_000));
        return launcher;
    }

    @Test
    public void startShowsWorkspaceHotseatAndPageIndicator() {
        Launcher launcher = startLoaded();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.workspace).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.hotseat).getVisibility());
        ViewGroup indicator = launcher.findViewById(R.id.page_indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // There is one indicator child per workspace page, so with the three pages bound here
        // there are three children.
        assertEquals(launcher.getWorkspace().getPageCount(), indicator.getChildCount());
        assertNotNull(findByText(launcher.getHotseat(), app.getString(R.string.all_apps_button_label)));
        // No activity was started, which proves the first-launch flag kept onboarding from
        // opening.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void firstLaunchOpensOnboarding() {
        // Without markFirstLaunchDone, the launcher's first setup hands off to onboarding.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Launcher.ONBOARDING_ACTIVITY, next.getComponent().getClassName());
    }

    @Test
    public void bindsProviderItemsAndPackageManagerApps() {
        Launcher launcher = startLoaded();
        ViewGroup firstPage = (ViewGroup) launcher.getWorkspace().getPageAt(1); // after the left page
        for (String title : new String[]{"Settings", "Gallery", "Contacts", "Boost"}) {
            assertNotNull(title, findByText(firstPage, title));
        }
        FolderInfo tools = (FolderInfo) findByText(firstPage, "Tools").getTag();
        ArrayList<String> contents = new ArrayList<>();
        for (ShortcutInfo s : tools.contents) contents.add(s.title.toString());
        // Comparing the list's toString pins both the folder's members and their order.
        assertEquals("[Calculator, Calendar, Clock]", contents.toString());
        boolean clock = false;
        for (int i = 0; i < firstPage.getChildCount(); i++) clock |= firstPage.getChildAt(i) instanceof ClockWidget;
        assertTrue(clock);
        for (String title : new String[]{"Phone", "Messages", "Browser", "Camera"}) {
            assertNotNull(title, findByText(launcher.getHotseat(), title));
        }
        // first-run smart folder from new_apps.zip, on the next page
        FolderInfo social = (FolderInfo) findByText(launcher.getWorkspace().getPageAt(2), "Social").getTag();
        // The smart folder holds exactly two apps.
        assertEquals(2, social.contents.size());
        AppsCustomizePagedView drawer = launcher.findViewById(R.id.apps_customize_pane_content);
        assertEquals(TestApps.APPS.length, drawer.getApps().size());
        // Pins the drawer's order: Browser must be its first entry.
        assertEquals("Browser", drawer.getApps().get(0).title.toString());
    }

    @Test
    public void resumeRebindsThePage() {
        Launcher launcher = startLoaded();
        // Clearing the views leaves the model untouched, so anything back on screen after resume
        // must come from a rebind.
        launcher.getWorkspace().removeAllViews();
        controller.pause().resume();
        assertTrue(TestApps.idleUntil(() -> findByText(launcher.getWorkspace(), "Settings") != null
                && findByText(launcher.getWorkspace(), "Social") != null, 10_000));
        // Three pages again: the left page, the first page and the Social page, the same indices 0
        // to 2 that the bind test reads.
        assertEquals(3, launcher.getWorkspace().getPageCount());
    }

    /** A size picked on the icon-size screen shows on the home screen and in the drawer after the restart, and is previewed when the screen opens again. */
    @Test
    public void iconSizeFromSettingsReachesHomeAndDrawer() {
        Launcher launcher = startLoaded();
        // Runs two passes. The second starts from the 80 % saved by the first, so its preview
        // check proves the saved size is shown when the screen reopens.
        for (int percent : new int[]{80, 120}) {
            launcher.startLauncherSettings();
            // Stops the launcher the way leaving home would, so the later restart follows the path
            // of a return from settings.
            controller.pause().stop();
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                    shadowOf(launcher).getNextStartedActivity()).setup();
            settings.get().findViewById(R.id.lin_iconsize).performClick();
            // Runs the fragment transaction that the click queued; until it runs,
            // findFragmentByTag finds nothing.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = settings.get().getSupportFragmentManager().findFragmentByTag("tag_iconsize").requireView();
            TextView preview = screen.findViewById(R.id.icon_preview);
            // The preview must draw at the size home currently uses: the default on the first
            // pass, 80 % on the second.
            assertEquals(((TextView) findByText(launcher.getWorkspace(), "Settings")).getCompoundDrawables()[1].getBounds().width(),
                    preview.getCompoundDrawables()[1].getBounds().width());
            SeekBar seek = screen.findViewById(R.id.seek_iconsize);
            // Progress 30 gives 80 %, and progress 70 gives 120 %.
            seek.setProgress(percent - 50); // the bar starts at 50%
            // setProgress alone does not end a touch, so the listener's onStopTrackingTouch is
            // called by hand, and the size is saved from there.
            shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
            // Waits for the saved modifier: 0.8 on the first pass, then 1.2.
            assertTrue(TestApps.idleUntil(() -> AppSettings.get().getIconSizeModifier() == percent / 100f, 10_000));
            settings.pause().stop().destroy();
            controller.restart().resume();
            shadowOf(Looper.getMainLooper()).idle(); // runs the posted restart (recreate)
            // Picks up the recreated launcher and waits for its model to bind again.
            launcher = loaded();
            launcher.showAppDrawer();
            // 96 × 80 / 100 = 76.8, which rounds to 77; 96 × 120 / 100 = 115.2, which rounds to
            // 115.
            int size = Math.round(96 * percent / 100f); // 48dp at xhdpi
            // Takes one icon from each of the three places icons are shown: workspace, hotseat and
            // drawer.
            for (View icon : new View[]{findByText(launcher.getWorkspace(), "Settings"), findByText(launcher.getHotseat(), "Phone"),
                    findByText(launcher.findViewById(R.id.apps_customize_pane_content), "Calculator")}) {
                Drawable drawn = ((TextView) icon).getCompoundDrawables()[1];
                assertEquals(size, drawn.getBounds().width());
                // Checking the bitmap width as well shows the icon was redrawn at the new size,
                // not only stretched through its bounds.
                assertEquals(size, ((BitmapDrawable) drawn).getBitmap().getWidth());
                // The label scales by the same factor: 24 px becomes 19.2 px and then 28.8 px.
                assertEquals(24 * percent / 100f, ((TextView) icon).getTextSize(), 0.01f);
            }
        }
    }

    @Test
    public void drawerLaunchesAppAndCountsIt() {
        Launcher launcher = startLoaded();
        // The hotseat's all-apps button opens the drawer.
        findByText(launcher.getHotseat(), app.getString(R.string.all_apps_button_label)).performClick();
        assertTrue(launcher.isAppDrawerShown());
        View drawer = launcher.findViewById(R.id.apps_customize_pane_content);
        View calculator = findByText(drawer, "Calculator");
        assertTrue(calculator instanceof PagedViewIcon);
        calculator.performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.calculator2", "com.android.calculator2.Calculator"),
                started.getComponent());
        // The launch stats count the started intent once per click.
        assertEquals(1, launcher.getStats().launchCount(started));
        // The drawer's recent row picks up the app that was just launched.
        assertNotNull(findByText(launcher.findViewById(R.id.apps_customize_recent), "Calculator"));
    }
}
