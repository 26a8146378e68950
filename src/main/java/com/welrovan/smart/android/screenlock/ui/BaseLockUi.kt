/*
 * Holds the lock view placed by LockOverlay plus the intent the user picked.
 * LockOverlay.removeViewFromScreen calls onRemove and then launchPending.
 */
package com.welrovan.smart.android.screenlock.ui

import android.app.PendingIntent
import android.view.View
import android.view.WindowManager
import com.welrovan.smart.android.screenlock.NTBean

/**
 * The lock layout as put on screen, with what the user picked on it: a quick launch or a tapped
 * notification, opened when the lock goes away (see LockOverlay.removeViewFromScreen).
 */
class BaseLockUi(view: View) {
    /**
     * Only the constructor sets it, and onRemove leaves it in place.
     */
    var view: View? = view
        private set
    private var pendingIntent: PendingIntent? = null
    private var notification: NTBean? = null

    /** Takes the view off screen without opening anything (hidden during a call). */
    fun onRemove(windowManager: WindowManager?) {
        val v = view ?: return
        // Only an attached view is removed. Any failure in removeView is swallowed, and the picked
        // intent stays queued.
        if (v.parent != null) {
            try {
                windowManager?.removeView(v)
            } catch (e: Exception) {
            }
        }
    }

    fun setPendingIntent(pi: PendingIntent?) {
        pendingIntent = pi
    }

    fun setNotificationClick(bean: NTBean) {
        notification = bean
    }

    /** Opens the quick launch, else the tapped notification's intent, once. */
    fun launchPending() {
        // The quick launch wins over the notification's intent. Both are cleared before send, and
        // a cancelled intent is ignored.
        val pi = pendingIntent ?: notification?.pIntent
        pendingIntent = null
        notification = null
        try {
            pi?.send()
        } catch (e: PendingIntent.CanceledException) {
        }
    }
}
