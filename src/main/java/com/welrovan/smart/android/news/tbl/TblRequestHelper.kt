/*
 * Gathers the context for a news feed request: a consent map read from two shared-preference
 * stores, a Sua built from installed browser packages, the current network type, and a user id
 * loaded off the main thread. Every builder reads device or preference state again on each call
 * and keeps no cache. Package lookup failures are caught and only drop browser entries.
 */
package com.welrovan.smart.android.news.tbl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import androidx.core.content.edit
import com.welrovan.smart.android.news.tbl.model.Browser
import com.welrovan.smart.android.news.tbl.model.Platform
import com.welrovan.smart.android.news.tbl.model.Sua
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TblRequestHelper {

    private const val PREFS_NAME = "ua_ch_prefs"

    const val UMP_PREFS_NAME = "consent_info"

    const val KEY_EXISTS = "consent_exists"

    const val KEY_GDPR_APPLIES = "gdpr_applies"

    private const val KEY_UA_JSON = "user_agent_data_json"

    var generated = false

    /**
     * Returns one of two shapes. When gdpr_applies is true, the map holds gdprApplies=true and
     * tcString. Otherwise it holds only exists. For example, a stored false flag with no exists
     * value yields {exists=TRUE_CONSENT}.
     */
    fun buildConsentField(context: Context): Map<String, Any> {
        val umpPrefs: SharedPreferences = context.getSharedPreferences(
            UMP_PREFS_NAME, Context.MODE_PRIVATE
        )

        val consentField = mutableMapOf<String, Any>()
        val gdprApplies = umpPrefs.getBoolean(KEY_GDPR_APPLIES, false)
        if (gdprApplies) {
            consentField["gdprApplies"] = true

            // The TC string is read from the app's default preferences under the IAB TCF key, not
            // from the consent_info store that supplied the flag, and an absent value is sent as
            // an empty string.
            val gdprPrefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            val tcString: String? = gdprPrefs.getString("IABTCF_TCString", null)

            consentField["tcString"] = tcString ?: ""
        } else {
            // When nothing is stored, "TRUE_CONSENT" is used.
            val existsValue: String? = umpPrefs.getString(KEY_EXISTS, null)
            consentField["exists"] = existsValue ?: "TRUE_CONSENT"
        }
        return consentField
    }

    /** Saves the user agent data JSON string */
    fun saveUaJson(context: Context, json: String) {
        // androidx edit uses apply by default, so a later read in the same process sees the new
        // value at once.
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit {
            putString(KEY_UA_JSON, json)
        }
    }

    /** Loads the saved JSON string */
    private fun loadUaJson(context: Context): String? {
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_UA_JSON, null)
    }

    // --- Model classes for SUA ---
    data class Brand(
        val brand: String,
        val version: String
    )

    /**
     * Returns only the major version of the named package, and null if the package is not
     * installed or has no versionName.
     */
    private fun getVersionInfo(context: Context, pname: String): String? {
        try {
            val pInfo = context.packageManager.getPackageInfo(pname, PackageManager.GET_META_DATA)
            val version = pInfo.versionName
            return if (version != null) majorVersion(version) else null
        } catch (e: Exception) {
            return null
        }
    }

    private fun getBrowserInfo(context: Context): Browser? {
        try {
            // The web URL is used only to find which app handles browsing, and nothing is opened.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com"))
            // A null resolve result or package name, or any exception from the label or version
            // lookup, ends in null.
            val resolveInfo = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val packageName = resolveInfo?.activityInfo?.packageName
            if (packageName != null) {
                val appName = resolveInfo.loadLabel(context.packageManager).toString()
                val pInfo = context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_META_DATA
                )
                val version = pInfo.versionName
                val major = version?.let { majorVersion(it) }
                if (major != null) {
                    return Browser(brand = appName, version = listOf(major))
                }
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    /**
     * Keeps the text before the first dot, so 120.0.6099.43 gives 120.
     */
    private fun majorVersion(versionName: String): String? = versionName.split(".").firstOrNull()


    /** Dynamically build the SUA object */
    fun buildSuaDynamically(context: Context): Sua {
        // Chrome and the WebView package are checked separately, so the list holds zero, one or
        // two entries, with Chrome first.
        var chrome = getVersionInfo(context, "com.android.chrome")
        var webview = getVersionInfo(context, "com.google.android.webview")
        var browsers: List<Browser> = listOfNotNull(
            chrome?.let { Browser(brand = "Google Chrome", version = listOf(it)) },
            webview?.let { Browser(brand = "Chromium", version = listOf(it)) }
        )

        // The default browser is asked only when neither package gave a version, and if that also
        // fails the browsers list stays empty.
        if (browsers.isEmpty()) {
            val defaultBrowser = getBrowserInfo(context)
            if (defaultBrowser != null) {
                browsers = listOfNotNull(defaultBrowser)
            }
        }

        return Sua(
            browsers = browsers,
            platform = Platform("Android"),
            mobile = 1
        )
    }

    /**
     * Runs getOrCreateUserId on the IO dispatcher, so a main-thread caller suspends instead of
     * blocking.
     */
    suspend fun getUserId(context: Activity): String =
        withContext(Dispatchers.IO) { getOrCreateUserId(context) }


    fun getCurrentNetworkType(context: Context): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 the active network's transport decides the result, while older releases use
        // the legacy NetworkInfo type and also require isConnected.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return "unknown"
            val caps = connectivityManager.getNetworkCapabilities(network) ?: return "unknown"
            // Checks run in order, so a network reporting both Wi-Fi and cellular is labelled
            // wifi.
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        } else {
            val activeNetwork = connectivityManager.activeNetworkInfo
            if (activeNetwork != null && activeNetwork.isConnected) {
                when (activeNetwork.type) {
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    ConnectivityManager.TYPE_MOBILE -> "mobile"
                    ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                    else -> "unknown"
                }
            } else {
                "unknown"
            }
        }
    }
}
