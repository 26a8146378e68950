/*
 * Sends a GET to a fixed beacon URL tagged with the app's package name on the network executor,
 * retrying on failure.
 */
package com.welrovan.smart.android.core.utils

import android.content.Context
import com.welrovan.smart.android.common.isNetworkAvailable
import com.welrovan.smart.android.core.api.AppExecutors
import java.net.URL
import kotlin.text.Charsets

object NetworkHelper {

    fun launchBeacon(context: Context) {
        if (!context.isNetworkAvailable()) return

        // Reset on each launch so every beacon gets a fresh retry budget; the counter is shared
        // across calls.
        retryCount = 0
        val beaconUrl =
            "https://search.yahoo.com/beacon/geop/p?s=YOUR_S_ID&hspart=YOUR_HSPART&hsimp=YOUR_HSIMP&app_package_name=" +
                    context.packageName + "&traffic_source=YOUR_TRAFFIC_SOURCE"

        AppExecutors.executeOnNetworkThread {
            hitUrl(beaconUrl)
        }
    }

    private var retryCount = 0
    private fun hitUrl(urlString: String) {
        // Counts 0 through 3 pass, so there are at most four attempts; the response body is read
        // and discarded.
        if (retryCount <= 3) {
            try {
                val url = URL(urlString)
                url.readBytes().toString(Charsets.UTF_8)
            } catch (e: Exception) {
                retryCount++
                hitUrl(urlString)
            }
        }
    }
}
