/*
 * Robolectric tests of LockAccessibilityService. The lock-screen and recents broadcasts must
 * become global actions, in order. A screen-off broadcast attaches the lock overlay only when the
 * lock is enabled. Phone-state broadcasts hide the overlay while ringing and restore it when idle,
 * and forget mode hands over to the device lock. Music-only mode must reduce the lock's
 * notification list to the media player. setUp rebuilds the LockSetting singleton and connects the
 * service before any broadcast is sent, and the waits poll through LockTestSupport.await.
 */
package com.welrovan.smart.android.applock;

import static com.welrovan.smart.android.screenlock.LockTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.welrovan.smart.android.screenlock.LockTestSupport;
import com.welrovan.smart.android.screenlock.NLService;
import com.welrovan.smart.android.screenlock.ui.NotificationControllerCompat;
import com.welrovan.smart.android.screenlock.ui.ScreenLockImplAccess;
import com.welrovan.smart.android.screenlock.ui.adapter.LockNotificationListItem;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Lock and Recents on the launcher's broadcasts; the lock as an accessibility overlay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockAccessibilityServiceTest {
    private Application app;
    private LockSetting setting;
    private LockAccessibilityService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The value is replaced below by LockSetting.get().
        setting = LockTestSupport.freshSettings(app);
        // Clearing the static "_instance" field makes the next LockSetting.get() build a new
        // instance instead of returning one from an earlier test.
        ReflectionHelpers.setStaticField(LockSetting.class, "_instance", null);
        service = Robolectric.setupService(LockAccessibilityService.class);
        // Drives the service into its connected state before any broadcast; every test below
        // expects the service to react to them already.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        // Re-read after the service started, so tests change the same instance the service reads.
        setting = LockSetting.get();
    }

    @Test
    public void lockAndRecentBroadcastsPerformGlobalActions() {
        // setPackage limits delivery to this app's receivers; lock is sent before recents, the
        // order the asserts expect.
        app.sendBroadcast(new Intent("com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN").setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent("com.welrovan.smart.android.lock.ACTION_RECENT").setPackage(app.getPackageName()));
        // Idling the main looper delivers both broadcasts before the recorded actions are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> actions = shadowOf(service).getGlobalActionsPerformed();
        assertEquals(2, actions.size());
        assertEquals(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN, (int) actions.get(0));
        assertEquals(AccessibilityService.GLOBAL_ACTION_RECENTS, (int) actions.get(1));
    }

    private void enableLock() {
        // Overlay permission, the service listed as enabled in secure settings, and the lock
        // setting together make up the enabled state; the wait holds until the preference reads
        // true.
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.welrovan.smart.android.applock.LockAccessibilityService");
        setting.setLockScreenEnable(true);
        await(setting::isLockScreenEnablePref);
    }

    private void phone(String state) {
        // An implicit broadcast carrying the phone state in EXTRA_STATE, as the telephony
        // framework sends it.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void screenOffShowsTheOverlay_ringingHidesIt_forgotGoesToTheDeviceLock() {
        enableLock();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ScreenLockImplAccess lock = service.getLock();
        await(lock::isAdded);
        // Ringing must detach the overlay and a return to idle must attach it again; the second
        // wait asks the service for its lock afresh instead of reusing the earlier reference.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        await(() -> !lock.isAdded());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        await(() -> service.getLock().isAdded());
        // Forget mode removes the overlay at once, without a wait, and the first global action
        // recorded is the lock-screen action.
        service.onForgetMode(true);
        assertFalse(lock.isAdded());
        assertEquals(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN, (int) shadowOf(service).getGlobalActionsPerformed().get(0));
    }

    @Test
    public void screenOffWithTheLockOffShowsNothing() {
        // The lock was never enabled here, so the same screen-off broadcast must leave the overlay
        // detached.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.getLock().isAdded());
    }

    @Test
    public void musicOnlyModeListsOnlyThePlayer() {
        // Music-only mode is switched on and confirmed before the lock is enabled and the screen
        // turns off.
        setting.setNotificationMusicOnlyEnabled(true);
        await(setting::isNotificationMusicOnlyEnabled);
        enableLock();
        // The listener service is created and connected by hand, so posted notifications reach the
        // lock's controller.
        NLService listener = Robolectric.setupService(NLService.class);
        listener.onListenerConnected();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(service.getLock()::isAdded);
        NotificationControllerCompat<?> controller = (NotificationControllerCompat<?>) service.getController();
        // The session token in MediaStyle marks the first notification as a player; the chat
        // notification carries none.
        MediaSession session = new MediaSession(app, "player");
        Notification music = new Notification.Builder(app, "c").setContentTitle("Song").setContentText("Artist")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())).build();
        Notification chat = new Notification.Builder(app, "c").setContentTitle("Hi").setContentText("there")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build();
        // Two posts from different packages with ids 1 and 2; only the player may survive the
        // filter.
        listener.onNotificationPosted(new StatusBarNotification("com.spotify.music", "com.spotify.music", 1, null,
                Process.myUid(), 0, music, Process.myUserHandle(), null, 1));
        listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 2, null,
                Process.myUid(), 0, chat, Process.myUserHandle(), null, 2));
        // Exactly one item must come out: a MusicPlayer whose overlay title is the posted "Song".
        List<LockNotificationListItem> items = controller.buildItems();
        assertEquals(1, items.size());
        assertTrue(items.get(0) instanceof LockNotificationListItem.MusicPlayer);
        assertEquals("Song", ((LockNotificationListItem.MusicPlayer) items.get(0)).getMusicOverlay().getTitle());
    }
}
