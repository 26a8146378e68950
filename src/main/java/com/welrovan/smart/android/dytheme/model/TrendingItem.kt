/*
 * Carries one trending entry from the API, which is later filled in with its stored colour rows
 * and theme or wallpaper entity.
 */
package com.welrovan.smart.android.dytheme.model

import com.welrovan.smart.android.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.dytheme.db.entity.DyWallpaperEntity

/** A trending theme or wallpaper by server [id], with its colour ids. */
data class TrendingItem(val id: Int, val colors: List<Int>) {
    /**
     * These are declared in the body, so they are left out of equals, hashCode and copy.
     */
    var colorsList: List<DyColorsEntity> = emptyList()
    var theme: DyThemeEntity? = null
    var wallpaper: DyWallpaperEntity? = null
}
