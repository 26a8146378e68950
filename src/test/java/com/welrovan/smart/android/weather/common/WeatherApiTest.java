package com.welrovan.smart.android.weather.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.welrovan.smart.android.stubserver.weather.WeatherServer;
import com.welrovan.smart.android.weather.models.OneCallResults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** W1/W3 data path: WeatherApi against the stand-in weather server. */
@RunWith(RobolectricTestRunner.class)
public class WeatherApiTest {
    private final WeatherServer server = new WeatherServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        System.setProperty("weather.api", server.start());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("weather.api");
    }

    private WeatherApi.WeatherResult fetch(boolean reload, double lat, double lon, String city) throws InterruptedException {
        WeatherApi.WeatherResult[] result = new WeatherApi.WeatherResult[1];
        WeatherApi.INSTANCE.fetchWeather(context, reload, lat, lon, "", city, r -> result[0] = r);
        long deadline = System.currentTimeMillis() + 10_000;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result[0];
    }

    @Test
    public void fetchByCityStoresAnswerAndTime() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("_weather", 0);
        long before = System.currentTimeMillis();
        WeatherApi.WeatherResult.Success success = (WeatherApi.WeatherResult.Success) fetch(true, 0, 0, "London");
        assertFalse(success.getFromCache());
        assertEquals("London", success.getData().getName());
        assertEquals(46.4, success.getData().getMain().getTemp(), 0.01); // Fahrenheit
        assertEquals(803, success.getData().getWeather().get(0).getId());
        assertTrue(prefs.getLong("last_update", 0) >= before);

        // without reload the stored answer comes back
        WeatherApi.WeatherResult.Success cached = (WeatherApi.WeatherResult.Success) fetch(false, 0, 0, "London");
        assertTrue(cached.getFromCache());
        OneCallResults cache = WeatherApi.INSTANCE.getCachedResult(context, false);
        assertEquals("London", cache.getName());
    }

    @Test
    public void fetchByCoordinatesGivesNearestPlace() throws Exception {
        WeatherApi.WeatherResult.Success success = (WeatherApi.WeatherResult.Success) fetch(true, 48.86, 2.35, null);
        assertEquals("Paris", success.getData().getName());
        assertEquals("FR", success.getData().getSys().getCountry());
    }

    @Test
    public void unknownCityIsAnErrorAndKeepsTime() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("_weather", 0);
        prefs.edit().putLong("last_update", 1234L).commit();
        WeatherApi.WeatherResult result = fetch(true, 0, 0, "Atlantis");
        assertEquals("city not found", ((WeatherApi.WeatherResult.Error) result).getMessage());
        assertEquals(1234L, prefs.getLong("last_update", 0));
    }
}
