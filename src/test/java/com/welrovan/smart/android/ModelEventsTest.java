/*
 * Sends the broadcasts and calls that change the launcher model while it runs, and checks that the
 * drawer, workspace, favorites table and settings follow. Each test first calls start to get a
 * fully loaded launcher, then triggers an event. Where a change is expected, it polls with
 * TestApps.idleUntil; where the point is that nothing changes, it calls drain so all queued work
 * has run before asserting. drawerApp reads the drawer's live list on every call, so entries the
 * model replaces are found afresh. Native graphics mode lets hasColor read real pixels from icon
 * bitmaps.
 */
package com.welrovan.smart.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.welrovan.smart.android.config.SearchAppFilter;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.SearchSettings;
import com.welrovan.smart.android.utils.NotificationData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Model events from the running program: packages, locale, badges, calendar, settings badge, shortcuts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelEventsTest {
    /**
     * Component of a registered app that sits in the Social folder; the uninstall and badge tests
     * use it.
     */
    private static final ComponentName WHATSAPP = new ComponentName("com.whatsapp", "com.whatsapp.Main");
    private Application app;
    private ActivityController<Launcher> controller;
    private Launcher launcher;
    private AppsCustomizePagedView drawer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestApps.registerAll(app);
    }

    /** Stops a load still running (after a reload), so none spills into the next test. */
    @After
    public void settle() {
        TestApps.stopLoader();
    }

    private void start() {
        // With the flag cleared, the launcher shows home rather than onboarding.
        TestApps.markFirstLaunchDone(app);
        controller = Robolectric.buildActivity(Launcher.class).setup();
        launcher = controller.get();
        drawer = launcher.findViewById(R.id.apps_customize_pane_content);
        // Same readiness check as in LauncherTest: the Social folder is on the last page to be
        // bound.
        assertTrue(TestApps.idleUntil(() -> launcher.isLoadingDone() && !drawer.getApps().isEmpty()
                && TestApps.findByText(launcher.getWorkspace(), "Social") != null, 20_000));
    }

    /** Delivers the broadcasts sent, then waits until the worker has run what they queued and its binds are done. */
    private void drain() {
        // sendBroadcast only queues delivery on the main looper; this idle runs the receivers.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AtomicBoolean done = new AtomicBoolean();
        // The marker is queued on the worker after whatever the receivers queued, so its flag
        // turning true means those tasks have had their turn.
        LauncherModelNew.runOnWorkerThread(() -> done.set(true));
        assertTrue(TestApps.idleUntil(done::get, 10_000));
        // Runs the binds that the worker posted back to the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private AppInfo drawerApp(ComponentName cn) {
        // Linear scan of the drawer's current list; null means the app is absent, which several
        // tests assert.
        for (AppInfo info : drawer.getApps()) {
            if (info.componentName.equals(cn)) return info;
        }
        return null;
    }

    private AppInfo drawerApp(String title) {
        for (AppInfo info : drawer.getApps()) {
            // Uses contentEquals because title is a CharSequence that need not be a String.
            if (title.contentEquals(info.title)) return info;
        }
        return null;
    }

    private int rowsOf(String pkg) {
        // Intents are stored as URIs that hold the component as package/class. The trailing slash
        // in the LIKE pattern therefore matches only that exact package, not one whose name merely
        // starts with it.
        try (Cursor c = app.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null,
                "intent like ?", new String[]{"%" + pkg + "/%"}, null)) {
            // Counts every matching favorites row, folder items and hotseat entries alike.
            return c.getCount();
        }
    }

    private static boolean hasColor(Bitmap b, int color) {
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // Returns true on the first pixel with an exact ARGB match; an icon with no such
                // pixel, or with no pixels at all, gives false.
                if (b.getPixel(x, y) == color) return true;
            }
        }
        return false;
    }

    // ---- packages ----

    @Test
    public void uninstallEmptiesDrawerWorkspaceInstallQueueAndSearchFilter() {
        start();
        AtomicBoolean excluded = new AtomicBoolean();
        // Adds the app to the search exclusions first; the callback sets the flag once that write
        // has finished.
        SearchAppFilter.addToExcluded(app, WHATSAPP, () -> excluded.set(true));
        assertTrue(TestApps.idleUntil(excluded::get, 5_000));
        // Uses commit rather than apply, so the install-queue entry is stored before the removal
        // is handled.
        app.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE).edit()
                .putStringSet("apps_to_install", new HashSet<>(Collections.singletonList(
                        new Intent().setComponent(WHATSAPP).toUri(0)))).commit();
        // The one row is the app's place in the Social folder.
        assertEquals(1, rowsOf("com.whatsapp"));

        // Removing the package from the package manager first means no later query by the model
        // finds it.
        shadowOf(app.getPackageManager()).removePackage("com.whatsapp");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.whatsapp")));

        // Taken right after the broadcast. The same FolderInfo is then seen losing the item, which
        // shows the folder is updated in place.
        FolderInfo social = (FolderInfo) TestApps.findByText(launcher.getWorkspace(), "Social").getTag();
        // The uninstall must reach the folder, the favorites table and the search exclusion list.
        assertTrue(TestApps.idleUntil(() -> social.contents.size() == 1 && rowsOf("com.whatsapp") == 0
                && SearchSettings.get(app).excludeAppInSearch().isEmpty(), 10_000));
        assertEquals("Instagram", social.contents.get(0).title.toString());
        assertTrue(app.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE)
                .getStringSet("apps_to_install", null).isEmpty());
        // The model's own app list drops the app too, not only the drawer view.
        assertNull(launcher.getModel().mBgAllAppsList.findApplicationInfoLocked(WHATSAPP));
    }

    @Test
    public void removeDuringReplaceKeepsTheApp() {
        start();
        Intent remove = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.spotify.music"));
        // EXTRA_REPLACING marks the removal as half of an update, which must leave the app in
        // place.
        remove.putExtra(Intent.EXTRA_REPLACING, true);
        app.sendBroadcast(remove);
        // Nothing is expected to change, so there is no condition to poll; drain waits until the
        // event is fully handled before the check.
        drain();
        assertNotNull(drawerApp("Spotify"));
    }

    @Test
    public void changedPackageShowsItsNewLabel() {
        start();
        // Re-registers the same component under a new label and colour.
        TestApps.register(app, "com.spotify.music", "com.spotify.music.MainActivity", "Spotify Premium", Color.GREEN);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.spotify.music")));
        assertTrue(TestApps.idleUntil(() -> drawerApp("Spotify Premium") != null, 10_000));
        // The old entry is replaced, not kept alongside the new one.
        assertNull(drawerApp("Spotify"));
    }

    @Test
    public void unmountedAppsLeaveTheDrawer() {
        start();
        Intent unmounted = new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        // Only the broadcast says the two packages are gone; they stay in the package manager.
        unmounted.putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, new String[]{"com.spotify.music", "com.google.android.youtube"});
        app.sendBroadcast(unmounted);
        assertTrue(TestApps.idleUntil(() -> drawerApp("Spotify") == null && drawerApp("YouTube") == null, 10_000));
        // Exactly two fewer apps, so no other entry is touched.
        assertEquals(TestApps.APPS.length - 2, drawer.getApps().size());
    }

    @Test
    public void removedIconPackFallsBackToTheBuiltInTheme() {
        // Registered before start, so the first load already uses it as the icon pack.
        TestApps.register(app, "org.example.icons", "org.example.icons.Main", "Icons", Color.CYAN);
        AppSettings.get(app).setIconPack("org.example.icons");
        start();
        shadowOf(app.getPackageManager()).removePackage("org.example.icons");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.icons")));
        // The setting falls back to the launcher's own package name.
        assertTrue(TestApps.idleUntil(() -> app.getPackageName().equals(AppSettings.get(app).getIconPack()), 10_000));
        // The pack was also an app, and it leaves the drawer like any removed one.
        assertNull(drawerApp("Icons"));
    }

    // ---- locale ----

    @Test
    public void localeChangeReloadsLabels() {
        start();
        // The dialer component gets a new label, as a package manager in another language would
        // report.
        TestApps.register(app, "com.android.dialer", "com.android.dialer.DialtactsActivity", "Téléphone", Color.GREEN);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // A locale change reloads the whole model, hence the longer limit. The hotseat check shows
        // workspace items are relabelled too.
        assertTrue(TestApps.idleUntil(() -> drawerApp("Téléphone") != null
                && TestApps.findByText(launcher.getHotseat(), "Téléphone") != null, 20_000));
    }

    @Test
    public void configurationChangeWithSameCountryCodeDoesNotReload() {
        start();
        TestApps.register(app, "com.android.dialer", "com.android.dialer.DialtactsActivity", "Téléphone", Color.GREEN);
        // Flushing the icon cache means any reload would read the new label, so the old label
        // remaining proves no reload ran.
        launcher.getModel().getIconCache().flush();
        // The configuration broadcast comes without any locale change, so the country code stays
        // the same.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        drain();
        assertNotNull(drawerApp("Phone"));
    }

    // ---- notification badges ----

    private void post(String pkg, String key) {
        // setPackage keeps the broadcast inside the launcher's own package.
        app.sendBroadcast(new Intent(NotificationBadgeReceiver.ACTION_NOTIFICATION_POSTED).setPackage(app.getPackageName())
                .putExtra(NotificationBadgeReceiver.EXTRA_NOTIFICATION_DATA, new NotificationData(pkg, key)));
    }

    @Test
    public void postedNotificationShowsItsCountOnTheIcon() {
        start();
        // Kept to show that the colour checked below comes from the badge and was not already in
        // the icon.
        Bitmap plain = drawerApp(WHATSAPP).iconBitmap;
        // the notification listener sees a new notification of the app and broadcasts it
        NLService listener = Robolectric.setupService(NLService.class);
        Notification notification = new Notification.Builder(app, "chat").setContentTitle("Ann").build();
        // Goes through the listener service's callback rather than post(), so the listener's own
        // broadcast is exercised as well.
        listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 10123, 0,
                notification, android.os.Process.myUserHandle(), null, System.currentTimeMillis()));
        // the count is set on the worker before the badged icon is drawn and bound: wait for both
        assertTrue(TestApps.idleUntil(() -> drawerApp(WHATSAPP).unreadNum == 1
                && hasColor(drawerApp(WHATSAPP).iconBitmap, 0xFFE53935), 10_000));
        Bitmap badged = drawerApp(WHATSAPP).iconBitmap;
        assertFalse(hasColor(plain, 0xFFE53935));
        // The badged icon also has white pixels.
        assertTrue(hasColor(badged, Color.WHITE));
    }

    @Test
    public void countsFollowPostedRemovedAndFullRefresh() {
        start();
        // Keys identify notifications: two distinct keys here, and the second is posted twice.
        post("com.whatsapp", "0|com.whatsapp|1");
        post("com.whatsapp", "0|com.whatsapp|2");
        post("com.whatsapp", "0|com.whatsapp|2");
        // A repeated key counts once, so the count is 2, not 3.
        assertTrue(TestApps.idleUntil(() -> drawerApp(WHATSAPP).unreadNum == 2, 10_000));

        app.sendBroadcast(new Intent(NotificationBadgeReceiver.ACTION_NOTIFICATION_REMOVED).setPackage(app.getPackageName())
                .putExtra(NotificationBadgeReceiver.EXTRA_NOTIFICATION_DATA, new NotificationData("com.whatsapp", "0|com.whatsapp|1")));
        // Removing by key drops exactly that notification: 2 becomes 1.
        assertTrue(TestApps.idleUntil(() -> drawerApp(WHATSAPP).unreadNum == 1, 10_000));

        ArrayList<NotificationData> active = new ArrayList<>();
        active.add(new NotificationData("com.spotify.music", "0|com.spotify.music|7"));
        app.sendBroadcast(new Intent(NotificationBadgeReceiver.ACTION_NOTIFICATION_FULL_REFRESH).setPackage(app.getPackageName())
                .putParcelableArrayListExtra(NotificationBadgeReceiver.EXTRA_NOTIFICATIONS_LIST, active));
        // A full refresh replaces every count: a package missing from the list goes to 0, and the
        // listed one goes to 1.
        assertTrue(TestApps.idleUntil(() -> drawerApp(WHATSAPP).unreadNum == 0
                && drawerApp("Spotify").unreadNum == 1, 10_000));
    }

    @Test
    public void resetPostReplacesThePackageKeys() {
        start();
        post("com.whatsapp", "a");
        post("com.whatsapp", "b");
        assertTrue(TestApps.idleUntil(() -> drawerApp(WHATSAPP).unreadNum == 2, 10_000));
        // With EXTRA_RESET, the post clears the package's earlier keys a and b before adding c, so
        // 2 becomes 1.
        app.sendBroadcast(new Intent(NotificationBadgeReceiver.ACTION_NOTIFICATION_POSTED).setPackage(app.getPackageName())
                .putExtra(NotificationBadgeReceiver.EXTRA_NOTIFICATION_DATA, new NotificationData("com.whatsapp", "c"))
                .putExtra(NotificationBadgeReceiver.EXTRA_RESET, true));
        assertTrue(TestApps.idleUntil(() -> drawerApp(WHATSAPP).unreadNum == 1, 10_000));
    }

    @Test
    public void launcherAsksForTheActiveNotificationsWhenLoaded() {
        AtomicBoolean asked = new AtomicBoolean();
        // Registered before start, because the launcher sends its request during the first load.
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked.set(true);
            }
        }, new IntentFilter(NotificationBadgeReceiver.ACTION_REQUEST_FULL_REFRESH), Context.RECEIVER_NOT_EXPORTED);
        start();
        assertTrue(TestApps.idleUntil(asked::get, 5_000));
    }

    // ---- calendar ----

    @Test
    public void dateChangeRedrawsTheCalendarIcon() {
        // The calendar-app category is what marks this activity as the calendar whose icon shows
        // the date.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_APP_CALENDAR);
        ComponentName calendar = new ComponentName("com.android.calendar", "com.android.calendar.AllInOneActivity");
        // Done before start, so the first load already draws the calendar icon.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calendar, filter);
        start();
        Bitmap before = drawerApp(calendar).iconBitmap;
        assertTrue(hasColor(before, Color.WHITE));
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        // Compares references: a new bitmap object means the icon was redrawn.
        assertTrue(TestApps.idleUntil(() -> drawerApp(calendar).iconBitmap != before, 10_000));
        assertTrue(hasColor(drawerApp(calendar).iconBitmap, Color.WHITE));
        // The clock icon has no white, so the date redraw is limited to the calendar icon.
        assertFalse(hasColor(drawerApp("Clock").iconBitmap, Color.WHITE));
    }

    // ---- settings badge ----

    @Test
    public void settingsBadgeMarksTheSettingsIconWhileSetupIsPending() {
        ComponentName settings = new ComponentName(app, "com.welrovan.smart.android.settings.ui.SettingsActivity");
        // Registers the launcher's own settings activity so that it appears in the drawer.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        start();
        launcher.getModel().updateSettingBadge(true);
        // The test expects -2 in unreadNum for this badge, where notification badges hold a count.
        assertTrue(TestApps.idleUntil(() -> drawerApp(settings) != null && drawerApp(settings).unreadNum == -2, 10_000));
        assertTrue(hasColor(drawerApp(settings).iconBitmap, 0xFFE53935));
        // Clearing the flag sets the value back to 0 and removes the badge colour.
        launcher.getModel().updateSettingBadge(false);
        assertTrue(TestApps.idleUntil(() -> drawerApp(settings).unreadNum == 0, 10_000));
        assertFalse(hasColor(drawerApp(settings).iconBitmap, 0xFFE53935));
    }

    // ---- shortcuts ----

    @Test
    public void pinnedShortcutRequestPutsTheShortcutOnTheWorkspace() throws Exception {
        start();
        // The platform's ShortcutInfo, written with its full name because the launcher has its own
        // ShortcutInfo class.
        android.content.pm.ShortcutInfo shortcut = new android.content.pm.ShortcutInfo.Builder(app, "compose")
                .setShortLabel("New message")
                .setActivity(new ComponentName("com.android.messaging", "com.android.messaging.ui.conversationlist.ConversationListActivity"))
                .setIntent(new Intent(Intent.ACTION_SENDTO))
                .setIcon(Icon.createWithBitmap(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)))
                .build();
        AtomicBoolean accepted = new AtomicBoolean();
        // The request's binder interface is hidden, so it is loaded by name and faked with a
        // dynamic proxy.
        Class<?> inner = Class.forName("android.content.pm.IPinItemRequest");
        // The proxy answers isValid and getShortcutInfo, and records in accepted that the pin was
        // confirmed.
        Object request = Proxy.newProxyInstance(inner.getClassLoader(), new Class<?>[]{inner}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "isValid": return true;
                case "accept": accepted.set(true); return true;
                case "getShortcutInfo": return shortcut;
                default: return null;
            }
        });
        // PinItemRequest has no public constructor, so ReflectionHelpers calls the hidden one with
        // the fake and the shortcut request type.
        LauncherApps.PinItemRequest pin = ReflectionHelpers.callConstructor(LauncherApps.PinItemRequest.class,
                ReflectionHelpers.ClassParameter.from(inner, request),
                ReflectionHelpers.ClassParameter.from(int.class, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));
        // newIntent delivers the pin confirmation to the running launcher as onNewIntent.
        controller.newIntent(new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
                .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, pin));
        assertTrue(TestApps.idleUntil(() -> TestApps.findByText(launcher.getWorkspace(), "New message") != null, 10_000));
        assertTrue(accepted.get());
        // Messages is in the hotseat already: the shortcut is a second item, carrying its own id.
        assertEquals(2, rowsOf("com.android.messaging"));
        ShortcutInfo added = (ShortcutInfo) TestApps.findByText(launcher.getWorkspace(), "New message").getTag();
        // The workspace item's intent carries the shortcut id from the request.
        assertEquals("compose", added.intent.getStringExtra(PinRequestHelper.EXTRA_SHORTCUT_ID));
    }

    @Test
    public void ownShortcutIsAddedWithoutConfigActivity() {
        start();
        // A long press on the workspace opens the list of shortcut sources.
        launcher.getWorkspace().performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // the manifest's own shortcuts: the settings and the themes screens
        assertEquals("Launcher settings", list.getAdapter().getItem(0).toString());
        assertEquals("Themes", list.getAdapter().getItem(1).toString());
        // Picks Themes, one of the launcher's own shortcuts, which need no config activity.
        list.performItemClick(null, 1, 1);
        assertTrue(TestApps.idleUntil(() -> TestApps.findByText(launcher.getWorkspace(), "Themes") != null, 10_000));
        // No activity was started for a result, so no config activity ran.
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());
        // Only the new Themes item belongs to the launcher's package.
        assertEquals(1, rowsOf("com.welrovan.smart.android"));
        TestApps.findByText(launcher.getWorkspace(), "Themes").performClick();
        // Tapping the new item opens the themes screen.
        assertEquals(Launcher.THEMES_ACTIVITY, shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherAppsShortcutRunsItsConfigActivity() {
        ComponentName contact = new ComponentName("com.android.contacts", "com.android.contacts.ShortcutPicker");
        // A label plus a CREATE_SHORTCUT filter makes the picker a shortcut source in the dialog.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(contact).nonLocalizedLabel = "Contact";
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(contact, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        start();
        launcher.getWorkspace().performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Another app's shortcut goes through that app's config activity, started for a result.
        Intent started = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(contact, started.getComponent());
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, started.getAction());
    }
}
