/*
 * Small Context and String helpers. They read the WebView package version, resolve the news
 * language from the "pref_language" preferences, turn HTML into plain text, and convert timestamp
 * strings into relative labels or other date layouts. The parsing and formatting helpers catch
 * exceptions and return the input string unchanged; toSmartTimeTbl is the one exception, returning
 * its trimmed input when parse yields null. Both relative-time helpers measure elapsed time
 * against now and pick the first matching bucket: seconds, minutes, hours, yesterday, weekday,
 * same year, then full date.
 */
@file:JvmName("DateUtlsKt")

package com.welrovan.smart.android.news.utils

import android.content.Context
import android.os.Build
import android.text.Html
import androidx.webkit.WebViewCompat
import com.welrovan.smart.android.core.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

fun Context.initCurrentWebViewVersion(): String {
    return try {
        // Returns an empty string when no WebView package is found or the lookup throws.
        WebViewCompat.getCurrentWebViewPackage(this)?.versionName ?: ""
    } catch (_: Exception) {

        ""
    }
}

fun Context.getLang(): String {
    val pref = getSharedPreferences("pref_language", Context.MODE_PRIVATE)
    val language = pref.getString("key_language", null) ?: "en"
    // An explicit news_language wins over key_language, and key_language is lowercased only when
    // it is the fallback; the default is "en".
    val newsLanguage = pref.getString("news_language", null) ?: language.lowercase()
    // Keeps only the part before the first underscore, so "pt_BR" becomes "pt".
    return if (newsLanguage.contains("_")) {
        newsLanguage.split("_").first()
    } else {
        newsLanguage
    }
}

fun Context.setNewsLanguage(code: String) {
    val pref = getSharedPreferences("pref_language", Context.MODE_PRIVATE)
    // commit writes synchronously, so a following getLang call sees the new code.
    pref.edit().putString("news_language", code).commit()
}

fun String.validateHtml(): String {
    return try {
        // API 24 and above use the legacy mode flag; older versions use the deprecated
        // one-argument overload. Tags are dropped and entities are decoded in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(this).toString()
        }
    } catch (e: Exception) {
        this
    }
}

fun String.toSmartTime(context: Context): String {
    return try {
        // No time zone is set, so the string is read in the device's default zone.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        val previous = format.parse(this) ?: return this

        val currentCalendar = Calendar.getInstance()
        val previousCalendar = Calendar.getInstance().apply { time = previous }

        // A future timestamp gives a negative difference, which falls into the diffSec < 60 bucket
        // and shows as "now".
        val diffMillis = currentCalendar.timeInMillis - previousCalendar.timeInMillis

        // TimeUnit conversions truncate, so 119 seconds gives diffMin 1 and 90 minutes gives
        // diffHr 1 (singular string).
        val diffSec = TimeUnit.MILLISECONDS.toSeconds(diffMillis)
        val diffMin = TimeUnit.MILLISECONDS.toMinutes(diffMillis)
        val diffHr = TimeUnit.MILLISECONDS.toHours(diffMillis)
        val diffDay = TimeUnit.MILLISECONDS.toDays(diffMillis)

        when {
            diffSec < 60 -> context.getString(R.string.txt_now)
            diffMin < 60 -> context.getString(R.string.txt_min, diffMin)
            diffHr == 1L -> context.getString(R.string.txt_hr, diffHr)
            diffHr < 24 -> context.getString(R.string.txt_hrs, diffHr)
            // diffDay counts elapsed 24-hour periods, not calendar days, so anything from 24 to 47
            // hours shows as yesterday with its time.
            diffDay == 1L -> {
                val timeFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
                context.getString(R.string.txt_yesterday, timeFormat.format(previous))
            }

            diffDay in 2..6 -> SimpleDateFormat("EEEE hh:mm a", Locale.getDefault()).format(previous)
            // Dates seven or more days old in the current year omit the year.
            currentCalendar.get(Calendar.YEAR) == previousCalendar.get(Calendar.YEAR) -> SimpleDateFormat("dd MMM hh:mm a", Locale.getDefault()).format(
                previous
            )

            else -> SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault()).format(previous)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        this
    }
}

fun String.toSmartTimeTbl(context: Context): String {
    return try {
        // This layout parses strings such as "Mon, 02 Jan 2023 10:00:00 UTC" after the "UTC"
        // suffix is removed, reading them as UTC. Day and month names are read in English.
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // Every "UTC" in the string is removed, not only a trailing one.
        val trimmed = this.replace("UTC", "").trim()
        // Output formatters below use the default zone, so a time parsed as UTC is shown in local
        // time.
        val date = format.parse(trimmed) ?: return trimmed

        val previous = date
        val currentCalendar = Calendar.getInstance()
        val previousCalendar = Calendar.getInstance().apply { time = previous }

        val diffMillis = currentCalendar.timeInMillis - previousCalendar.timeInMillis

        val diffSec = TimeUnit.MILLISECONDS.toSeconds(diffMillis)
        val diffMin = TimeUnit.MILLISECONDS.toMinutes(diffMillis)
        val diffHr = TimeUnit.MILLISECONDS.toHours(diffMillis)
        val diffDay = TimeUnit.MILLISECONDS.toDays(diffMillis)

        when {
            diffSec < 60 -> context.getString(R.string.txt_now)
            diffMin < 60 -> context.getString(R.string.txt_min, diffMin)
            diffHr == 1L -> context.getString(R.string.txt_hr, diffHr)
            diffHr < 24 -> context.getString(R.string.txt_hrs, diffHr)
            diffDay == 1L -> {
                val timeFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
                context.getString(R.string.txt_yesterday, timeFormat.format(previous))
            }

            diffDay in 2..6 -> SimpleDateFormat("EEEE hh:mm a", Locale.getDefault()).format(previous)
            currentCalendar.get(Calendar.YEAR) == previousCalendar.get(Calendar.YEAR) -> SimpleDateFormat("dd MMM hh:mm a", Locale.getDefault()).format(
                previous
            )

            else -> SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault()).format(previous)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        this
    }
}

fun String.toFormattedDate(
    inputPattern: String = "yyyy-MM-dd'T'HH:mm:ss",
    outputPattern: String = "dd MMM yyyy"
): String {
    return try {
        val inputFormat = SimpleDateFormat(inputPattern, Locale.getDefault())
        val outputFormat = SimpleDateFormat(outputPattern, Locale.getDefault())

        // parse throws ParseException on input that does not match, and the catch then returns the
        // original string.
        val date: Date = inputFormat.parse(this)
        return outputFormat.format(date)
    } catch (_: Exception) {
        this
    }
}
