/*
 * Listens to the system notification stream and fans it out in two ways: directly to a weakly held
 * lock-screen controller, and as package-restricted broadcasts carrying per-package key data.
 * Incoming posts, removals and refresh requests are queued on a shared background looper, reduced
 * to NotificationData there, then handed to the main looper, where the listener built in the
 * constructor turns them into broadcasts. Static fields expose the live instance and its
 * connection flag, so callers can check the connection and reach the service statically. A set of
 * seen keys filters repeat posts until they are removed or the set is cleared.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.utils.NotificationData;
import com.welrovan.smart.android.utils.NotificationsChangedListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NLService extends NotificationListenerService implements INotificationService {
    /**
     * Weak, so the service never keeps the lock UI alive; every reader must null-check both the
     * reference and what get() returns.
     */
    protected static WeakReference<INotificationController> weakController;
    public static final String ACTION_REQUEST_FULL_REFRESH = "com.welrovan.smart.android.notification.ACTION_REQUEST_FULL_REFRESH";
    public static final String ACTION_NOTIFICATION_POSTED = "com.welrovan.smart.android.notification.ACTION_NOTIFICATION_POSTED";
    public static final String ACTION_NOTIFICATION_FULL_REFRESH = "com.welrovan.smart.android.notification.ACTION_NOTIFICATION_FULL_REFRESH";
    public static final String ACTION_NOTIFICATION_REMOVED = "com.welrovan.smart.android.notification.ACTION_NOTIFICATION_REMOVED";
    public static final String EXTRA_PACKAGE_USER_KEY = "extra_package_user_key";
    public static final String EXTRA_NOTIFICATIONS_LIST = "extra_notifications_list";
    public static final String EXTRA_NOTIFICATION_DATA = "extra_notification_data";
    public static final String EXTRA_RESET = "extra_reset";

    private static final int MSG_NOTIFICATION_POSTED = 1;
    private static final int MSG_NOTIFICATION_REMOVED = 2;
    private static final int MSG_NOTIFICATION_FULL_REFRESH = 3;
    private static final int MSG_NOTIFICATION_REFRESH_PACKAGE = 4;
    /**
     * One looper thread shared by every instance, started once when the class loads, so all
     * per-package filtering runs off the main thread and in queue order.
     */
    public static final HandlerThread sWorkerThread = new HandlerThread("notification-loader");

    static {
        sWorkerThread.start();
    }

    /**
     * Set in onListenerConnected and cleared in onListenerDisconnected; getService and the
     * worker's refresh cases read it to decide whether querying active notifications is allowed.
     */
    public static boolean sIsConnected = false;
    private static WeakReference<INotificationService> notificationServiceWeakReference;
    private static NLService sNotificationListenerInstance;
    /**
     * Holds keys already turned into beans for the controller, so a key that is already present
     * yields no second bean.
     */
    private final Set<String> groupKeys = new HashSet<>();

    public static void startListeningLockUI(INotificationController updateListener) {
        weakController = new WeakReference<>(updateListener);
    }
    public static void stopListeningLockUI() {
        if (weakController != null) {
            weakController.clear();
        }
    }
    public static boolean isServiceRunningConnected() {
        return sIsConnected;
    }
    /**
     * Returns null both before any instance is built and while the listener is disconnected, so
     * callers never get a service that cannot query notifications.
     */
    public static INotificationService getService() {
        if (notificationServiceWeakReference == null) {
            return null;
        }
        if (isServiceRunningConnected()) {
            return notificationServiceWeakReference.get();
        } else {
            return null;
        }
    }

    /**
     * Field initializers, including both handlers, run before this body, but the handlers only
     * read the listener when a message arrives, by which point it is assigned.
     */
    public NLService() {
        notificationServiceWeakReference = new WeakReference<>(this);
        sNotificationListenerInstance = NLService.this;

        sNotificationsChangedListener = new NotificationsChangedListener() {
            @Override
            public void onNotificationPosted(final String postedPackageUserKey, final NotificationData data, boolean reset) {
                final Intent intent = new Intent(ACTION_NOTIFICATION_POSTED);
                intent.putExtra(EXTRA_PACKAGE_USER_KEY, postedPackageUserKey);
                intent.putExtra(EXTRA_NOTIFICATION_DATA, data);
                intent.putExtra(EXTRA_RESET, reset);
                // Limiting the broadcast to this app's own package keeps notification data from
                // other receivers.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }

            @Override
            public void onNotificationRemoved(String removedPackageUserKey, NotificationData data) {
                final Intent intent = new Intent(ACTION_NOTIFICATION_REMOVED);
                intent.putExtra(EXTRA_PACKAGE_USER_KEY, removedPackageUserKey);
                intent.putExtra(EXTRA_NOTIFICATION_DATA, data);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }

            @Override
            public void onNotificationFullRefresh(List<NotificationData> activeNotifications) {
                final Intent intent = new Intent(ACTION_NOTIFICATION_FULL_REFRESH);
                intent.setPackage(getPackageName());
                // Copied into an ArrayList because putParcelableArrayListExtra needs that concrete
                // type.
                intent.putParcelableArrayListExtra(EXTRA_NOTIFICATIONS_LIST, new ArrayList<NotificationData>(activeNotifications));
                sendBroadcast(intent);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Goes through a broadcast rather than a direct call, so it works from any context; it only
     * has an effect while the receiver registered in onListenerConnected is live.
     */
    public static void requestPullAllNotification(final Context context) {
        final Intent intent = new Intent(ACTION_REQUEST_FULL_REFRESH);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Before API 20 there is no key, so package name and id are joined, e.g. package "com.example"
     * with id 5 gives "com.example5".
     */
    public static String getUniqueKey(StatusBarNotification stb) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return stb.getKey();
        } else {
            return stb.getPackageName() + stb.getId();
        }
    }

    /**
     * Any failure, such as a query while not bound, becomes an empty array, so callers see "no
     * notifications" instead of an exception.
     */
    StatusBarNotification[] getActiveNotificationsSafely() {
        try {
            return getActiveNotifications();
        } catch (Exception e) {
            return new StatusBarNotification[0];
        }
    }

    /**
     * Groups notifications by package; e.g. keys k1 and k2 from package A plus k3 from B give two
     * entries, A holding k1 and k2 and B holding k3. The order of the result follows the HashMap
     * and is not fixed.
     */
    private List<NotificationData> filterNotifications(StatusBarNotification[] activeNotifications) {
        if (activeNotifications == null) {
            return new ArrayList<NotificationData>();
        }
        Map<String,NotificationData> filteredNotifications = new HashMap<>();
        for (StatusBarNotification singleNotification : activeNotifications) {
            final String packageUserKey = singleNotification.getPackageName();
            final String uniqueKey = getUniqueKey(singleNotification);
            if (filteredNotifications.containsKey(packageUserKey)) {
                final NotificationData previousNotificationData = filteredNotifications.get(packageUserKey);
                final NotificationData notificationData;
                if (previousNotificationData != null) {
                    previousNotificationData.addKey(uniqueKey);
                    notificationData = previousNotificationData;
                } else {
                    notificationData = new NotificationData(packageUserKey, uniqueKey);
                }
                filteredNotifications.put(packageUserKey, notificationData);
            } else {
                filteredNotifications.put(packageUserKey, new NotificationData(packageUserKey, uniqueKey));
            }
        }
        return new ArrayList<NotificationData>(filteredNotifications.values());
    }

    /**
     * Always returns an object, with no keys when the package has nothing active or the array is
     * null; the UI side uses that to choose between a removed and a posted event.
     */
    private NotificationData filterNotificationsByPackage(final String packageUserKey, final StatusBarNotification[] activeNotifications) {
        NotificationData notificationData = new NotificationData(packageUserKey);
        if (activeNotifications != null) {
            for (StatusBarNotification singleNotification : activeNotifications) {
                if (singleNotification.getPackageName().equals(packageUserKey)) {
                    notificationData.addKey(getUniqueKey(singleNotification));
                }
            }
        }
        return notificationData;
    }

    private void onNotificationFullRefresh() {
        mWorkerHandler.obtainMessage(MSG_NOTIFICATION_FULL_REFRESH).sendToTarget();
    }

    private void onNotificationRefreshPackage(final String packageUserKey) {
        mWorkerHandler.obtainMessage(MSG_NOTIFICATION_REFRESH_PACKAGE, packageUserKey).sendToTarget();
    }

    /**
     * Drops null notifications and null package names here so the worker cast and package lookups
     * can assume both are present.
     */
    public void handleNotificationPosted(final StatusBarNotification sbn) {
        if (sbn == null || sbn.getPackageName() == null) {
            return;
        }
        mWorkerHandler.obtainMessage(MSG_NOTIFICATION_POSTED, sbn).sendToTarget();
    }

    public void handleNotificationRemoved(final StatusBarNotification sbn) {
        if (sbn == null || sbn.getPackageName() == null) {
            return;
        }
        mWorkerHandler.obtainMessage(MSG_NOTIFICATION_REMOVED, sbn).sendToTarget();
    }

    /**
     * Does nothing unless the listener is connected and an instance exists; the refresh itself
     * happens later on the worker thread.
     */
    public static void updateNotificationBadge(final String packageUserKey) {
        if (isServiceRunningConnected() && sNotificationListenerInstance!= null) {
            sNotificationListenerInstance.onNotificationRefreshPackage(packageUserKey);
        }
    }
    @Override
    public void onClearAll() {
        try {
            // Clearing the seen keys first lets the same notifications be reported again if they
            // are reposted.
            groupKeys.clear();
            cancelAllNotifications();
        } catch (SecurityException ignored) {

        }
    }

    @Override
    public void onClear(int id, String key, String packageName) {
        try {
            // From API 21 a key alone identifies the notification; on older releases the key
            // argument is passed as the tag together with package and id, matching what onRemoved
            // receives there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cancelNotification(key);
            } else {
                cancelNotification(packageName, key, id);
            }
        } catch (SecurityException ignored) {

        }
    }

    @Override
    public void onUpdateAll() {
        try {
            // Cleared before the scan so every active notification passes the repeat-key check in
            // shouldPostedNotification again and the list is complete.
            groupKeys.clear();
            final StatusBarNotification[] SBNs = getActiveNotifications();
            // A null result returns without notifying the controller at all.
            if (SBNs == null) return;

            List<NTBean> listNotification = new ArrayList<>();
            for (StatusBarNotification item : SBNs) {
                if (isBlack(item)) {
                    continue;
                }
                NTBean bean = shouldPostedNotification(item);
                if (bean != null) {
                    listNotification.add(bean);
                }
            }

            if (weakController != null) {
                INotificationController controller = weakController.get();
                if (controller != null) {
                    // The true flag goes with a full list, while onNotificationPosted passes false
                    // for a single added item.
                    controller.onItemsAdded(listNotification, true);
                    controller.update();
                }
            }
        } catch (Exception e) {
            // On any failure the controller is still asked to update, so the UI redraws with
            // whatever it already holds.
            if (weakController != null) {
                INotificationController controller = weakController.get();
                if (controller != null) {
                    controller.update();
                }
            }
        }
    }

    private PackageManager packageManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cached once here because appName runs on every bean that is built.
        packageManager = getPackageManager();
    }

    // Skips system notifications that are about the launcher itself.
    static boolean isBlack(final StatusBarNotification item) {
        // A null item counts as excluded, so callers can skip null checks.
        if (item == null) {
            return true;
        }
        try {
            // Only the system packages are inspected, and only when their title contains the fixed
            // text; any exception while reading extras counts as not excluded.
            if (item.getPackageName().equals("android") || item.getPackageName().equals("com.android.systemui")) {
                Bundle bundle = item.getNotification().extras;
                String title = bundle.getString(Notification.EXTRA_TITLE);
                if (title != null && title.contains("CMM Launcher")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        // The broadcast path runs first and does not depend on a controller being registered.
        handleNotificationPosted(sbn);

        // With no controller registered, shouldPostedNotification is never called, so the seen-key
        // set is not updated for this post.
        if (weakController != null) {
            INotificationController controller = weakController.get();
            if (controller != null) {
                // The controller hears about every post, including ones excluded below, before any
                // filtering happens.
                controller.onNewNotificationPosted(sbn);
            }
            if (isBlack(sbn)) {
                return;
            }
            NTBean bean = shouldPostedNotification(sbn);
            if (bean != null) {
                List<NTBean> ntBeans = new ArrayList<>();
                ntBeans.add(bean);
                if (controller != null) {
                    controller.onItemsAdded(ntBeans, false);
                }
            }
            if (controller != null) {
                // update runs even when no bean was produced.
                controller.update();
            }
        }
    }

    private boolean mReceiverRegistered = false;

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        try {
            // The flag guards against unregistering a receiver that was never registered, which
            // would throw.
            if (mReceiverRegistered) {
                unregisterReceiver(mRequestFullRefreshReceiver);
                mReceiverRegistered = false;
            }
        } catch (Exception ignored) {
        }
        // Cleared last; after this, getService returns null and worker refreshes produce an empty
        // list or no message.
        sIsConnected = false;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Must be set before the refresh is queued, because the worker sends an empty list when
        // this flag is false.
        sIsConnected = true;
        try {
            onNotificationFullRefresh();
            if (!mReceiverRegistered) {
                IntentFilter filter = new IntentFilter(ACTION_REQUEST_FULL_REFRESH);
                // Not exported, so only broadcasts from inside this app, such as
                // requestPullAllNotification, can trigger a refresh.
                ContextCompat.registerReceiver(this, mRequestFullRefreshReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                mReceiverRegistered = true;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null for minimum-priority, transport-category and group-summary notifications, for
     * keys already seen, and on any exception; otherwise it delegates bean creation with the app's
     * label.
     */
    private NTBean shouldPostedNotification(final StatusBarNotification sbn) {
        try {
            final Notification notification = sbn.getNotification();

            if (notification.priority == Notification.PRIORITY_MIN) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (notification.category != null && notification.category.equals(Notification.CATEGORY_TRANSPORT)) {
                    return null;
                }
            }
            // From API 21 this is the notification key and not its group, so the check below works
            // per notification; older releases fall back to the tag.
            String group;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                group = sbn.getKey();
            } else {
                group = sbn.getTag();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                    return null;
                }
            }
            if (groupKeys.contains(group)) return null;
            // Recorded before the bean is built, so the key stays marked even if the call below
            // returns null or throws.
            groupKeys.add(group);

            return NTBeanKt.shouldPostedNotification(sbn, this.getApplicationContext(), appName(sbn.getPackageName()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives an empty string when the package is unknown or the lookup fails, so bean creation
     * still goes ahead.
     */
    private String appName(final String pname) {
        try {
            ApplicationInfo ai =
                    packageManager.getApplicationInfo(pname, 0);
            return packageManager.getApplicationLabel(ai).toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        if (sbn == null) {
            return;
        }

        try {
            // Queued before the local bookkeeping, so the broadcast side is told even if a later
            // step throws.
            handleNotificationRemoved(sbn);
            String group;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                group = sbn.getKey();
            } else {
                group = sbn.getTag();
            }
            // Forgetting the key allows the same key to produce a bean again when it is next
            // posted.
            groupKeys.remove(group);

            if (weakController != null) {
                INotificationController controller = weakController.get();
                if (controller != null) {
                    // Passes the key on API 21 and later and the tag before it, the same pair
                    // onClear expects back.
                    controller.onRemoved(sbn.getId(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? sbn.getKey() : sbn.getTag(), sbn.getPackageName());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the main looper; each case only forwards prepared data to the listener, which sends
     * the broadcast.
     */
    private final Handler.Callback mUiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFICATION_POSTED: {
                    if (sNotificationsChangedListener != null) {
                        final NotificationData postedWrapper = (NotificationData) msg.obj;
                        sNotificationsChangedListener.onNotificationPosted(postedWrapper.packageName, postedWrapper, false);
                    }
                    break;
                }
                case MSG_NOTIFICATION_REMOVED: {
                    if (sNotificationsChangedListener != null) {
                        final NotificationData removedNotification = (NotificationData) msg.obj;
                        sNotificationsChangedListener.onNotificationRemoved(removedNotification.packageName, removedNotification);
                    }
                    break;
                }
                case MSG_NOTIFICATION_FULL_REFRESH: {
                    if (sNotificationsChangedListener != null) {
                        // Unchecked cast; the worker always sends a List of NotificationData for
                        // this message type.
                        final List<NotificationData> notificationList = (List<NotificationData>) msg.obj;
                        sNotificationsChangedListener.onNotificationFullRefresh(new ArrayList<NotificationData>(notificationList));
                    }
                    break;
                }
                case MSG_NOTIFICATION_REFRESH_PACKAGE: {
                    if (sNotificationsChangedListener != null) {
                        final NotificationData notification = (NotificationData) msg.obj;
                        // An empty result from a package refresh means the package has no
                        // notifications left, so it is reported as removed; otherwise it is
                        // reported as posted with reset true, so receivers replace their data
                        // instead of adding to it.
                        if(notification.isEmpty()){
                            sNotificationsChangedListener.onNotificationRemoved(notification.packageName, notification);
                        } else {
                            sNotificationsChangedListener.onNotificationPosted(notification.packageName, notification, true);
                        }
                    }
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Runs on the shared worker thread; it turns raw notifications or package names into
     * NotificationData and posts the result to the UI handler under the same message code.
     */
    private final Handler.Callback mWorkerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_NOTIFICATION_POSTED: {
                        final StatusBarNotification sbn = (StatusBarNotification) msg.obj;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                            // Group summaries are dropped here as well, so they never reach the
                            // broadcast side.
                            if ((sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                                break;
                            }
                        }
                        mUiHandler.obtainMessage(msg.what, new NotificationData(sbn.getPackageName(), NLService.getUniqueKey(sbn))).sendToTarget();
                        break;
                    }
                    case MSG_NOTIFICATION_REMOVED: {
                        final StatusBarNotification sbn = (StatusBarNotification) msg.obj;
                        final NotificationData removedNotification = new NotificationData(sbn.getPackageName(), NLService.getUniqueKey(sbn));
                        mUiHandler.obtainMessage(msg.what, removedNotification).sendToTarget();
                        break;
                    }
                    case MSG_NOTIFICATION_FULL_REFRESH: {
                        final List<NotificationData> filteredNotifications;
                        // Only queries active notifications while connected; otherwise it sends an
                        // empty list, which receivers take as having no notifications.
                        if (sIsConnected) {
                            filteredNotifications = filterNotifications(getActiveNotificationsSafely());
                        } else {
                            filteredNotifications = new ArrayList<NotificationData>();
                        }
                        mUiHandler.obtainMessage(msg.what, filteredNotifications).sendToTarget();
                        break;
                    }
                    case MSG_NOTIFICATION_REFRESH_PACKAGE: {
                        final String packageUserKey = (String) msg.obj;
                        final NotificationData filteredNotifications;
                        if (sIsConnected) {
                            filteredNotifications = filterNotificationsByPackage(packageUserKey, getActiveNotificationsSafely());
                        } else {
                            // When disconnected nothing is sent, so receivers keep their previous
                            // data for that package.
                            filteredNotifications = null;
                        }
                        if (filteredNotifications != null) {
                            mUiHandler.obtainMessage(msg.what, filteredNotifications).sendToTarget();
                        }
                        break;
                    }
                }
                return true;
            } catch (SecurityException ignored) {
                Log.e(getClass().getSimpleName(), "F*** Huawei ffs", ignored);
            }
            return false;
        }
    };

    /**
     * Declared after both callbacks because field initializers run top to bottom, and an earlier
     * position would hand the handlers null callbacks.
     */
    private final Handler mWorkerHandler = new Handler(sWorkerThread.getLooper(), mWorkerCallback);
    private final Handler mUiHandler = new Handler(Looper.getMainLooper(), mUiCallback);
    /**
     * Each request broadcast leads to one full-refresh message on the worker thread.
     */
    private final BroadcastReceiver mRequestFullRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNotificationFullRefresh();
        }
    };
    /**
     * Final and assigned once in the constructor; both handler callbacks use it only when a
     * message arrives.
     */
    private final NotificationsChangedListener sNotificationsChangedListener;
}
