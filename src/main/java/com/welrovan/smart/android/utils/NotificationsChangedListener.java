/*
 * Three callbacks: a post or a removal for one package, or a full replacement list. Each post also
 * carries a reset flag for the receiver to act on.
 */
package com.welrovan.smart.android.utils;

import java.util.List;

/** Receives the per-app notification keys the notification listener reports. */
public interface NotificationsChangedListener {
    void onNotificationPosted(String packageName, NotificationData data, boolean reset);

    void onNotificationRemoved(String packageName, NotificationData data);

    void onNotificationFullRefresh(List<NotificationData> list);
}
