/*
 * Starts a HandlerThread and returns its looper. getLooper waits until the started thread has
 * prepared the looper. The thread keeps running until that looper is quit.
 */
package com.welrovan.smart.android.utils

import android.os.HandlerThread
import android.os.Looper

/** Threads with their own looper. */
object Executors {
    /** Starts a new thread of that name with a looper and gives its looper. */
    @JvmStatic
    fun createAndStartNewLooper(name: String): Looper {
        val thread = HandlerThread(name)
        thread.start()
        return thread.looper
    }
}
