/*
 * Provides Context and Bundle extension helpers for debug logging, process identification, package
 * flags, UI configuration, pixel conversion and connectivity checks. Some helpers catch every
 * exception and return a fixed fallback: an empty string, true or false depending on the helper.
 * Others read resources directly with no guard. Connectivity uses a different platform API on each
 * of three OS ranges.
 */
package com.welrovan.smart.android.common

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.util.Log

/**
 * Logs each entry with its runtime class. A nested Bundle is logged under a dotted tag, so the key
 * "extras" under the default tag logs as "BundleDebug.extras".
 */
fun Bundle?.print(tag : String = "BundleDebug") {
    if (this == null) {
        Log.d(tag, "Bundle is null")
        return
    }

    if (this.isEmpty) {
        Log.d(tag, "Bundle is empty")
        return
    }

    for (key in this.keySet()) {
        val value = this.get(key)
        if (value is Bundle) {
            Log.d(tag, "[$key] -> Bundle {")
            value.print("$tag.$key")  // đệ quy
            Log.d(tag, "}")
        } else {
            Log.d(tag, "[$key] = $value (${value?.javaClass?.simpleName})")
        }
    }
}

fun Context.readCurrentProcessName(): String {
    try {
        // API 28 and above asks Application directly. Older versions scan the running processes
        // for this pid and return "" when nothing matches or any call throws.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
        else {
            val manager: ActivityManager =
                getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            manager.runningAppProcesses.find {
                it.pid == android.os.Process.myPid()
            }?.processName ?: ""
        }
    } catch (_: Exception) {
        return ""
    }
}

fun Context.isMainProcess(): Boolean {
    try {
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The main process is the one named exactly like the package, so a secondary process
            // such as "pkg:remote" returns false.
            Application.getProcessName() == this.packageName;
        } else {
            val manager: ActivityManager =
                this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // No matching process entry counts as the main process
            manager.runningAppProcesses.find {
                it.pid == android.os.Process.myPid()
            }?.let { it.processName == this.packageName } ?: true
        }
    } catch (_: Exception) {
        // An exception also counts as the main process.
        return true
    }
}

/**
 * Counts updated system apps as well as built-in ones. An unknown package makes getApplicationInfo
 * throw, which yields false.
 */
fun Context.isSystemApp(packageName: String): Boolean {
    return try {
        val appInfo: ApplicationInfo = packageManager.getApplicationInfo(packageName, 0)
        // System app: FLAG_SYSTEM hoặc FLAG_UPDATED_SYSTEM_APP
        (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    } catch (e: Exception) {
        false
    }
}
fun Context.isDarkTheme(): Boolean {
    // Masks out the other uiMode bits, so only the night flag decides the result.
    val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    return currentNightMode == Configuration.UI_MODE_NIGHT_YES
}
fun Context.getStatusBarHeight(): Int {
    // Looks up the framework dimension by name. An id of 0 means it was not found, and the method
    // then returns 0.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        resources.getDimensionPixelSize(resourceId)
    } else {
        0
    }
}

fun Context.dip2px(dpValue: Float): Int {
    val scale = resources.displayMetrics.density
    // Adding 0.5 rounds to the nearest pixel for positive values. For example, 3dp at density 1.5
    // gives 4.5 + 0.5 = 5.0, so the result is 5.
    return (dpValue * scale + 0.5f).toInt()
}
fun Context.isTablet(): Boolean {
    val screenLayout = resources.configuration.screenLayout
    val screenSize = screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    // Both LARGE and XLARGE size classes count as a tablet.
    return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
}

fun Context.isNetworkAvailable(): Boolean {
    try {

        val connectivityManager =
            this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return false

        // API 23 and above checks only the active network's transport types. This is not a test
        // that the internet is actually reachable, and other transports such as VPN-only return
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

            return if (capabilities != null) {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            } else {
                false
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // On API 21 and 22, any connected network gives true. Otherwise the method falls
            // through to the final false.
            val networks = connectivityManager.allNetworks

            for (network in networks) {
                if (network == null) continue
                val info = connectivityManager.getNetworkInfo(network)
                if (info != null && info.isConnected) return true
            }

        } else {

            // Before API 21, it first looks for any network in the CONNECTED state and then falls
            // back to the active network.
            val allNetworks = connectivityManager.allNetworkInfo
            for (ni in allNetworks) {
                if (ni.state == NetworkInfo.State.CONNECTED) return true
            }

            val activeNetwork = connectivityManager.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }

        return false

    } catch (_: Exception) {
        return false
    }
}
