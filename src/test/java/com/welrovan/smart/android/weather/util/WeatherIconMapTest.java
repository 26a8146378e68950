/*
 * Checks WeatherIconMap's lookups from a numeric weather id and a boolean flag. getIconOpen gives
 * the glyph text, convertWeatherType gives a BaseDrawer.Type, and getOpenWatherTag gives a theme
 * icon tag. The 801 case shows that true means night.
 */
package com.welrovan.smart.android.weather.util;

import static org.junit.Assert.assertEquals;

import com.welrovan.smart.android.weather.widget.dynamicweather.BaseDrawer;

import org.junit.Test;

/** Weather id to glyph, background type and theme icon tag. */
public class WeatherIconMapTest {

    @Test
    public void mapsIdsToGlyphTypeAndTag() {
        assertEquals("\uf02e", WeatherIconMap.getIconOpen(800, true));
        assertEquals("\uf00d", WeatherIconMap.getIconOpen(800, false));
        assertEquals(BaseDrawer.Type.RAIN_N, WeatherIconMap.convertWeatherType(501, true));
        // 801 (few clouds): the clear-night tag at night, the overcast tag by day
        assertEquals("weather_icon_cloudless", WeatherIconMap.getOpenWatherTag(801, true));
        assertEquals("weather_icon_overcast", WeatherIconMap.getOpenWatherTag(801, false));
        assertEquals("weather_icon_hurricane", WeatherIconMap.getOpenWatherTag(902, false));
    }
}
