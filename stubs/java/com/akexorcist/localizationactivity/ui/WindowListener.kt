// Stand-in for the window-layout reader that LocalizationFragmentActivity.readWindowListener calls:
// follows androidx.window's layout info and reports whether a fold is present and a column count.
package com.akexorcist.localizationactivity.ui

import android.os.Bundle
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker

suspend fun readWindowListenerBlock(activity: LocalizationFragmentActivity, savedInstanceState: Bundle?) {
    WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity).collect { info ->
        val fold = info.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
        activity.isFoldable = fold != null
        // An unfolded (flat) device is wide: three columns; a separating fold: two; no fold: -1 (caller decides).
        activity.numColumns = when {
            fold == null -> -1
            fold.state == FoldingFeature.State.FLAT && !fold.isSeparating -> 3
            else -> 2
        }
    }
}
