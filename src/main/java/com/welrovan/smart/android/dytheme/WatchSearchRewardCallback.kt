/*
 * Follows the hub callback's flow for the search screen: a successful watch on a live activity
 * opens the theme detail with request code 11, through the shared detailIntent.
 */
package com.welrovan.smart.android.dytheme

import android.content.ComponentName
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity

/** After a watched reward ad on the search screen, opens the unlocked theme's detail screen. */
class WatchSearchRewardCallback(
    private val activity: DySearchThemeActivity,
    private val componentName: ComponentName,
    private val theme: DyThemeEntity,
    private val source: String
) : DynamicThemesActivity.RewardAdCallback {
    override fun onComplete(success: Boolean) {
        if (!success || activity.isFinishing || activity.isDestroyed) return
        activity.startActivityForResult(detailIntent(componentName, theme, source), 11)
    }
}
