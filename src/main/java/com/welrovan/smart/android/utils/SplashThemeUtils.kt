/*
 * Copies the stored dark-theme flag into ThemeUtils.isDark; when the flag was never saved it reads
 * false, so the light look is used.
 */
package com.welrovan.smart.android.utils

import android.app.Activity
import android.content.Context
import com.welrovan.smart.android.core.utils.ThemeUtils

/** The first-run screens' look: the dark flag stored for the launcher's own screens ("_theme"/"dark"). */
object SplashThemeUtils {
    @JvmStatic
    fun onInit(activity: Activity) {
        ThemeUtils.isDark = activity.applicationContext
            .getSharedPreferences("_theme", Context.MODE_PRIVATE).getBoolean("dark", false)
    }
}
