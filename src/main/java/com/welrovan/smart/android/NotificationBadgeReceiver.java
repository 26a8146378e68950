/*
 * Tracks the active notification keys of each package from broadcasts and forwards every change to
 * LauncherModelNew. filter gives the actions onReceive handles, and requestFullRefresh asks the
 * sender to resend everything. A full refresh replaces the whole map and reports every package
 * that gained or lost its entry, while a single post or removal edits one package's entry and
 * reports just that one.
 */
package com.welrovan.smart.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welrovan.smart.android.utils.NotificationData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives the notification broadcasts of screenlock.NLService and keeps, per package, the keys
 * of its active notifications; the model turns their number into the apps' badges.
 */
class NotificationBadgeReceiver extends BroadcastReceiver {
    // The actions and extras that screenlock.NLService sends (to this package only).
    static final String ACTION_NOTIFICATION_POSTED = "com.welrovan.smart.android.notification.ACTION_NOTIFICATION_POSTED";
    static final String ACTION_NOTIFICATION_REMOVED = "com.welrovan.smart.android.notification.ACTION_NOTIFICATION_REMOVED";
    static final String ACTION_NOTIFICATION_FULL_REFRESH = "com.welrovan.smart.android.notification.ACTION_NOTIFICATION_FULL_REFRESH";
    static final String ACTION_REQUEST_FULL_REFRESH = "com.welrovan.smart.android.notification.ACTION_REQUEST_FULL_REFRESH";
    static final String EXTRA_NOTIFICATIONS_LIST = "extra_notifications_list";
    static final String EXTRA_NOTIFICATION_DATA = "extra_notification_data";
    static final String EXTRA_RESET = "extra_reset";

    private final LauncherModelNew mModel;
    /**
     * Keyed by package name; the model is handed these same objects, which later posts and
     * removals keep changing in place.
     */
    private final HashMap<String, NotificationData> mActive = new HashMap<>();

    NotificationBadgeReceiver(LauncherModelNew model) {
        mModel = model;
    }

    static IntentFilter filter() {
        // The request action is left out, so this receiver never handles its own refresh requests.
        IntentFilter filter = new IntentFilter(ACTION_NOTIFICATION_POSTED);
        filter.addAction(ACTION_NOTIFICATION_REMOVED);
        filter.addAction(ACTION_NOTIFICATION_FULL_REFRESH);
        return filter;
    }

    /** Asks the notification listener to send all active notifications again. */
    static void requestFullRefresh(Context context) {
        // setPackage restricts delivery to this app's own package.
        context.sendBroadcast(new Intent(ACTION_REQUEST_FULL_REFRESH).setPackage(context.getPackageName()));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_NOTIFICATION_FULL_REFRESH.equals(action)) {
            ArrayList<NotificationData> list = intent.getParcelableArrayListExtra(EXTRA_NOTIFICATIONS_LIST);
            // Example: with a and b tracked and a list holding b and c, the map becomes b and c,
            // and the changes are b, c and an empty entry for a; a null list resets every tracked
            // package.
            HashMap<String, NotificationData> old = new HashMap<>(mActive);
            mActive.clear();
            ArrayList<NotificationData> changes = new ArrayList<>();
            if (list != null) {
                for (NotificationData data : list) {
                    mActive.put(data.packageName, data);
                    old.remove(data.packageName);
                    changes.add(data);
                }
            }
            // Packages that have no notification left go back to no badge.
            for (String pkg : old.keySet()) {
                changes.add(new NotificationData(pkg));
            }
            mModel.updateNotifications(changes);
            return;
        }
        NotificationData data = intent.getParcelableExtra(EXTRA_NOTIFICATION_DATA);
        if (data == null) {
            return;
        }
        NotificationData current = mActive.get(data.packageName);
        if (ACTION_NOTIFICATION_POSTED.equals(action)) {
            // A reset carries all the package's keys; otherwise the one posted key is added.
            if (current == null || intent.getBooleanExtra(EXTRA_RESET, false)) {
                current = new NotificationData(data.packageName);
                mActive.put(data.packageName, current);
            }
            current.addKeys(data.getKeys());
        } else if (ACTION_NOTIFICATION_REMOVED.equals(action)) {
            // A removal for an untracked package is still reported, through a fresh object that is
            // never stored.
            if (current == null) {
                current = new NotificationData(data.packageName);
            } else if (data.isEmpty()) {
                current.clearKeys();
            } else {
                current.removeKeys(data.getKeys());
            }
            // A package whose keys are gone is dropped from the map, though the model still
            // receives the now-empty object.
            if (current.isEmpty()) {
                mActive.remove(data.packageName);
            }
        } else {
            // Any other action returns without reporting anything.
            return;
        }
        mModel.updateNotification(current);
    }
}
