/*
 * Throttles native ad requests per ad unit string, using three in-memory maps of timestamps: when
 * a load started, when it failed and when it succeeded. Callers mark a load as started, then as
 * loaded or failed, and shouldShowAdMobNative checks a pending load first, then an error, then a
 * success. Nothing is persisted.
 */
package com.welrovan.smart.android.news.utils

import kotlin.jvm.JvmStatic

object AdHelper {

    private val lastAdMobNativeAdTimeErrorMap = mutableMapOf<String, Long>()
    private val lastAdMobNativeAdTimeMap = mutableMapOf<String, Long>()
    private val lastAdMobNativeAdLoadingMap = mutableMapOf<String, Long>()

    @JvmStatic
    fun setAdMobNativeLoading(unit: String) {
        lastAdMobNativeAdLoadingMap[unit] = System.currentTimeMillis()
    }

    // Waits 1 min after a pending load, 5 min after an error, 2 min after a successful load
    @JvmStatic
    fun shouldShowAdMobNative(unit: String): Boolean {
        // Zero means no pending load, because the loaded and error setters both reset this value
        // to 0.
        val lastLoading = lastAdMobNativeAdLoadingMap[unit] ?: 0L
        return if (lastLoading > 0L) {
            System.currentTimeMillis() - lastLoading > 60000L
        } else {
            val lastTimeError = lastAdMobNativeAdTimeErrorMap[unit] ?: 0L
            if (lastTimeError > 0L) {
                System.currentTimeMillis() - lastTimeError > 300000L
            } else {
                val lastTime = lastAdMobNativeAdTimeMap[unit] ?: 0L
                // A unit that has never loaded reads 0, so the gap is the full epoch time, far
                // above 120000, and the result is true.
                System.currentTimeMillis() - lastTime > 120000L
            }
        }
    }

    @JvmStatic
    fun setAdMobNativeLoaded(unit: String) {
        lastAdMobNativeAdTimeMap[unit] = System.currentTimeMillis()
        lastAdMobNativeAdLoadingMap[unit] = 0L
        lastAdMobNativeAdTimeErrorMap[unit] = 0L
    }

    @JvmStatic
    fun setAdMobNativeError(unit: String) {
        lastAdMobNativeAdLoadingMap[unit] = 0L
        // The success time stays stored, but a nonzero error time takes precedence over it until
        // the next successful load.
        lastAdMobNativeAdTimeErrorMap[unit] = System.currentTimeMillis()
    }
}
