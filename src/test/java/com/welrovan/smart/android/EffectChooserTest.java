/*
 * Opens the page-effect chooser through the launcher menu and picks an effect by clicking its row.
 * It then checks the effect on the pager, the saved preference, and how back closes the chooser.
 * startLoaded waits for the model and openChooser for the chooser's four rows. advance moves the
 * main looper's clock, so timed previews and animations can be checked at known moments. The
 * drawer and the workspace each have their own chooser view and their own setting.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.welrovan.smart.android.settings.AppSettings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The page-effect chooser of the drawer and of the workspace, from the launcher menu. */
public class EffectChooserTest extends LauncherTestBase {

    @Before
    public void setUp() {
        TestApps.markFirstLaunchDone(app);
    }

    /**
     * Ready means loading is done, the drawer holds apps and the workspace has exactly three
     * pages, so every test starts from the same layout.
     */
    private Launcher startLoaded() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        AppsCustomizePagedView drawer = launcher.findViewById(R.id.apps_customize_pane_content);
        assertTrue(TestApps.idleUntil(() -> launcher.isLoadingDone() && !drawer.getApps().isEmpty()
                && launcher.getWorkspace().getPageCount() == 3, 20_000)); // the left page and two screens
        return launcher;
    }

    /** Opens the launcher menu and picks its first row (the transition effect). */
    private static EffectLayoutContainer openChooser(Launcher launcher, int containerId) {
        // Which chooser appears, the drawer's or the workspace's, depends on what is on screen, so
        // callers pass the id of the one they expect.
        launcher.showMenu();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks position 0 with no row view, which is enough to run the list's item click
        // listener.
        menu.getListView().performItemClick(null, 0, 0);
        EffectLayoutContainer chooser = launcher.findViewById(containerId);
        LinearLayout items = chooser.findViewById(R.id.lin_effect);
        // The four effect rows are added asynchronously. In the tests below, index 1 is "fade" and
        // index 2 is "zoom".
        assertTrue(TestApps.idleUntil(() -> items.getChildCount() == 4, 10_000));
        return chooser;
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void drawerEffectIsChosenSavedAndApplied() {
        Launcher launcher = startLoaded();
        launcher.showAppDrawer();
        EffectLayoutContainer chooser = openChooser(launcher, R.id.apps_customize_page_effect);
        assertEquals(View.VISIBLE, chooser.getVisibility());

        LinearLayout items = chooser.findViewById(R.id.lin_effect);
        items.getChildAt(2).performClick();
        AppsCustomizePagedView pager = launcher.findViewById(R.id.apps_customize_pane_content);
        // The pager takes the new effect at once; only the saved preference lags behind.
        assertEquals("zoom", pager.getEffectName());
        // the preference store writes off the main thread
        assertTrue(TestApps.idleUntil(() -> "zoom".equals(AppSettings.get(app).getPagerScreenTransition()), 5_000));
        // Selection moves to the clicked row and leaves the first row.
        assertTrue(items.getChildAt(2).isSelected());
        assertTrue(!items.getChildAt(0).isSelected());

        // Back closes only the chooser; the drawer stays open.
        launcher.onBackPressed();
        advance(400);
        assertEquals(View.GONE, chooser.getVisibility());
        assertTrue(launcher.isAppDrawerShown());
    }

    @Test
    public void workspacePreviewScrollsOnePageAndBackThenStops() {
        Launcher launcher = startLoaded();
        Workspace workspace = launcher.getWorkspace();
        EffectLayoutContainer chooser = openChooser(launcher, R.id.workspace_page_effect);
        // After 350 ms the workspace has shrunk to 80 % for the preview.
        advance(350);
        assertEquals(0.8f, workspace.getScaleX(), 0.01f);

        chooser.<LinearLayout>findViewById(R.id.lin_effect).getChildAt(1).performClick();
        assertEquals("fade", workspace.getEffectName());
        // the preview runs from the click (300 ms), one page and back 1050 ms later, then stops
        advance(1100);
        // Starting from page 1, the preview's forward step lands on page 2 within the first 1100
        // ms.
        assertEquals(2, workspace.getCurrentPage());
        advance(1100);
        // The second 1100 ms covers the step back to page 1.
        assertEquals(1, workspace.getCurrentPage());
        advance(3000);
        // Three more seconds bring no further step, so the preview ran only once.
        assertEquals(1, workspace.getCurrentPage());

        launcher.onBackPressed();
        advance(400);
        assertEquals(View.GONE, chooser.getVisibility());
        // Closing the chooser restores the full workspace scale.
        assertEquals(1f, workspace.getScaleX(), 0.01f);
        assertTrue(TestApps.idleUntil(() -> "fade".equals(AppSettings.get(app).getDesktopEffect()), 5_000));
        // Only the desktop effect was saved; the drawer's transition keeps its default "none".
        assertEquals("none", AppSettings.get(app).getPagerScreenTransition());
    }
}
