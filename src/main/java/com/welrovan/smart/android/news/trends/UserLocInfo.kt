/*
 * Builds a UserLocInfo from one of two JSON layouts: a flat one with top-level fields, or a nested
 * one with location, city, subdivisions and country objects. Both parsers default missing optional
 * parts to zero or empty strings and return null when parsing throws.
 */
package com.welrovan.smart.android.news.trends

import org.json.JSONObject

data class UserLocInfo(val lat: Float, val lon: Float, val countryCode: String, val city: String, val region: String) {
    companion object {
        fun fromJson(jsonStr: String): UserLocInfo? {
            try {
                val locInfo = JSONObject(jsonStr)
                // For example, {"latitude":1.5} gives lat 1.5f, lon 0f and an empty country code.
                val lat = locInfo.optDouble("latitude", 0.0).toFloat()
                val lon = locInfo.optDouble("longitude", 0.0).toFloat()
                val countryCode = locInfo.optString("country", "")
                val city = locInfo.optString("city") ?: ""
                val region = locInfo.optString("region") ?: ""
                return UserLocInfo(lat, lon, countryCode, city, region)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null;
        }

        fun fromJsonIP(jsonStr: String): UserLocInfo? {
            try {
                val locInfo = JSONObject(jsonStr)
                var lat = 0.0f
                var lon = 0.0f
                locInfo.optJSONObject("location")?.apply {
                    lat = optDouble("latitude", 0.0).toFloat()
                    lon = optDouble("longitude", 0.0).toFloat()
                }

                val city = locInfo.optJSONObject("city")?.let {
                    getName(it)
                } ?: ""

                val region = locInfo.optJSONArray("subdivisions")?.run {
                    // Only the first subdivision is used; an empty array gives an empty region.
                    if (this.length() > 0) {
                        getName(this.getJSONObject(0))
                    } else {
                        ""
                    }
                } ?: ""

                // getJSONObject throws when country is absent, so this key alone makes fromJsonIP
                // return null instead of a default.
                val countryCode = locInfo.getJSONObject("country")
                    .optString("iso_code", "")

                return UserLocInfo(lat, lon, countryCode, city, region)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null;
        }
    }
}
