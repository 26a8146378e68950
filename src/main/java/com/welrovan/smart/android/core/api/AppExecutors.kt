/*
 * Four places to run work: a three-thread pool for disk tasks, a single thread that runs tasks
 * strictly in submission order, a second three-thread pool for network calls, and the main looper.
 * executeInSequence can chain a follow-up, which is sent to the main thread only after the ordered
 * task has finished.
 */
package com.welrovan.smart.android.core.api

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The app's shared threads: disk work, one ordered queue, network calls, and the main thread. */
object AppExecutors {
    private val ioExecutor: ExecutorService = Executors.newFixedThreadPool(3)
    private val sequenceExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val networkExecutor: ExecutorService = Executors.newFixedThreadPool(3)

    fun executeOnIoThread(runnable: Runnable) = ioExecutor.execute(runnable)

    /** Runs tasks one after another, in the order they were given. */
    @JvmOverloads
    fun executeInSequence(runnable: Runnable, then: Runnable? = null) = sequenceExecutor.execute {
        runnable.run()
        if (then != null) executeOnMainThread(then)
    }

    fun executeOnNetworkThread(runnable: Runnable) = networkExecutor.execute(runnable)

    fun executeOnMainThread(runnable: Runnable) {
        // On the main thread the runnable runs at once, synchronously; from any other thread it is
        // posted to run later.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run()
        else Handler(Looper.getMainLooper()).post(runnable)
    }
}
