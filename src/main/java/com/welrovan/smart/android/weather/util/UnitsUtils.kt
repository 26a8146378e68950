/*
 * Formats the API's imperial readings for display. The saved unit is checked on every call, so a
 * changed setting applies to the next string.
 */
package com.welrovan.smart.android.weather.util

import android.content.Context
import com.welrovan.smart.android.weather.common.WeatherPreference
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Unit conversions for the weather screen. The API answers in imperial units (°F); the user's
 * choice (WeatherPreference) decides what is shown.
 */
object UnitsUtils {
    private val compass = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    fun getPreferredUnits(context: Context): Units =
        if (WeatherPreference.getTemperatureUnit(context) == "metric") Units.METRIC else Units.IMPERIAL

    /** Whole degrees in the preferred unit, from a Fahrenheit value: 68 gives "20" in metric. */
    fun getTemperatureInt(fahrenheit: Double?, context: Context): String {
        // A missing reading shows as "-". Rounding goes half up, so 33 °F, which is 0.56 °C, shows
        // "1".
        val f = fahrenheit ?: return "-"
        val value = if (getPreferredUnits(context) == Units.METRIC) (f - 32) * 5 / 9 else f
        return value.roundToInt().toString()
    }

    fun getDegreesUnits(context: Context): String =
        if (getPreferredUnits(context) == Units.METRIC) "°C" else "°F"

    /** Visibility given in metres: "10 km" / "800 m" in metric, "6.2 mi" in imperial. */
    fun visibilityToUnit(metres: Int, context: Context): String =
        if (getPreferredUnits(context) == Units.METRIC) {
            // 10000 m formats as "10.0 km", and the regex strips the zero after either decimal
            // separator to give "10 km"; 1500 m stays "1.5 km".
            if (metres >= 1000) String.format(Locale.getDefault(), "%.1f km", metres / 1000.0)
                .replace(Regex("[.,]0 km$"), " km")
            else "$metres m"
        } else {
            String.format(Locale.getDefault(), "%.1f mi", metres / 1609.344)
        }

    /** Compass point of a direction in degrees: 0 gives "N", 90 "E", 225 "SW". */
    fun getAngle(degrees: Double): String {
        // Negative angles are wrapped first, so -45 maps to 315 and "NW". 350 rounds to index 8,
        // which % 8 brings back to "N".
        val index = (((degrees % 360) + 360) % 360 / 45.0).roundToInt() % 8
        return compass[index]
    }
}
