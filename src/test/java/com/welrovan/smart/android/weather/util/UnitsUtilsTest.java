/*
 * Checks that the choice saved by WeatherPreference.saveTemperatureUnit (true for metric) decides
 * how UnitsUtils shows Fahrenheit temperatures and visibility given in metres. Both halves share
 * one application context, so the second save replaces the first.
 */
package com.welrovan.smart.android.weather.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welrovan.smart.android.weather.common.WeatherPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The °C / °F choice decides how the API's Fahrenheit values are shown. */
@RunWith(RobolectricTestRunner.class)
public class UnitsUtilsTest {

    @Test
    public void showsTemperatureAndVisibilityInChosenUnits() {
        Context context = RuntimeEnvironment.getApplication();
        WeatherPreference.saveTemperatureUnit(context, true);
        assertEquals(Units.METRIC, UnitsUtils.INSTANCE.getPreferredUnits(context));
        // (68 − 32) × 5 / 9 = 20, so 68°F is shown as 20°C.
        assertEquals("20°C", UnitsUtils.INSTANCE.getTemperatureInt(68.0, context) + UnitsUtils.INSTANCE.getDegreesUnits(context));
        assertEquals("10 km", UnitsUtils.INSTANCE.visibilityToUnit(10000, context));

        WeatherPreference.saveTemperatureUnit(context, false);
        assertEquals("68°F", UnitsUtils.INSTANCE.getTemperatureInt(68.0, context) + UnitsUtils.INSTANCE.getDegreesUnits(context));
        // 10 000 m is 10 km, about 6.21 mi, which is shown with one decimal place as 6.2 mi.
        assertEquals("6.2 mi", UnitsUtils.INSTANCE.visibilityToUnit(10000, context));
    }
}
