/*
 * Resolves a two-letter country code and saves it in the private preferences that getCountryCode
 * reads, so later readers need no telephony access.
 */
package com.welrovan.smart.android.news.api

import android.content.Context
import android.telephony.TelephonyManager
import androidx.core.content.edit
import java.util.Locale

/** Finds the country (mobile network, else SIM, else device locale) and stores it for getCountryCode. */
fun loadCountryCode(context: Context): String? {
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    // Empty codes fail the length test; a network code of "" and a SIM code of "in" give "IN".
    val code = listOfNotNull(tm?.networkCountryIso, tm?.simCountryIso, Locale.getDefault().country)
        .firstOrNull { it.length == 2 }?.uppercase(Locale.ROOT) ?: return null
    context.getSharedPreferences("GameZop", Context.MODE_PRIVATE).edit { putString("countryCode", code) }
    return code
}
