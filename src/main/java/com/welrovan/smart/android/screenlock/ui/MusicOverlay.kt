/*
 * A fixed snapshot of a media notification, with one mutable flag that hides the card once set.
 */
package com.welrovan.smart.android.screenlock.ui

import android.app.PendingIntent

/**
 * The media player card on the lock: the playing app's media notification. Once released it is
 * no longer shown.
 */
data class MusicOverlay(
    val packageName: String,
    val title: String,
    val artist: String,
    val contentIntent: PendingIntent?
) {
    /**
     * Volatile, so a release on one thread is seen by readers on another. As a body property it is
     * left out of the data class's equals, and copy starts it at false.
     */
    @Volatile
    var released: Boolean = false
        private set

    fun release() {
        released = true
    }
}
