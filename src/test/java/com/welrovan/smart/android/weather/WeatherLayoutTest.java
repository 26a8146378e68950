/*
 * Drives the real Launcher under Robolectric against a local WeatherServer to check the
 * home-screen weather widget from first load to the click that leaves it. setUp starts the server,
 * puts the address that start() returns into the "weather.api" system property, and prepares the
 * app through WeatherActivityTest.online and TestApps. Each test builds a Launcher and polls until
 * temp_view shows text. It then asserts on that text and clicks the WeatherLayout two parents
 * above temp_view. Location state comes only from Robolectric shadows: granted permissions, an
 * enabled GPS provider and, where needed, a last known fix built by fix().
 */
package com.welrovan.smart.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.TestApps;
import com.welrovan.smart.android.stubserver.weather.WeatherServer;
import com.welrovan.smart.android.weather.common.WeatherPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The desktop weather under the home screen's clock widget, from the running Launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeatherLayoutTest {
    /**
     * JUnit creates a new instance for each test method, so every test starts and stops its own
     * server.
     */
    private final WeatherServer server = new WeatherServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Set before any Launcher is built, and cleared in tearDown so no later test sees the
        // address of a stopped server.
        System.setProperty("weather.api", server.start());
        app = RuntimeEnvironment.getApplication();
        WeatherActivityTest.online(app);
        TestApps.registerAll(app);
        TestApps.markFirstLaunchDone(app);
    }

    @After
    public void tearDown() {
        // Undoes setUp in reverse order: the loader first, then the server, then the property that
        // pointed at it.
        TestApps.stopLoader();
        server.stop();
        System.clearProperty("weather.api");
    }

    @Test
    public void homeScreenShowsWeatherAndOpensTheWeatherScreen() throws Exception {
        // commit() writes synchronously, so the chosen city and coordinates are stored before the
        // Launcher below is built.
        app.getSharedPreferences("_weather", 0).edit().putString("city", "Paris").putString("country_code", "FR")
                .putFloat("latitude", 48.8534f).putFloat("longitude", 2.3488f).commit();
        // With permission granted and GPS on, the widget is expected to show a temperature rather
        // than the no_permission text that the second test checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // setup() runs create, start, postCreate, resume and visible, but the weather arrives
        // later, hence the polling.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Idles for up to 20 000 ms until temp_view exists and has any text; a false result fails
        // the test on timeout.
        assertTrue(TestApps.idleUntil(() -> {
            TextView temp = launcher.findViewById(R.id.temp_view);
            return temp != null && temp.getText().length() > 0;
        }, 20_000));
        TextView temp = launcher.findViewById(R.id.temp_view);
        assertEquals("10°C", temp.getText().toString());
        String icon = String.valueOf(launcher.findViewById(R.id.image_cloud).getContentDescription());
        assertTrue(icon, icon.equals("weather_icon_sunny") || icon.equals("weather_icon_cloudless")); // clear by day / night

        ((WeatherLayout) temp.getParent().getParent()).performClick();
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so this
        // reads the activity the click started.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutLocationPermissionTheClickAsksAndTheGrantOpensTheWeatherScreen() throws Exception {
        // No location permission is granted here, so the widget is expected to show the
        // no_permission string instead of a temperature.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertTrue(TestApps.idleUntil(() -> {
            TextView temp = launcher.findViewById(R.id.temp_view);
            return temp != null && temp.getText().length() > 0;
        }, 20_000));
        TextView temp = launcher.findViewById(R.id.temp_view);
        assertEquals(app.getString(R.string.no_permission), temp.getText().toString());

        ((WeatherLayout) temp.getParent().getParent()).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        // The request code must be the same one that is passed back to onRequestPermissionsResult
        // below.
        assertEquals(985, request.requestCode);
        // Robolectric records the permission prompt as a started activity; reading it here also
        // takes it off the queue, so the later read returns the weather screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(launcher).getNextStartedActivity().getAction());

        // Robolectric neither grants permissions nor calls back by itself, so the grant goes to
        // the shadow first and the result is delivered by hand.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // One PERMISSION_GRANTED for each of the two location permissions the request is expected
        // to carry.
        launcher.onRequestPermissionsResult(985, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * A GPS location at the given coordinates, stamped with the current time rather than zero.
     */
    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    @Config(shadows = WeatherActivityTest.JapanGeocoder.class)
    public void withNoCityChosenTheWeatherScreenFollowsTheDevicesFix() throws Exception {
        // Unlike the first test, no city is stored, so the place shown must come from the last
        // known GPS fix set below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Example: the fix 35.68, 139.70 is expected to appear as "Tokyo, JP" on the weather
        // screen.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.68, 139.70));

        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertTrue(TestApps.idleUntil(() -> {
            TextView temp = launcher.findViewById(R.id.temp_view);
            return temp != null && temp.getText().length() > 0;
        }, 20_000));
        // the desktop weather has fetched (and cached) the fix's place; its click opens the screen
        ((WeatherLayout) launcher.findViewById(R.id.temp_view).getParent().getParent()).performClick();
        // Robolectric only records started activities, so the Launcher's intent is replayed into a
        // new WeatherActivity.
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        TextView city = weather.findViewById(R.id.tv_city_name);
        assertTrue(TestApps.idleUntil(() -> "Tokyo, JP".contentEquals(city.getText()), 10_000));
        // Following the device's fix should leave the use-location setting switched on.
        assertTrue(WeatherPreference.isUseLocationEnabled(app));

        // the device moves; a refresh follows the new fix
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(34.69, 135.50));
        // The refresh must read the new fix, 34.69, 135.50, which is expected to appear as "Osaka,
        // JP".
        weather.findViewById(R.id.ib_refresh).performClick();
        assertTrue(TestApps.idleUntil(() -> "Osaka, JP".contentEquals(city.getText()), 10_000));
        // The setting stays on after the device moves.
        assertTrue(WeatherPreference.isUseLocationEnabled(app));
    }
}
