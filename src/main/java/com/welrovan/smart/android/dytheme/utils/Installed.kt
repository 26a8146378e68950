@file:JvmName("ExtensionsKt")

package com.welrovan.smart.android.dytheme.utils

import android.content.Context

// Extensions.kt's isInstalled, which ApplyThemeActivity(2) call, while the rest of Extensions.kt is
// out of the build: when Extensions.kt comes in, this file goes (same function, same class name).
fun Context.isInstalled(packageName: String): Boolean {
    return try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: Exception) {
        false
    }
}
