/*
 * Records, in its own preferences, the wall-clock time of the first call after install.
 */
package com.welrovan.smart.android.utils

import android.content.Context

/** Background work of the launcher's first run. */
object TaskWorker {
    private const val PREFS = "task_worker"
    private const val KEY_FIRST_RUN = "first_run_time"

    /** Once per install: notes when the first run happened (later runs keep the first value). */
    @JvmStatic
    fun scheduleFirstRun(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The contains check keeps the first timestamp, and apply() writes it asynchronously.
        if (!prefs.contains(KEY_FIRST_RUN)) prefs.edit().putLong(KEY_FIRST_RUN, System.currentTimeMillis()).apply()
    }
}
