package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The home activity as the program starts it: L1 start, L2 load and bind, L3 drawer and launch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherTest {
    private Application app;
    private ActivityController<Launcher> controller;

    @After
    public void tearDown() {
        TestApps.stopLoader();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestApps.registerAll(app);
    }

    private Launcher startLoaded() {
        TestApps.markFirstLaunchDone(app);
        controller = Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = controller.get();
        AppsCustomizePagedView drawer = launcher.findViewById(R.id.apps_customize_pane_content);
        assertTrue(TestApps.idleUntil(() -> launcher.isLoadingDone() && !drawer.getApps().isEmpty()
                && findByText(launcher.getWorkspace(), "Social") != null, 20_000));
        return launcher;
    }

    static View findByText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void startShowsWorkspaceHotseatAndPageIndicator() {
        Launcher launcher = startLoaded();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.workspace).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.hotseat).getVisibility());
        ViewGroup indicator = launcher.findViewById(R.id.page_indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(launcher.getWorkspace().getPageCount(), indicator.getChildCount());
        assertNotNull(findByText(launcher.getHotseat(), app.getString(R.string.all_apps_button_label)));
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void firstLaunchOpensOnboarding() {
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
        assertEquals("[Calculator, Calendar, Clock]", contents.toString());
        boolean clock = false;
        for (int i = 0; i < firstPage.getChildCount(); i++) clock |= firstPage.getChildAt(i) instanceof ClockWidget;
        assertTrue(clock);
        for (String title : new String[]{"Phone", "Messages", "Browser", "Camera"}) {
            assertNotNull(title, findByText(launcher.getHotseat(), title));
        }
        // first-run smart folder from new_apps.zip, on the next page
        FolderInfo social = (FolderInfo) findByText(launcher.getWorkspace().getPageAt(2), "Social").getTag();
        assertEquals(2, social.contents.size());
        AppsCustomizePagedView drawer = launcher.findViewById(R.id.apps_customize_pane_content);
        assertEquals(TestApps.APPS.length, drawer.getApps().size());
        assertEquals("Browser", drawer.getApps().get(0).title.toString());
    }

    @Test
    public void resumeRebindsThePage() {
        Launcher launcher = startLoaded();
        launcher.getWorkspace().removeAllViews();
        controller.pause().resume();
        assertTrue(TestApps.idleUntil(() -> findByText(launcher.getWorkspace(), "Settings") != null
                && findByText(launcher.getWorkspace(), "Social") != null, 10_000));
        assertEquals(3, launcher.getWorkspace().getPageCount());
    }

    @Test
    public void drawerLaunchesAppAndCountsIt() {
        Launcher launcher = startLoaded();
        findByText(launcher.getHotseat(), app.getString(R.string.all_apps_button_label)).performClick();
        assertTrue(launcher.isAppDrawerShown());
        View drawer = launcher.findViewById(R.id.apps_customize_pane_content);
        View calculator = findByText(drawer, "Calculator");
        assertTrue(calculator instanceof PagedViewIcon);
        calculator.performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.calculator2", "com.android.calculator2.Calculator"),
                started.getComponent());
        assertEquals(1, launcher.getStats().launchCount(started));
        assertNotNull(findByText(launcher.findViewById(R.id.apps_customize_recent), "Calculator"));
    }
}
