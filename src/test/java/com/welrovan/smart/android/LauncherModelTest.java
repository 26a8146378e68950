/*
 * Exercises the launcher provider and model against the Favorites content provider. It covers the
 * default workspace written into an empty database and the items the model binds again after a
 * forced reload. Tests count rows with count, find folders by title, and wait on the workspace's
 * views until the expected folders show. startLoaded must run before reload, which waits for the
 * "Social" and "Tools" folders to be bound.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;

import com.welrovan.smart.android.models.LauncherAppsLoader;

import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The provider's default workspace and the model's rules on reload. */
public class LauncherModelTest extends LauncherTestBase {

    /**
     * Counts the Favorites rows matching selection, with args bound to its ? marks; a null
     * selection counts every row. try-with-resources closes the cursor.
     */
    private int count(String selection, String... args) {
        try (Cursor c = app.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null,
                selection, args, null)) {
            return c.getCount();
        }
    }

    private Launcher startLoaded() {
        TestApps.markFirstLaunchDone(app);
        // Waits up to 20 seconds for loading to finish and for the "Social" folder view, the sign
        // that the default items are bound.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertTrue(TestApps.idleUntil(() -> launcher.isLoadingDone()
                && TestApps.findByText(launcher.getWorkspace(), "Social") != null, 20_000));
        return launcher;
    }

    /** Reloads everything from the database, as after a locale change, and waits for the rebind. */
    private void reload(Launcher launcher) {
        // Clearing the views first makes sure the wait below sees the views of the new bind, not
        // those left from the first one.
        launcher.getWorkspace().removeAllViews();
        launcher.getModel().forceReload();
        assertTrue(TestApps.idleUntil(() -> TestApps.findByText(launcher.getWorkspace(), "Social") != null
                && TestApps.findByText(launcher.getWorkspace(), "Tools") != null, 20_000));
    }

    @Test
    public void defaultWorkspaceFillsANewDatabaseOnce() {
        LauncherProvider provider = LauncherAppState.getLauncherProvider();
        // The first call on an empty database writes the default layout.
        provider.loadDefaultFavoritesIfNecessary(0, 5, 4);
        // Four items sit in the hotseat.
        assertEquals(4, count("container=?", String.valueOf(LauncherSettings.Favorites.CONTAINER_HOTSEAT)));
        long folderId;
        // Finds the row of item type 2 titled "Tools"; its _id is the container value of its
        // children.
        try (Cursor c = app.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, new String[]{"_id"},
                "itemType=? and title=?", new String[]{"2", "Tools"}, null)) {
            assertTrue(c.moveToFirst());
            folderId = c.getLong(0);
        }
        // Three items sit inside Tools, with eleven rows in all, on one workspace screen.
        assertEquals(3, count("container=?", String.valueOf(folderId)));
        assertEquals(11, count(null));
        assertEquals(1, ModelUtils.loadWorkspaceScreensDb(app).size());

        // The second call finds the database already filled and adds nothing, so the total stays
        // 11.
        provider.loadDefaultFavoritesIfNecessary(0, 5, 4);
        assertEquals(11, count(null));
    }

    @Test
    public void smartFolderKeepsItsAppsAfterReload() {
        Launcher launcher = startLoaded();
        long socialId;
        try (Cursor c = app.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, new String[]{"_id"},
                "itemType=? and title=?", new String[]{"2", "Social"}, null)) {
            assertTrue(c.moveToFirst());
            socialId = c.getLong(0);
        }
        // Social holds two apps in the database before the reload.
        assertEquals(2, count("container=?", String.valueOf(socialId)));

        reload(launcher);
        FolderInfo social = (FolderInfo) TestApps.findByText(launcher.getWorkspace(), "Social").getTag();
        HashSet<String> titles = new HashSet<>();
        for (ShortcutInfo s : social.contents) titles.add(s.title.toString());
        // The titles are compared as sets, so the order of the folder's contents does not matter.
        assertEquals(new HashSet<>(java.util.Arrays.asList("WhatsApp", "Instagram")), titles);
    }

    @Test
    public void allAppsButtonAndBoosterCarryNoAppIntentAfterReload() {
        Launcher launcher = startLoaded();
        reload(launcher);
        int buttons = 0;
        // Iterates over a copy, so loader threads changing the shared list cannot disturb the
        // loop.
        for (ItemInfo item : new ArrayList<>(LauncherAppsLoader.sBgWorkspaceItems)) {
            // Items of type 5 or 7 must carry no intent, and exactly two such items must exist.
            if (item.itemType == 5 || item.itemType == 7) {
                assertNull(item.toString(), ((ShortcutInfo) item).intent);
                buttons++;
            }
        }
        assertEquals(2, buttons);
        // Every item found for the messaging component must be an application item, not one of
        // those buttons.
        for (ItemInfo item : launcher.getModel().getItemInfoForComponentName(
                new ComponentName("com.android.messaging", "com.android.messaging.ui.conversationlist.ConversationListActivity"))) {
            assertEquals(LauncherSettings.Favorites.ITEM_TYPE_APPLICATION, item.itemType);
        }
    }

    @Test
    public void installedAppJoinsTheDrawer() {
        Launcher launcher = startLoaded();
        // Adds a new app to the package manager, then announces it the way the system would.
        TestApps.register(app, "org.example.notes", "org.example.notes.Main", "Notes", Color.YELLOW);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.notes")));
        AppsCustomizePagedView drawer = launcher.findViewById(R.id.apps_customize_pane_content);
        // The drawer must grow by exactly one over the registered test apps, within 10 seconds.
        assertTrue(TestApps.idleUntil(() -> drawer.getApps().size() == TestApps.APPS.length + 1, 10_000));
        assertNotNull(launcher.getModel().mBgAllAppsList.findApplicationInfoLocked(
                new ComponentName("org.example.notes", "org.example.notes.Main")));
    }
}
