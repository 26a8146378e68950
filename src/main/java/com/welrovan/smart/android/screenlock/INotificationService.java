/*
 * Callbacks that a notification listener implements so the lock screen can clear or refresh
 * notifications.
 */
package com.welrovan.smart.android.screenlock;

/** What the lock screen asks of the notification listener. */
public interface INotificationService {
    void onClearAll();

    void onClear(int id, String key, String packageName);

    void onUpdateAll();
}
