/*
 * Gives each install a stable random id: the first call stores a new UUID, and every later call
 * returns the stored one unchanged.
 */
package com.welrovan.smart.android.news.tbl

import android.app.Activity
import android.content.Context
import androidx.core.content.edit
import java.util.UUID

/** This install's id for recommendation requests: made once, then kept in ua_ch_prefs. */
fun getOrCreateUserId(context: Activity): String {
    val prefs = context.getSharedPreferences("ua_ch_prefs", Context.MODE_PRIVATE)
    prefs.getString("user_id", null)?.let { return it }
    val id = UUID.randomUUID().toString()
    prefs.edit { putString("user_id", id) }
    return id
}
