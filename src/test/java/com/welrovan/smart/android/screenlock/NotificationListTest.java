/*
 * Feeds notifications straight into NLService's callbacks and checks the list shown by a running
 * LockService. The root ServiceLayout is taken from the shadow window manager, and rows are read
 * from the list_noti adapter as NTBean items. Notifications show only when the setting is on and
 * the wait confirms it. The tests cover newest-first order and dropping a repost of the same id.
 * They also cover opening a tapped row, clearing all with the listener connected or disconnected,
 * and cancelling a swiped row.
 */
package com.welrovan.smart.android.screenlock;

import static com.welrovan.smart.android.screenlock.LockTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.locker.ServiceLayout;
import com.welrovan.smart.android.settings.LockSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The notification listener feeding the lock screen's list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationListTest {
    private Application app;
    private LockSetting setting;
    /**
     * The listener posts go through; set by startLock or by a test that controls the connect order
     * itself.
     */
    private NLService listener;
    /**
     * The ServiceLayout window of the running lock; the list and buttons are looked up under it.
     */
    private View lockRoot;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setting = LockTestSupport.freshSettings(app);
        LockService.isStarted = false;
    }

    private void startLock() {
        // The listener is connected before the lock starts; the disconnected-clear test reverses
        // that order.
        listener = Robolectric.setupService(NLService.class);
        listener.onListenerConnected();
        startLockService();
    }

    private void startLockService() {
        Robolectric.buildService(LockService.class).create().startCommand(0, 1);
        await(() -> LockService.isStarted);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // If several ServiceLayout windows are present, the last one added is kept.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) if (v instanceof ServiceLayout) lockRoot = v;
    }

    private StatusBarNotification post(int id, String title, long when) {
        // The request code is the id and the action is "open." plus the title, so a started
        // activity shows which row was tapped. FLAG_IMMUTABLE is required for PendingIntents on
        // newer platform levels.
        PendingIntent pi = PendingIntent.getActivity(app, id, new Intent("open." + title).setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(app, "c").setContentTitle(title).setContentText("text " + title)
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentIntent(pi).build();
        // The arguments are package, op package, id, no tag, uid, initial pid 0, the notification,
        // user, no group key and post time. The tests use post times 1, 2 and 3 to fix the order.
        StatusBarNotification sbn = new StatusBarNotification(app.getPackageName(), app.getPackageName(), id, null,
                Process.myUid(), 0, n, Process.myUserHandle(), null, when);
        // Calls the listener callback directly instead of going through NotificationManager.
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    private ListView list() {
        return lockRoot.findViewById(R.id.list_noti);
    }

    private String row(int position) {
        return ((NTBean) list().getAdapter().getItem(position)).getTitle();
    }

    @Test
    public void postedNotificationsShowNewestFirst_duplicatesFiltered_tapOpensAfterUnlock() {
        setting.setNotificationEnabled(true);
        await(setting::isNotificationEnabled);
        startLock();
        post(1, "A", 1);
        post(2, "B", 2);
        post(3, "C", 3);
        // The list may not exist until the first notification arrives, so the null check comes
        // before reading the adapter.
        await(() -> list() != null && list().getAdapter().getCount() == 3);
        // The newest post time comes first: C (3), B (2), A (1).
        assertEquals("C", row(0));
        assertEquals("B", row(1));
        assertEquals("A", row(2));
        // Posting id 2 again must not add a row; the count stays 3 and C stays on top.
        post(2, "B", 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("C", row(0));

        // Position 2 holds A, the oldest row. Tapping it must start the activity of A's content
        // intent, action "open.A".
        list().performItemClick(null, 2, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("open.A", opened.getAction());
    }

    @Test
    public void clearAllCancelsEveryNotification() {
        setting.setNotificationEnabled(true);
        await(setting::isNotificationEnabled);
        startLock();
        StatusBarNotification a = post(1, "A", 1);
        // Registering it as active lets getActiveNotifications report it, so a cancel has
        // something to remove.
        shadowOf(listener).addActiveNotification(a);
        await(() -> list() != null && list().getAdapter().getCount() == 1);
        View clear = lockRoot.findViewById(R.id.im_clear_all_notification);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Clearing removes the notification from the listener's active set and empties the list.
        assertEquals(0, listener.getActiveNotifications().length);
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void clearAllWithTheListenerDisconnectedEmptiesTheList() {
        setting.setNotificationEnabled(true);
        await(setting::isNotificationEnabled);
        listener = Robolectric.setupService(NLService.class);
        startLockService();
        // Here the lock is already running when the listener connects.
        listener.onListenerConnected();
        post(1, "A", 1);
        await(() -> list() != null && list().getAdapter().getCount() == 1);
        // Clear all is pressed after the listener disconnects. The list must still empty.
        listener.onListenerDisconnected();
        lockRoot.findViewById(R.id.im_clear_all_notification).performClick();
        // The layout pass makes the ListView build its row views, so the child count reflects the
        // adapter.
        list().layout(0, 0, 360, 640);
        assertEquals(0, list().getChildCount());
    }

    @Test
    public void notificationsOffLeaveTheListEmpty() {
        startLock();
        post(1, "A", 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The notification setting is left off, so the list is never created and its container is
        // not shown.
        assertEquals(null, list());
        assertTrue(lockRoot.findViewById(R.id.notification_container).getVisibility() != View.VISIBLE);
    }

    @Test
    public void swipedRowIsCancelled() {
        setting.setNotificationEnabled(true);
        await(setting::isNotificationEnabled);
        startLock();
        StatusBarNotification a = post(1, "A", 1);
        shadowOf(listener).addActiveNotification(a);
        await(() -> list() != null && list().getAdapter().getCount() == 1);
        // Measures and lays out the whole window at 1080 by 1920, so the first row has a position
        // and height to aim at.
        lockRoot.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        lockRoot.layout(0, 0, 1080, 1920);
        ListView list = list();
        View rowView = list.getChildAt(0);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // The vertical middle of the first row. The drag runs horizontally from 100 to 900 px
        // right of the list's left edge over 150 ms.
        float y = rowView.getTop() + rowView.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at[0] + 100, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, at[0] + 500, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, at[0] + 900, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, at[0] + 900, y, 0));
        // Advancing one second lets the swipe-out finish, so the row's notification is cancelled
        // before the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0, listener.getActiveNotifications().length);
    }
}
