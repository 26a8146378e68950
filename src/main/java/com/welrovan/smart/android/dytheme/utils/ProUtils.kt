package com.welrovan.smart.android.dytheme.utils

import android.content.Context

/** Theme packages waiting to be applied. */
object ProUtils {
    /** Calls back with the theme package queued by ThemeUtils.addToQueueData, or null when none is queued. */
    @JvmStatic
    fun getQueuePackage(context: Context, callback: (String?) -> Unit) {
        val queued = context.getSharedPreferences("theme_queue", Context.MODE_PRIVATE).getString("package", null)
        callback(if (queued.isNullOrEmpty()) null else queued)
    }
}
