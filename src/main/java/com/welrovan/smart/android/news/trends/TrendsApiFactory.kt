/*
 * Helpers that read the stored country code and a place's display name.
 */
package com.welrovan.smart.android.news.trends

import android.content.Context
import org.json.JSONObject

/** The country the feed is for (GameZop/countryCode, stored by news.api.loadCountryCode); null before. */
fun getCountryCode(context: Context): String? =
    context.getSharedPreferences("GameZop", Context.MODE_PRIVATE).getString("countryCode", null)?.takeIf { it.isNotEmpty() }

/** A place's name in a GeoIP-style object: names.en, else the first of names, else name. */
fun getName(obj: JSONObject): String {
    val names = obj.optJSONObject("names") ?: return obj.optString("name", "")
    // With names {"de": "X"} and no en entry, the result is X, the value of the first key the
    // object yields.
    return names.optString("en").ifEmpty { names.keys().asSequence().firstOrNull()?.let { names.optString(it) } ?: "" }
}
