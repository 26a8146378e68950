/*
 * Runs WeatherActivity against a local WeatherServer, whose address is passed through the
 * weather.api system property, with Wi-Fi reported as connected. The city, coordinates, last
 * update time and cached response live in the "_weather" preferences, which the tests seed and
 * read back. Fetches complete asynchronously, so waitFor alternately drains the main looper and
 * sleeps until a condition holds or ten seconds pass. Cases cover a saved city, search, location
 * with a shadowed geocoder, pull to refresh, unit switching, a fresh cache reused without
 * fetching, and a fetch error without cache.
 */
package com.welrovan.smart.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.stubserver.weather.WeatherServer;
import com.welrovan.smart.android.weather.common.WeatherPreference;
import com.welrovan.smart.android.weather.widget.PullRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The weather screen against the stand-in weather server (weather.api). */
@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {
    private final WeatherServer server = new WeatherServer();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // server.start returns the address the app reads from weather.api, and it is set before
        // any activity exists so the first fetch goes to it.
        System.setProperty("weather.api", server.start());
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("_weather", 0);
        // isWeatherChanged is static and would otherwise carry over from an earlier test's unit
        // switch.
        WeatherActivity.isWeatherChanged = false;
        online(app);
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps later tests from sending requests to a server that is
        // already stopped.
        System.clearProperty("weather.api");
    }

    /** Wi-Fi up (the code counts only cellular, Wi-Fi and Ethernet transports). */
    static void online(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Attaching Wi-Fi capabilities to the current active network makes it count as online.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Sleeping gives background work time between idles, and the loop ends early once done is
        // true.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so a timeout fails with "timed out"
        // instead of passing silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void saveCity(String name, String cc, float lat, float lon) {
        // commit writes synchronously, so the values are stored before the activity reads them.
        prefs.edit().putString("city", name).putString("country_code", cc)
                .putFloat("latitude", lat).putFloat("longitude", lon).commit();
    }

    private WeatherActivity start() {
        return Robolectric.buildActivity(WeatherActivity.class).setup().get();
    }

    @Test
    public void savedCityIsFetchedAndShown() throws Exception {
        saveCity("Paris", "FR", 48.8534f, 2.3488f);
        WeatherActivity a = start();
        waitFor(() -> text(a, R.id.tv_now_temp).length() > 0);
        assertEquals("Paris, FR", text(a, R.id.tv_city_name));
        assertEquals("10°C", text(a, R.id.tv_now_temp));
        assertEquals("Clear", text(a, R.id.tv_now_condition));
        assertTrue(prefs.getLong("last_update", 0) > 0);
    }

    @Test
    public void searchedCityIsSelectedAndShown() throws Exception {
        saveCity("Paris", "FR", 48.8534f, 2.3488f);
        WeatherActivity a = start();
        waitFor(() -> text(a, R.id.tv_now_temp).length() > 0);
        a.findViewById(R.id.ib_search).performClick();
        RecyclerView rv = a.findViewById(R.id.search_recycler_view);
        // With an empty query the list shows one row, the saved city.
        waitFor(() -> rv.getAdapter().getItemCount() == 1); // the saved city's row
        ((SearchView) a.findViewById(R.id.search_view)).setQuery("Lond", false);
        waitFor(() -> rv.getAdapter().getItemCount() == 2); // London GB and London CA
        // The RecyclerView is measured and laid out by hand at 1000 by 2000, so its first child
        // view exists to be clicked.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        rv.getChildAt(0).performClick();
        // Choosing a result hides the search panel at once, and the new city's weather arrives
        // later.
        assertEquals(View.GONE, a.findViewById(R.id.search_root).getVisibility());
        waitFor(() -> text(a, R.id.tv_city_name).startsWith("London"));
        assertEquals("London, GB", text(a, R.id.tv_city_name));
        assertEquals("8°C", text(a, R.id.tv_now_temp));
        // Picking a searched city saves it as the city and turns location use off.
        assertEquals("London", prefs.getString("city", ""));
        assertFalse(WeatherPreference.isUseLocationEnabled(app));
    }

    /** The platform geocoder's answer for the test: Japan. */
    @Implements(Geocoder.class)
    public static class JapanGeocoder {
        /**
         * Whatever coordinates are asked for, one address with country code JP is returned, and
         * max is ignored.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.US);
            address.setCountryCode("JP");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = JapanGeocoder.class)
    public void currentLocationIsDetectedAndShown() throws Exception {
        // With both permissions granted, GPS enabled and a last known location stamped now, the
        // activity can find the device position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(35.68);
        loc.setLongitude(139.70);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        WeatherActivity a = start();
        waitFor(() -> text(a, R.id.tv_city_name).length() > 0);
        // The label pairs the city name with the JP country code that JapanGeocoder returns.
        assertEquals("Tokyo, JP", text(a, R.id.tv_city_name));
        assertEquals("9°C", text(a, R.id.tv_now_temp));
        assertTrue(WeatherPreference.isUseLocationEnabled(app));
    }

    @Test
    public void pullInManualModeReloadsTheCityAndStopsTheSpinner() throws Exception {
        saveCity("Paris", "FR", 48.8534f, 2.3488f);
        WeatherActivity a = start();
        waitFor(() -> text(a, R.id.tv_now_temp).length() > 0);
        prefs.edit().putLong("last_update", 0).commit(); // stale: the reload fetches
        PullRefreshLayout pull = a.findViewById(R.id.swipe_refresh);
        // SwipeRefreshLayout keeps its listener in the private mListener field. The test reads it
        // by reflection and, after showing the spinner with setRefreshing(true), calls onRefresh
        // as a pull would.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(pull)).onRefresh();
        // Done means a new fetch stored a timestamp and the activity stopped the spinner.
        waitFor(() -> prefs.getLong("last_update", 0) > 0 && !pull.isRefreshing());
        // A manual refresh keeps the saved city rather than switching to location use.
        assertFalse(WeatherPreference.isUseLocationEnabled(app));
        assertEquals("Paris, FR", text(a, R.id.tv_city_name));
    }

    @Test
    public void unitsSwitchRedrawsInFahrenheit() throws Exception {
        saveCity("Paris", "FR", 48.8534f, 2.3488f);
        WeatherActivity a = start();
        waitFor(() -> text(a, R.id.tv_now_temp).length() > 0);
        ((ToggleButton) a.findViewById(R.id.chkState)).setChecked(false);
        assertEquals("50°F", text(a, R.id.tv_now_temp));
        assertEquals("imperial", WeatherPreference.getTemperatureUnit(app));
        assertTrue(WeatherActivity.isWeatherChanged);
    }

    @Test
    public void cacheWithinItsLifetimeIsShownWithItsOwnTime() throws Exception {
        // the framework's clock (relative times) at the real time
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        long now = System.currentTimeMillis();
        // The cache is thirty minutes old, inside its lifetime, so it is shown without a new
        // fetch.
        long taken = now - 30 * 60 * 1000L;
        saveCity("Paris", "FR", 48.8534f, 2.3488f);
        // The cached temp 100.4 appears below as 38°C, which matches (100.4 − 32) × 5 / 9 = 38,
        // while the server would have answered 10°C.
        prefs.edit().putLong("last_update", taken).putString("cache", "{\"coord\":{\"lon\":2.3488,\"lat\":48.8534},"
                + "\"weather\":[{\"id\":800,\"main\":\"Clear\",\"description\":\"clear sky\"}],"
                + "\"main\":{\"temp\":100.4,\"feels_like\":100.4,\"humidity\":20},\"visibility\":10000,"
                + "\"wind\":{\"speed\":1,\"deg\":0},\"clouds\":{\"all\":0},\"dt\":" + taken / 1000
                + ",\"sys\":{\"country\":\"FR\",\"sunrise\":0,\"sunset\":0},\"timezone\":3600,\"name\":\"Paris\"}").commit();
        WeatherActivity a = start();
        waitFor(() -> text(a, R.id.tv_now_temp).length() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("38°C", text(a, R.id.tv_now_temp)); // the kept answer, not the server's 10°C
        // last_update is unchanged, showing no fetch replaced the cache.
        assertEquals(taken, prefs.getLong("last_update", 0));
        // The relative time is measured against the framework clock set to real time above, and
        // taken is 30 × 60 × 1000 ms before now.
        assertEquals("30 minutes ago", text(a, R.id.tv_update_time));
    }

    @Test
    public void fetchErrorWithoutCacheAsksToTryLaterAndCloses() throws Exception {
        // In this test the server answers these coordinates with an error, and there is no cache
        // to fall back to.
        saveCity("Atlantis", "", 10f, 10f);
        WeatherActivity a = start();
        // the latest dialog after the loading one
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Please try after some time".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the try-later dialog finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
