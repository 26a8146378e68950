/*
 * Formats and compares times for a place given by its fixed UTC offset in seconds.
 */
package com.welrovan.smart.android.weather.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Local time of a forecast place, given as the API's UTC offset in seconds. */
object CalendarUtils {

    /**
     * Compares in milliseconds with the device's offset at this moment, daylight saving included;
     * for example, 3600 s must equal 3,600,000 ms.
     */
    fun isSameTimeZone(offsetSeconds: Int): Boolean =
        TimeZone.getDefault().getOffset(System.currentTimeMillis()) == offsetSeconds * 1000

    /** The place's current time, e.g. "Mon, 14:05". */
    fun getFullTime(offsetSeconds: Int): String {
        val format = SimpleDateFormat("EEE, HH:mm", Locale.getDefault())
        format.timeZone = SimpleTimeZone(offsetSeconds * 1000, "place")
        return format.format(Date())
    }
}
