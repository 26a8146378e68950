/*
 * Ties a reward-ad outcome on the hub to opening the theme's detail screen for a result with
 * request code 11. detailIntent builds that intent from an explicit component and the theme's type
 * ordinal, package name and source, and the search screen's callback shares it.
 */
package com.welrovan.smart.android.dytheme

import android.content.ComponentName
import android.content.Intent
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

/** After a watched reward ad on the hub, opens the unlocked theme's detail screen. */
class WatchRewardCallback(
    private val activity: DynamicThemesActivity,
    private val componentName: ComponentName,
    private val theme: DyThemeEntity,
    private val source: String
) : DynamicThemesActivity.RewardAdCallback {
    override fun onComplete(success: Boolean) {
        // A failed watch, or an activity that is finishing or already destroyed, opens nothing.
        if (!success || activity.isFinishing || activity.isDestroyed) return
        activity.startActivityForResult(detailIntent(componentName, theme, source), 11)
    }
}

/** The detail screen's intent for [theme], as DyThemeDetailActivity.start builds it. */
internal fun detailIntent(componentName: ComponentName, theme: DyThemeEntity, source: String): Intent =
    Intent().setComponent(componentName)
        .putExtra("themeType", theme.themeType.ordinal)
        .putExtra("pName", theme.packageName)
        .putExtra("src", source)
