/*
 * Gives each row of the lock notification list one sealed type with three data-class cases, so a
 * when over a row can cover every case without an else branch.
 */
package com.welrovan.smart.android.screenlock.ui.adapter

import com.welrovan.smart.android.screenlock.NTBean
import com.welrovan.smart.android.screenlock.ui.MusicOverlay
import com.welrovan.smart.android.utils.NotificationData

/** A row of the lock's notification list: the music card, an app header, or a notification. */
sealed class LockNotificationListItem {
    data class MusicPlayer(val musicOverlay: MusicOverlay) : LockNotificationListItem()
    data class Header(val key: NotificationData) : LockNotificationListItem()
    data class Notification(val notification: NTBean) : LockNotificationListItem()
}
