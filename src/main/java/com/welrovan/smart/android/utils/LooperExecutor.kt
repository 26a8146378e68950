/*
 * An Executor over a Handler. Tasks from other threads are queued in order. A task submitted from
 * the looper's own thread runs inline, before execute returns, ahead of anything already queued.
 */
package com.welrovan.smart.android.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/** Runs tasks on the thread of a looper; a task given on that thread runs at once. */
class LooperExecutor(looper: Looper) : Executor {
    private val handler = Handler(looper)

    override fun execute(runnable: Runnable) {
        if (handler.looper == Looper.myLooper()) runnable.run() else handler.post(runnable)
    }
}
