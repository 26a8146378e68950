/*
 * Builds the list of apps that the first-run screens show.
 */
package com.welrovan.smart.android.ob

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import java.text.Collator

/** Data of the first-run screens. */
object OBUtils {
    /** The installed apps with a launcher entry (this launcher's own left out), by label. */
    @JvmStatic
    fun getAllApps(context: Context): List<ResolveInfo> {
        val pm = context.packageManager
        val apps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .filter { it.activityInfo.packageName != context.packageName }
        // Collator compares by the default locale's rules rather than by raw character codes.
        val collator = Collator.getInstance()
        // Each label is loaded once into a map, so the sort does not reload it on every
        // comparison.
        val labels = apps.associateWith { it.loadLabel(pm).toString() }
        return apps.sortedWith { a, b -> collator.compare(labels[a], labels[b]) }
    }
}
