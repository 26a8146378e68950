/*
 * Shows the current weather for a saved city or for the device location, and lets the user search
 * for other cities. onCreate wires the views and shows any cached result, and initSearch, through
 * loadLastWeather, starts a fetch for the stored city. Location work passes through permission
 * checks, provider checks and the Play services settings check. A fix then reaches
 * mLocationListener and onLocationFound, which either reuses the cache or calls reload(coord,
 * city). reload picks a cache lifetime from the distance moved, calls WeatherApi, and
 * updateCurrentWeather renders the result; the "_weather" preferences (city, country_code,
 * latitude, longitude, last_update) are shared state read by most methods.
 */
package com.welrovan.smart.android.weather;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationListenerCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.welrovan.smart.android.common.ExtensionKt;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.weather.common.CalendarUtils;
import com.welrovan.smart.android.weather.common.Constants;
import com.welrovan.smart.android.weather.common.WeatherApi;
import com.welrovan.smart.android.weather.common.WeatherPreference;
import com.welrovan.smart.android.weather.models.Main;
import com.welrovan.smart.android.weather.models.OneCallResults;
import com.welrovan.smart.android.weather.models.Weather;
import com.welrovan.smart.android.weather.util.CloudDatabaseHelper;
import com.welrovan.smart.android.weather.util.DatabaseUtils;
import com.welrovan.smart.android.weather.util.DatabaseUtils.City;
import com.welrovan.smart.android.weather.util.Units;
import com.welrovan.smart.android.weather.util.UnitsUtils;
import com.welrovan.smart.android.weather.util.WeatherIconMap;
import com.welrovan.smart.android.weather.widget.PullRefreshLayout;
import com.welrovan.smart.android.weather.widget.SunWindView;
import com.welrovan.smart.android.weather.widget.dynamicweather.BaseDrawer;
import com.welrovan.smart.android.weather.widget.dynamicweather.WeatherView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherActivity extends LocalizationFragmentActivity implements Constants {
    /**
     * Static, so the loaded font is shared by every instance in the process instead of being
     * rebuilt per activity.
     */
    public static Typeface typeface;
    // permission code to request Location permissions
    private static final int REQUEST_LOCATION = 1;
    /**
     * Request codes for onActivityResult. 214 comes back from the Play services settings dialog,
     * 516 from the system location source screen, and 517 from the app details screen opened for a
     * denied permission.
     */
    private static final int REQUEST_CHECK_SETTINGS = 214;
    private static final int REQUEST_ENABLE_GPS = 516;
    private static final int REQUEST_ENABLE_PERMISSION = 517;
    /**
     * 30 * 1000 = 30,000 ms. Both gpsRequestLocation and networkRequestLocation wait this long
     * before they fall back to a last known fix or to continuous updates.
     */
    private static final long LOCATION_TIMEOUT_IN_MS = 30 * 1000;


    /**
     * Loads the weather icon font from assets on the first call and returns the cached static copy
     * on every later call. onCreate calls it before inflating the layout, so the font is ready for
     * views that need it.
     */
    public static Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "font/weathericons-regular-webfont.ttf");
        }
        return typeface;
    }

    private SunWindView todayView;
    private WeatherView mDynamicWeather;

    /**
     * The result currently on screen. It is replaced before each updateCurrentWeather call, and
     * whether it is null decides if the progress dialogs can be dismissed with back.
     */
    public OneCallResults mWeather;
    private LocationManager mLocationManager;
    private AlertDialog mProgressDialog;
    private PullRefreshLayout mRefreshLayout;
    private SearchCityAdapter mSearchCityAdapter;
    /**
     * Backing list for search suggestions. It is cleared and filled in place, then handed to
     * submitItems, which copies it so the differ always receives a new list.
     */
    private List<City> mCites;

    private SharedPreferences sharedPreferences = null;

    /**
     * Lazily opens the private "_weather" file. Several methods call this getter first and then
     * read the sharedPreferences field directly, which works only because the getter has already
     * set that field.
     */
    private SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("_weather", MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * Scales by display density and rounds, e.g. 180 dp at density 2.75 gives 495.0, which rounds
     * to 495 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Set in onDestroy. Every delayed runnable and the fetch callback check it so they do not
     * touch views after the activity is gone.
     */
    private boolean isDestroyed = false;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTypeface(this);
        setContentView(R.layout.activity_weather);
        this.mRefreshLayout = findViewById(R.id.swipe_refresh);
        NestedScrollView scrollView = findViewById(R.id.w_WeatherScrollView);
        View view = findViewById(R.id.header);
        WeatherApi.INSTANCE.setLoadedApi(false);
        // Header fade range. On a density-2 screen maxHeight is 360 px and maxElevation is 8 px.
        int maxHeight = dpToPx(180);
        int maxElevation = dpToPx(4);
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (nestedScrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Pull-to-refresh is enabled only when the scroll view cannot scroll further up, i.e.
            // it sits at the top, so a downward scroll gesture is not taken as a refresh.
            this.mRefreshLayout.setEnabled(!nestedScrollView.canScrollVertically(-1));
            float min = Math.min(scrollY, maxHeight);
            float progress = min / (maxHeight * 1.0f);
            // progress is clamped to 0..1. For example, scrollY 180 with maxHeight 360 gives
            // progress 0.5, alpha (int) 75.0 = 75 and elevation 4 px; any scroll past maxHeight
            // stays at alpha 150.
            view.setBackgroundColor(Color.argb((int) (progress * 150.0f), 0, 0, 0));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setElevation(maxElevation * progress);
            }
        });
        sharedPreferences = getSharedPreferences("_weather", MODE_PRIVATE);
        this.todayView = findViewById(R.id.astro_view);
        this.mDynamicWeather = findViewById(R.id.dynamic_view);
        ToggleButton chkEnable = findViewById(R.id.chkState);
        // Checked means metric units. The listener stores the new choice and re-renders the cached
        // result so the temperatures switch units without a network call.
        chkEnable.setChecked(UnitsUtils.INSTANCE.getPreferredUnits(getApplicationContext()) == Units.METRIC);
        chkEnable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            WeatherPreference.saveTemperatureUnit(getApplicationContext(), isChecked);
            OneCallResults weatherResponse = WeatherApi.INSTANCE.getCachedResult(this, false);
            if (weatherResponse != null) {
                mWeather = weatherResponse;
                updateCurrentWeather(null);
            }
            // Raised after any unit change, whether or not a cached result was re-rendered. This
            // class only sets it; it is never cleared here.
            isWeatherChanged = true;
        });

        findViewById(R.id.ib_refresh).setOnClickListener(view1 -> reload());
        mDynamicWeather.setDrawerType(BaseDrawer.Type.UNKNOWN_D);
        // The refresh button and the pull gesture share the same entry point, reload(), which
        // picks location mode or saved-city mode.
        mRefreshLayout.setOnRefreshListener(WeatherActivity.this::reload);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // initSearch runs first because it builds the adapter and, through loadLastWeather, starts
        // a fetch. loadFromCacheOnly then shows any stored result straight away, without network
        // or location work.
        initSearch();
        loadFromCacheOnly();

    }


    @Override
    protected void onResume() {
        super.onResume();
        mDynamicWeather.onResume();
    }

    @Override
    protected void onPause() {
        mDynamicWeather.onPause();
        super.onPause();
    }


    @Override
    protected void onStop() {
        // Dismisses a visible dialog, stops location updates and clears the refresh indicator.
        // Pending requests would otherwise keep calling the listener while the activity is
        // stopped. Errors from removeUpdates are ignored.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        try {
            if (mLocationManager != null)
                LocationManagerCompat.removeUpdates(mLocationManager, mLocationListener);
        } catch (Exception e) {
            // empty
        }

        if (mRefreshLayout != null) mRefreshLayout.setRefreshing(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closes the city search database opened in initSearch and sets isDestroyed before the
        // weather view is torn down, so late callbacks see the flag.
        CloudDatabaseHelper.INSTANCE.close();
        isDestroyed = true;
        mDynamicWeather.onDestroy();
        super.onDestroy();
    }

    /**
     * Renders mWeather into the header views. city is non-null only for a fresh fetch that
     * supplies a name, and it also sets the shown update time to now. A null city uses the
     * response name and its dt. Nothing happens if there is no weather entry.
     */
    private void updateCurrentWeather(String city) {
        if (mWeather == null || mWeather.getWeather() == null || mWeather.getWeather().isEmpty()) {
            return;
        }
        Weather currWeather = mWeather.getWeather().get(0);
        // Day or night comes from the response's sunrise and sunset, and it selects both the
        // animated drawer type and the icon glyph.
        boolean night = WeatherIconMap.isNight(mWeather.getSys().getSunrise(), mWeather.getSys().getSunset());
        BaseDrawer.Type weatherictype = WeatherIconMap.convertWeatherType(currWeather.getId(), night);
        mDynamicWeather.setDrawerType(weatherictype);
        todayView.setData(mWeather, night);
        Main today = mWeather.getMain();
        // The local time label is left empty when the city shares the device time zone. Otherwise
        // it shows the local string, a colon and the city's full time.
        if (CalendarUtils.INSTANCE.isSameTimeZone(mWeather.getTimezone())) {
            setText(R.id.tv_now_time, "");
        } else {
            setText(R.id.tv_now_time, getResources().getString(R.string.local) + ":" + CalendarUtils.INSTANCE.getFullTime(mWeather.getTimezone()));
        }
        setText(R.id.tv_now_condition, currWeather.getMain());
        setText(R.id.tv_now_condition_desc, currWeather.getDescription());
        setText(R.id.tv_now_temp, UnitsUtils.INSTANCE.getTemperatureInt(today.getTemp(), this) + UnitsUtils.INSTANCE.getDegreesUnits(this));
        setText(R.id.tv_now_real_feel, "\uf055 " + UnitsUtils.INSTANCE.getTemperatureInt(today.getFeelsLike(), this) + UnitsUtils.INSTANCE.getDegreesUnits(this));
        setText(R.id.tv_now_rain, getString(R.string.icon_cloudiness) + " " + mWeather.getClouds().getAll() + getString(R.string.percent_sign));
        setText(R.id.tv_now_icon, WeatherIconMap.getIconOpen(currWeather.getId(), night));
        setText(R.id.tv_now_visibility, "\uf075 " + UnitsUtils.INSTANCE.visibilityToUnit(mWeather.getVisibility(), this));
        setText(R.id.tv_now_humidity, getString(R.string.icon_humidity) + " " + ((int) today.getHumidity().doubleValue()) + getString(R.string.percent_sign));
        // Also stores the coordinates and name through updateCity, so the next reload compares
        // distance against this point.
        updateCity(mWeather.getCoord().getLat(), mWeather.getCoord().getLon(), city != null ? city : mWeather.getName());
        // dt is in seconds and is multiplied by 1000 for DateUtils, e.g. dt 3600 becomes 3,600,000
        // ms. A fresh city fetch uses the current time instead.
        if (city != null) {
            setText(R.id.tv_update_time, DateUtils.getRelativeTimeSpanString(System.currentTimeMillis()).toString());
        } else {
            setText(R.id.tv_update_time, DateUtils.getRelativeTimeSpanString(mWeather.getDt() * 1000L).toString());
        }
    }


    /**
     * Shows the stored city and country code joined with ", " only when both are present. For
     * example, "Paris" and "FR" give "Paris, FR", and "Paris" with an empty code gives "Paris". It
     * also stops the refresh indicator, since it is the last step of updateCity.
     */
    @SuppressLint("SetTextI18n")
    private void setCity() {
        String city = getSharedPreferences().getString("city", "");
        String country = sharedPreferences.getString("country_code", "");
        String cityName = (!city.isEmpty() && !country.isEmpty()) ?
                city + ", " + country :
                city + "" + country;
        setText(R.id.tv_city_name, cityName);
        mRefreshLayout.setRefreshing(false);
    }


    /**
     * Persists the coordinates and city name and then refreshes the title. Only in location mode
     * is the Geocoder asked for a country code; in saved-city mode the previously stored
     * country_code is kept.
     */
    private void updateCity(final double lat, final double lon, final String city) {
        // Saved-city mode: the values are written with apply on the calling thread, and the title
        // is shown at once.
        if (!WeatherPreference.isUseLocationEnabled(getApplicationContext())) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putFloat("latitude", (float) lat);
            editor.putFloat("longitude", (float) lon);
            editor.putString("city", city);
            editor.apply();
            setCity();
            return;
        }
        // Geocoding blocks, so it runs on the IO executor. The title update is then posted back to
        // the main thread.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            try {
                SharedPreferences.Editor editor = getSharedPreferences().edit();
                Geocoder geo = new Geocoder(WeatherActivity.this, Locale.getDefault());
                List<Address> listAddresses = geo.getFromLocation(lat, lon, 1);
                // city and country_code are stored only when the Geocoder returns an address. The
                // coordinates are always stored, even if the lookup throws before this point is
                // reached.
                if (!listAddresses.isEmpty()) {
                    String country = listAddresses.get(0).getCountryCode();
                    editor.putString("city", city);
                    editor.putString("country_code", country);
                }
                editor.putFloat("latitude", (float) lat);
                editor.putFloat("longitude", (float) lon);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the try block, so the title is refreshed whether or not geocoding
            // succeeded.
            AppExecutors.INSTANCE.executeOnMainThread(this::setCity);
        });
    }


    /**
     * Back first closes the search overlay if it is open, and only otherwise follows the default
     * back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.search_root).getVisibility() == View.VISIBLE) {
            findViewById(R.id.search_root).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Ignores ids that are missing or are not TextViews, so callers can set text without checking
     * the view type.
     */
    private void setText(int id, String text) {
        View view = findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    /**
     * Pushes the view below the status bar by its height. The view's parent must use
     * FrameLayout.LayoutParams, or the cast fails.
     */
    private void updateStatusMargin(View view) {
        FrameLayout.LayoutParams statusParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        statusParams.topMargin = ExtensionKt.getStatusBarHeight(this);
        view.setLayoutParams(statusParams);
    }

    /**
     * Builds the suggestion list and adapter, pads the header and search overlay below the status
     * bar, and connects the search view to the database-backed filter. It ends by calling
     * loadLastWeather, which selects the stored city and starts its fetch.
     */
    private void initSearch() {
        RecyclerView recyclerView = findViewById(R.id.search_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mCites = new ArrayList<>();
        recyclerView.setAdapter(mSearchCityAdapter = new SearchCityAdapter(this, mCites));
        updateStatusMargin(findViewById(R.id.swipe_refresh));
        findViewById(R.id.header).setPadding(0, ExtensionKt.getStatusBarHeight(this), 0, 0);
        findViewById(R.id.search_root).setPadding(0, ExtensionKt.getStatusBarHeight(this), 0, 0);
        SearchView searchView = findViewById(R.id.search_view);
        // Without a search view the method stops here, so no search listeners are set, the
        // database is not initialised and loadLastWeather does not run.
        if (searchView == null) return;
        // Opening search clears the previous query and results and shows only the last used city
        // as a suggestion.
        findViewById(R.id.ib_search).setOnClickListener(view -> {
            findViewById(R.id.search_root).setVisibility(View.VISIBLE);
            searchView.setQuery("", false);
            mCites.clear();
            searchView.setIconified(false);
            loadLastFoundCity();
            mSearchCityAdapter.submitItems(mCites);
        });
        // The database must be initialised before any query, because every filter pass calls
        // searchCity on the same helper.
        CloudDatabaseHelper.INSTANCE.init(this);
        searchView.setQueryHint(getString(R.string.hint_activity_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // Queries of two or more characters are searched. A single character or an empty
                // string clears the list, e.g. "P" shows nothing while "Pa" searches.
                if (query.length() > 1) {
                    mSearchCityAdapter.getFilter().filter(query);
                } else {
                    mCites.clear();
                    mSearchCityAdapter.submitItems(mCites);
                }
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                if (newText.length() > 1) {
                    mSearchCityAdapter.getFilter().filter(newText);
                } else {
                    mCites.clear();
                    mSearchCityAdapter.submitItems(mCites);
                }
                return true;
            }
        });
        searchView.setOnCloseListener(() -> {
            findViewById(R.id.search_root).setVisibility(View.GONE);
            return false;
        });
        // Called last, after the adapter and the database are ready, because it may select a city
        // and start a reload.
        loadLastWeather();
    }

    /**
     * True while a GPS single update is pending. mLocationListener clears it, and the timeout in
     * gpsRequestLocation uses it to tell whether a fix arrived.
     */
    private boolean loading = false;
    /**
     * Asks for one GPS fix on the current looper and schedules a 30,000 ms timeout. If no fix
     * arrived by then, it uses the last best location, or failing that starts continuous GPS
     * updates. Without fine location permission it does nothing.
     */
    public void gpsRequestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                mRefreshLayout.setRefreshing(true);
                Looper looper = Looper.myLooper();
                // Removes any earlier registration of the same listener first, so only one request
                // feeds onLocationFound.
                LocationManagerCompat.removeUpdates(mLocationManager, mLocationListener);
                mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, looper);
                loading = true;
                Handler handler = new Handler(looper);
                // The timeout always removes updates. It returns early when the listener has
                // already handled a fix (loading false) or when the activity is destroyed.
                handler.postDelayed(() -> {
                    if (isDestroyed) return;
                    LocationManagerCompat.removeUpdates(mLocationManager, mLocationListener);
                    if (!loading) return;
                    Location location = WeatherApi.INSTANCE.getLastBestLocation(this);
                    if (location != null) {
                        mRefreshLayout.setRefreshing(false);
                        mLocationListener.onLocationChanged(location);
                    } else
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);

                }, LOCATION_TIMEOUT_IN_MS);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Decides between the cache and a new fetch for a fix. A fresh fetch also switches the app
     * into location mode, so later refreshes follow the device. Offline it only clears the
     * progress UI and shows a toast.
     */
    private void onLocationFound(Location location) {
        try {
            boolean isNetworkAvailable = ExtensionKt.isNetworkAvailable(this);
            float lat = getSharedPreferences().getFloat("latitude", 0);
            float lon = sharedPreferences.getFloat("longitude", 0);
            long lastUpdateTime = sharedPreferences.getLong("last_update", 0);
            double d = WeatherApi.INSTANCE.distance(lat, lon, location.getLatitude(), location.getLongitude());
            // Uses the cached result when the fix is within 30 of the stored point and
            // "last_update" is less than an hour old. The one-hour term is 3,600,000 ms. In every
            // other case it fetches again, turning location mode on first.
            if (Math.abs(d) < 30f && (lastUpdateTime + (60 * 60 * 1000)) > System.currentTimeMillis()) {
                if (mProgressDialog != null) mProgressDialog.dismiss();
                mRefreshLayout.setRefreshing(true);
                // The refresh indicator stays on for 2000 ms before the cached result is shown.
                // The delayed runnable checks isDestroyed because it may fire after the activity
                // has finished.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (isDestroyed) return;
                    mRefreshLayout.setRefreshing(false);
                    loadFromCache();
                }, 2000);
            } else {
                WeatherPreference.setUseLocationEnabled(getApplicationContext(), true);
                if (isNetworkAvailable) {
                    mRefreshLayout.setRefreshing(true);
                    DatabaseUtils.Coord c = new DatabaseUtils.Coord();
                    c.setLat(location.getLatitude());
                    c.setLon(location.getLongitude());
                    // The fetch runs through runOnUiThread because reload touches views and
                    // dialogs.
                    runOnUiThread(() -> reload(c, null));
                } else {
                    runOnUiThread(() -> {
                        if (isDestroyed) return;
                        if (mProgressDialog != null) mProgressDialog.dismiss();
                        mRefreshLayout.setRefreshing(false);
                        Toast.makeText(WeatherActivity.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                    });
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * After 30,000 ms it reads the last known network and GPS fixes. If exactly one exists, it is
     * passed to the listener. If both or neither exist, it registers for continuous network
     * updates.
     */
    public void networkRequestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mRefreshLayout.setRefreshing(true);
            Looper looper = Looper.myLooper();
            Handler handler = new Handler(looper);
            handler.postDelayed(() -> {
                if (isDestroyed) return;
                LocationManagerCompat.removeUpdates(mLocationManager, mLocationListener);
                Location networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gpsLocation == null && networkLocation != null) {
                    mLocationListener.onLocationChanged(networkLocation);
                } else if (gpsLocation != null && networkLocation == null) {
                    mLocationListener.onLocationChanged(gpsLocation);
                } else
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
            }, LOCATION_TIMEOUT_IN_MS);
        }
    }

    /**
     * Gate for detectLocation: without fine location permission it starts the permission flow
     * instead.
     */
    private void requestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            detectLocation();
        }
    }

    /**
     * Uses the last best location when GPS is on. If there is no such fix, it runs the Play
     * services settings check. If GPS is off, it shows the dialog that leads to the location
     * settings screen.
     */
    private void loadCurrentLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            boolean gpsEnabled = mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) &&
                    mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (gpsEnabled) {
                Location location = WeatherApi.INSTANCE.getLastBestLocation(this);
                if (location == null) {
                    requestLocationSettings();
                } else onLocationFound(location);
            } else {
                showSettingsAlert();
            }
        }
    }

    /**
     * Creates the progress dialog and chooses GPS first, then the network provider, and otherwise
     * the settings check. The dialog can be dismissed with back only when some weather is already
     * shown, and its cancel button stops location updates.
     */
    private void detectLocation() {
        LocationManagerCompat.isLocationEnabled(mLocationManager);
        boolean gpsEnabled = mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) &&
                mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) &&
                mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        mProgressDialog = new ProgressDialog(this).setMessage(getString(R.string.progressDialog_gps_locate)).create();
        mProgressDialog.setCancelable(mWeather != null);
        mProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
            try {
                LocationManagerCompat.removeUpdates(mLocationManager, mLocationListener);
            } catch (SecurityException ex) {

            }
        });

        // With a provider available, the request starts before the dialog is shown; with none, no
        // dialog is created for display and the settings check runs instead.
        if (gpsEnabled) {
            gpsRequestLocation();
            if (!isFinishing()) runOnUiThread(() -> mProgressDialog.show());
        } else if (networkEnabled) {
            networkRequestLocation();
            if (!isFinishing()) runOnUiThread(() -> mProgressDialog.show());
        } else {
            requestLocationSettings();
        }
    }

    /**
     * Continues the location flow after the user returns from a screen opened for a result. Back
     * from app settings re-checks permission. Accepting the settings dialog detects the location,
     * and declining it shows the GPS alert. Back from location settings loads the location only if
     * GPS is now on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (REQUEST_ENABLE_PERMISSION == requestCode) {
            requestLocation();
        } else if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                detectLocation();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                showSettingsAlert();
            }
        } else if (requestCode == REQUEST_ENABLE_GPS) {
            // Reads the GPS state again at this point because the user may have changed it on the
            // settings screen.
            LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isGPSEnabled) {
                loadCurrentLocation();
            }
        }
    }


    /**
     * Set true after a successful fetch and after a unit change. It is static and public, so it
     * stays set across instances.
     */
    public static boolean isWeatherChanged = false;

    /**
     * Shows the refresh indicator and then follows the device in location mode; otherwise it
     * refetches for the saved coordinates.
     */
    private void reload() {
        mRefreshLayout.setRefreshing(true);
        if (WeatherPreference.isUseLocationEnabled(this)) {
            refresh();
        } else reload(null, null);
    }

    /**
     * In location mode it reuses the cache when the device has not moved far and the hour rule
     * holds, else it fetches for the new fix. If there is no last fix or GPS is off, the user is
     * sent to location settings instead.
     */
    private void refresh() {
        if (WeatherPreference.isUseLocationEnabled(WeatherActivity.this)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            } else {
                boolean gpsEnabled = mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) &&
                        mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (gpsEnabled) {
                    Location location = WeatherApi.INSTANCE.getLastBestLocation(this);
                    if (location == null) {
                        requestLocationSettings();
                        mRefreshLayout.setRefreshing(false);
                    } else {
                        float lat = getSharedPreferences().getFloat("latitude", 0);
                        float lon = sharedPreferences.getFloat("longitude", 0);
                        long lastUpdateTime = sharedPreferences.getLong("last_update", 0);
                        double d = WeatherApi.INSTANCE.distance(lat, lon, location.getLatitude(), location.getLongitude());
                        // A looser rule than onLocationFound: the cache is kept here for a
                        // distance under 100 with last_update under an hour old, shown after a
                        // 4000 ms delay. Otherwise the new fix is fetched.
                        if (Math.abs(d) < 100f && (lastUpdateTime + (60 * 60 * 1000)) > System.currentTimeMillis()) {
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (isDestroyed) return;
                                if (mProgressDialog != null) mProgressDialog.dismiss();
                                mRefreshLayout.setRefreshing(false);
                                loadFromCache();
                            }, 4000);
                        } else {
                            // The city name is null, so the name shown comes from the fetched
                            // response.
                            reload(new DatabaseUtils.Coord(location.getLatitude(), location.getLongitude()), null);
                        }
                    }

                } else {
                    requestLocationSettings();
                    mRefreshLayout.setRefreshing(false);
                }
            }
        } else {
            requestLocationSettings();
        }
    }

    /**
     * The shared listener for single, continuous and timeout-driven fixes. It clears loading so a
     * pending GPS timeout does not also handle the fix, then on the UI thread dismisses the
     * dialog, unregisters itself and passes the fix to onLocationFound.
     */
    private final LocationListenerCompat mLocationListener = new LocationListenerCompat() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            if (!isDestroyed) {
                try {
                    loading = false;
                    runOnUiThread(() -> {
                        if (mProgressDialog != null) mProgressDialog.dismiss();
                        if (ContextCompat.checkSelfPermission(WeatherActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            LocationManagerCompat.removeUpdates(mLocationManager, this);
                        }
                        onLocationFound(location);
                    });
                } catch (Exception e) {
                    // empty
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Asks Play services whether the settings allow a high-accuracy request. If they do, it goes
     * back through requestLocation. If a fix is possible, the system dialog is shown and its
     * answer arrives in onActivityResult with REQUEST_CHECK_SETTINGS.
     */
    private void requestLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // The request asks for high accuracy every 10,000 ms, with a fastest interval of 5000 ms
        // and a maximum batching delay of 1000 ms. It is used only for the settings check, not to
        // receive fixes.
        LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 10000)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(5000)
                .setMaxUpdateDelayMillis(1000)
                .build();
        builder.addLocationRequest(locationRequest);
        // setAlwaysShow asks for the dialog to be shown even when only location itself is off.
        builder.setAlwaysShow(true);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(locationSettingsResponse -> requestLocation())
                .addOnFailureListener(e -> {
                    // The two handled codes either show the resolution dialog or only log. Any
                    // other status code is ignored.
                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Show the settings dialog to the user and wait for the response
                                if (e instanceof ResolvableApiException) {
                                    ((ResolvableApiException) e).startResolutionForResult(WeatherActivity.this, REQUEST_CHECK_SETTINGS);
                                }
                            } catch (Exception sendEx) {
                                Log.e("GPS", "Unable to execute request.");
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.e("GPS", "Location settings are inadequate, and cannot be "
                                    + "fixed here. Fix in Settings.");
                            break;
                    }
                })
                .addOnCanceledListener(() -> Log.e("GPS", "checkLocationSettings -> onCanceled"));

    }

    /**
     * Opens the system location source screen. Its result code is REQUEST_ENABLE_GPS, and
     * onActivityResult then checks whether GPS was turned on.
     */
    private void openGpsEnableSetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, REQUEST_ENABLE_GPS);
        } catch (Exception ignored) {
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back, so the user must pick a
     * button. Both buttons stop the refresh indicator, because no fetch follows from here
     * directly.
     */
    private void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(WeatherActivity.this);
        alertDialog.setTitle(R.string.alert_gps_title);
        alertDialog.setMessage(R.string.alert_gps_msg);
        alertDialog.setPositiveButton(R.string.btn_settings, (dialog, which) -> {
            openGpsEnableSetting();
            mRefreshLayout.setRefreshing(false);
        });
        alertDialog.setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
            dialog.cancel();
            mRefreshLayout.setRefreshing(false);
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private static class SearchCityAdapter2 extends RecyclerView.Adapter<SearchCityAdapter2.SearchCityHolder> implements Filterable {
        private final List<City> mCites;
        private final LayoutInflater mInflater;
        private String currentQuery = "";
        private final WeatherActivity mActivity;

        SearchCityAdapter2(WeatherActivity activity, List<City> cites) {
            this.mCites = cites;
            mActivity = activity;
            mInflater = activity.getLayoutInflater();
        }

        @Override
        public int getItemCount() {
            return mCites != null ? mCites.size() : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull SearchCityHolder holder, int position) {
            if (position >= mCites.size()) return;
            holder.bindCity(mCites.get(position), currentQuery);
        }

        @NonNull
        @Override
        public SearchCityHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View itemView = mInflater.inflate(R.layout.city_item, parent, false);
            return new SearchCityHolder(this.mActivity, itemView);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    Filter.FilterResults results = new Filter.FilterResults();
                    currentQuery = constraint.toString();

                    AppExecutors.INSTANCE.executeOnIoThread(() -> {
                        List<City> cities = CloudDatabaseHelper.INSTANCE.searchCity(mActivity, currentQuery);
                        results.values = cities;
                        results.count = cities.size();
                        AppExecutors.INSTANCE.executeOnMainThread(() ->
                                publishResults(currentQuery, results));
                    });
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results.values instanceof List) {
                        List newCities = (List) results.values;

                        if (!newCities.equals(mCites)) {
                            mCites.clear();
                            if (!newCities.isEmpty()) {
                                mCites.addAll(newCities);
                            }
                            notifyDataSetChanged();
                        }
                    }
                }
            };
        }

        public static class SearchCityHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView mCityName;
            private final TextView mCountryName;
            private final WeatherActivity mActivity;
            private City mCity;

            SearchCityHolder(WeatherActivity activity, View itemView) {
                super(itemView);
                mActivity = activity;
                mCityName = itemView.findViewById(R.id.city_name);
                mCountryName = itemView.findViewById(R.id.country_code);
                itemView.setOnClickListener(this);
            }

            @SuppressLint("SetTextI18n")
            void bindCity(City city, String searchText) {
                mCity = city;
                mCityName.setText(city.getName());
                mCountryName.setText(city.getCountry());
                if (!searchText.isEmpty()) {
                    if (city.getName().toLowerCase().contains(searchText.toLowerCase())) {
                        highlightText(mCityName, city.getName(), searchText);
                    } else if (city.getCountry().toLowerCase().contains(searchText.toLowerCase())) {
                        highlightText(mCountryName, city.getCountry(), searchText);
                    }
                }
            }

            public static void highlightText(TextView textView, String fullText, String subText) {
                try {
                    SpannableStringBuilder spannableString = new SpannableStringBuilder(fullText);
                    Pattern pattern = Pattern.compile(Pattern.quote(subText), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(fullText);
                    while (matcher.find()) {
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(),
                                matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    textView.setText(spannableString);
                } catch (Exception e) {
                    textView.setText(fullText);
                }
            }

            @Override
            public void onClick(View v) {
                v.setBackgroundColor(Color.rgb(227, 227, 227));
                mActivity.select(mCity);
            }
        }
    }

    /**
     * The city suggestion list. AsyncListDiffer works out changes between submitted lists on a
     * background thread and uses City ids as stable item ids.
     */
    private static class SearchCityAdapter extends RecyclerView.Adapter<SearchCityAdapter.SearchCityHolder>
            implements Filterable {
        /**
         * Items match when their ids are equal, and a row is rebound only when the name or the
         * country changed.
         */
        private static final DiffUtil.ItemCallback<City> CITY_DIFF = new DiffUtil.ItemCallback<City>() {
            @Override
            public boolean areItemsTheSame(@androidx.annotation.NonNull City oldItem, @androidx.annotation.NonNull City newItem) {
                return Objects.equals(oldItem.getId(), newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(@androidx.annotation.NonNull City oldItem, @androidx.annotation.NonNull City newItem) {
                return Objects.equals(oldItem.getName(), newItem.getName()) &&
                        Objects.equals(oldItem.getCountry(), newItem.getCountry());
            }
        };

        /**
         * The differ owns the current list; every read of items goes through getCurrentList().
         */
        private final AsyncListDiffer<City> differ = new AsyncListDiffer<>(this, CITY_DIFF);
        private final LayoutInflater mInflater;
        private final WeatherActivity mActivity;
        private String currentQuery = "";

        /**
         * Submits the first list right away. PREVENT_WHEN_EMPTY holds back saved scroll
         * restoration until items exist, and stable ids come from getItemId.
         */
        SearchCityAdapter(WeatherActivity activity, List<City> cities) {
            mActivity = activity;
            mInflater = activity.getLayoutInflater();
            submitItems(cities != null ? cities : Collections.emptyList());
            setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY);
            setHasStableIds(true);
        }

        /**
         * Returns the City id as the row id. Two rows with the same id would break the stable-id
         * rule that RecyclerView relies on.
         */
        @Override
        public long getItemId(int position) {
            return differ.getCurrentList().get(position).getId();
        }

        private City getItem(int position) {
            return differ.getCurrentList().get(position);
        }

        /**
         * Always passes a fresh copy. AsyncListDiffer ignores a list identical to the one it
         * holds, and mCites is edited in place before each submit.
         */
        public void submitItems(@androidx.annotation.NonNull List<City> items) {
            differ.submitList(new ArrayList<>(items));
        }

        @Override
        public int getItemCount() {
            return differ.getCurrentList().size();
        }

        @Override
        public void onBindViewHolder(@androidx.annotation.NonNull SearchCityHolder holder, int position) {
            holder.bindCity(getItem(position), currentQuery);
        }

        @androidx.annotation.NonNull
        @Override
        public SearchCityHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
            View itemView = mInflater.inflate(R.layout.city_item, parent, false);
            return new SearchCityHolder(mActivity, itemView);
        }

        /**
         * A new Filter per call. performFiltering runs on the Filter's worker thread, so the
         * database search happens off the UI thread. publishResults runs on the UI thread.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null constraint becomes an empty query, and a null database answer becomes
                    // an empty list, so results.values is always a list.
                    String query = constraint == null ? "" : constraint.toString();
                    List<City> cities = CloudDatabaseHelper.INSTANCE.searchCity(mActivity, query);
                    if (cities == null) cities = Collections.emptyList();

                    FilterResults results = new FilterResults();
                    results.values = cities;
                    results.count = cities.size();
                    return results;
                }

                // currentQuery is updated together with the list, so highlighting always matches
                // the query that produced the rows being shown.
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    String query = constraint == null ? "" : constraint.toString();
                    currentQuery = query;

                    List<City> cities = results != null && results.values instanceof List<?>
                            ? (List<City>) results.values
                            : Collections.emptyList();

                    submitItems(cities);
                }
            };
        }

        /**
         * One row. Clicking it shades the row and hands the bound City to the activity's select.
         */
        public static class SearchCityHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView mCityName;
            private final TextView mCountryName;
            private final WeatherActivity mActivity;
            private City mCity;

            SearchCityHolder(WeatherActivity activity, View itemView) {
                super(itemView);
                mActivity = activity;
                mCityName = itemView.findViewById(R.id.city_name);
                mCountryName = itemView.findViewById(R.id.country_code);
                itemView.setOnClickListener(this);
            }

            /**
             * Both texts are set again on every bind because holders are recycled and may still
             * carry bold spans. A match in the city name takes precedence over a match in the
             * country; null names count as no match.
             */
            void bindCity(City city, String searchText) {
                mCity = city;
                String cityName = city.getName();
                String country = city.getCountry();
                mCityName.setText(cityName);
                mCountryName.setText(country);

                if (searchText != null && !searchText.isEmpty()) {
                    String query = searchText.toLowerCase(Locale.ROOT);
                    boolean cityMatch = cityName != null && cityName.toLowerCase(Locale.ROOT).contains(query);
                    boolean countryMatch = country != null && country.toLowerCase(Locale.ROOT).contains(query);

                    if (cityMatch) {
                        highlightText(mCityName, cityName, searchText);
                        mCountryName.setText(country);
                    } else if (countryMatch) {
                        highlightText(mCountryName, country, searchText);
                        mCityName.setText(cityName);
                    } else {
                        mCityName.setText(cityName);
                        mCountryName.setText(country);
                    }
                }
            }

            /**
             * The query is quoted, so characters such as "." match literally, and matching ignores
             * case. Every occurrence is made bold, e.g. "er" in "Bern" bolds index 1 to 3. Any
             * exception leaves the plain text.
             */
            public static void highlightText(TextView textView, String fullText, String subText) {
                try {
                    SpannableStringBuilder spannableString = new SpannableStringBuilder(fullText);
                    Pattern pattern = Pattern.compile(Pattern.quote(subText), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(fullText);
                    while (matcher.find()) {
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(),
                                matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    textView.setText(spannableString);
                } catch (Exception e) {
                    textView.setText(fullText);
                }
            }

            /**
             * Shades the tapped row in light grey, then passes the City to select.
             */
            @Override
            public void onClick(android.view.View v) {
                v.setBackgroundColor(Color.rgb(227, 227, 227));
                mActivity.select(mCity);
            }
        }
    }


    /**
     * Coarse first, then fine. Index 0 is the key that isPermissionAsked checks.
     */
    private static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Records in the "_permission" file, under "asked_first" plus the permission name, that each
     * given permission has been requested once.
     */
    public static void firstTimeAskingPermission(Context context, String[] permissions) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("_permission", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (String permission : permissions) {
            editor.putBoolean("asked_first" + permission, true);
        }
        editor.apply();
    }

    /**
     * Returns false until firstTimeAskingPermission has stored the flag for this permission.
     */
    public static boolean isPermissionAsked(Context context, String permission) {
        return context.getSharedPreferences("_permission", MODE_PRIVATE).getBoolean("asked_first" + permission, false);
    }

    /**
     * If Android says a rationale should be shown, it asks again directly. If not, and the
     * permission was asked before, further prompts are treated as blocked and the user is offered
     * the app details screen. Otherwise this is the first request.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(WeatherActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(WeatherActivity.this, PERMISSIONS_LOCATION,
                    REQUEST_LOCATION);
        } else {
            if (isPermissionAsked(WeatherActivity.this, PERMISSIONS_LOCATION[0])) {
                new AlertDialog.Builder(WeatherActivity.this)
                        .setTitle(R.string.no_permission)
                        .setMessage("Allow location permission from setting")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    startActivityForResult(getAppSettings(WeatherActivity.this),
                                            REQUEST_ENABLE_PERMISSION);
                                } catch (Exception e) {

                                }
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            } else {
                ActivityCompat.requestPermissions(WeatherActivity.this, PERMISSIONS_LOCATION,
                        REQUEST_LOCATION);
            }
        }
    }

    /**
     * Builds an intent to this app's details screen, with a package URI and flags that keep it out
     * of history and recents. If building that intent throws, it falls back to the bare action
     * without the package data.
     */
    public static Intent getAppSettings(Context context) {
        try {
            Intent localIntent = new Intent();
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
            return localIntent;
        } catch (Exception e) {
            //empty
        }
        return new Intent().setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
    }


    /**
     * After a location request, the asked flags are recorded whatever the outcome. Only when every
     * permission was granted does it go on to loadFromCache.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            firstTimeAskingPermission(WeatherActivity.this, permissions);
            if (verifyPermissions(grantResults)) {
                loadFromCache();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * True only when a stored coordinate is 0, permission is granted, there is no last fix, and
     * both GPS and network providers are off. If permission is missing, it starts the request and
     * returns false.
     */
    private boolean isNoLocation() {
        float lat = getSharedPreferences().getFloat("latitude", 0);
        float lon = sharedPreferences.getFloat("longitude", 0);
        if (lat == 0 || lon == 0) {
            if (ContextCompat.checkSelfPermission(WeatherActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
                return false;
            }
            Location location = WeatherApi.INSTANCE.getLastBestLocation(WeatherActivity.this);
            if (location == null) {
                boolean gpsEnabled = mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) &&
                        mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) &&
                        mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!gpsEnabled && !networkEnabled) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fallback after a failed fetch. It shows any cached result. Offline it shows a dialog that
     * closes the activity. Online, a failure message leads to a generic dialog that also closes
     * it, and a null message shows nothing.
     */
    private void loadFromCacheOrError(String msg) {
        if (isDestroyed || isFinishing()) return;
        OneCallResults weatherResponse = WeatherApi.INSTANCE.getCachedResult(WeatherActivity.this, true);
        if (weatherResponse != null) {
            mWeather = weatherResponse;
            updateCurrentWeather(null);
            return;
        }
        boolean isOn = WeatherApi.INSTANCE.isNetworkAvailable(WeatherActivity.this);
        if (!isOn) {
            new AlertDialog.Builder(WeatherActivity.this)
                    .setMessage(com.welrovan.smart.android.core.R.string.no_internet)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                    .create().show();
        } else {
            if (msg != null) {
                new AlertDialog.Builder(WeatherActivity.this)
                        .setMessage("Please try after some time")
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                        .create().show();
            }
        }
    }

    /**
     * Returns false only when there is no stored point and initUserData cannot supply one; callers
     * then try the device location. In every other case it shows progress, picks a cache lifetime
     * and starts WeatherApi.fetchWeather. Units follow whatever WeatherApi.distance returns.
     */
    private boolean reload(final DatabaseUtils.Coord coord, final String city) {
        if (isDestroyed) return true;

        SharedPreferences sharedPreferences = getSharedPreferences();
        long lastUpdateTime = sharedPreferences.getLong("last_update", 0);
        double latitude;
        double longitude;
        double distance;

        if (coord != null) {
            // Dynamic Location Handling
            latitude = coord.getLat();
            longitude = coord.getLon();

            double lastLat = sharedPreferences.getFloat("latitude", 0);
            double lastLon = sharedPreferences.getFloat("longitude", 0);

            // Without a stored point there is nothing to compare against, so distance 1 is used,
            // which gives the longest lifetime of 180 minutes.
            if (lastLat == 0 || lastLon == 0) {
                distance = 1;
            } else distance = WeatherApi.INSTANCE.distance(lastLat, lastLon, latitude, longitude);
        } else {
            // Saved location

            latitude = sharedPreferences.getFloat("latitude", 0);
            longitude = sharedPreferences.getFloat("longitude", 0);

            // A saved-city reload also uses distance 1, since the point has not moved.
            if (latitude == 0 && longitude == 0) {
                if (!WeatherApi.INSTANCE.initUserData(getApplicationContext())) {
                    return false;
                }
                latitude = sharedPreferences.getFloat("latitude", 0);
                longitude = sharedPreferences.getFloat("longitude", 0);


            }
            distance = 1;
        }

        // Show progress UI
        mRefreshLayout.setRefreshing(true);
        // A new dialog is made only if none is showing, so back-to-back reloads do not stack
        // dialogs.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(this)
                    .setMessage(getString(R.string.loading_please_wait)).create();
            mProgressDialog.setCancelable(mWeather != null);
            mProgressDialog.show();
        }
        // Determine cache expiration duration
        int cacheExpirationMinutes;
        // Tiers, highest first: above 30,000 gives 0 minutes, above 10,000 gives 30, above 5,000
        // gives 60, above 1,000 gives 120, and anything else gives 180. For example, a distance of
        // 7,000 gives 60 minutes.
        if (distance > 30_000) {
            cacheExpirationMinutes = 0;
        } else if (distance > 10_000) {
            cacheExpirationMinutes = 30;
        } else if (distance > 5_000) {
            cacheExpirationMinutes = 60;
        } else if (distance > 1_000) {
            cacheExpirationMinutes = 120;
        } else {
            cacheExpirationMinutes = 180;
        }
        // The limit is minutes * 60,000 ms. With 60 minutes that is 3,600,000 ms, so a last update
        // 2,700,000 ms ago gives false. Being offline sets the flag true regardless of age. The
        // largest value, 10,800,000, fits in an int.
        boolean reload = !ExtensionKt.isNetworkAvailable(getApplicationContext()) || ((System.currentTimeMillis() - lastUpdateTime) >= cacheExpirationMinutes * 60 * 1000);
        Log.e("reload", "$distance:" + distance + " reload:" + reload + " $minutes" + cacheExpirationMinutes + " diff=> " + (System.currentTimeMillis() - lastUpdateTime) / 1000);
        // Fetch Weather Data
        WeatherApi.INSTANCE.fetchWeather(WeatherActivity.this,
                reload, latitude, longitude, "", city,
                result -> {
                    if (isDestroyed) return;
                    Log.e("fetchWeather", "fetchWeather:" + reload + " $" + result);

                    // UI work is posted to mMainHandler so views and dialogs are changed on the
                    // main looper. Error results are passed to loadFromCacheOrError after the
                    // progress UI is cleared.
                    if (result instanceof WeatherApi.WeatherResult.Success) {
                        WeatherApi.WeatherResult.Success success = (WeatherApi.WeatherResult.Success) result;
                        mWeather = success.getData();
                        mMainHandler.post(() -> {
                            isWeatherChanged = true;
                            // Update UI: a kept answer is shown with its own time
                            if (success.getFromCache()) {
                                updateCurrentWeather(null);
                            } else updateCurrentWeather(success.getCity());

                            if (mProgressDialog != null && !isDestroyed) {
                                mProgressDialog.dismiss();
                            }
                            mRefreshLayout.setRefreshing(false);
                        });
                    } else if (result instanceof WeatherApi.WeatherResult.Error) {
                        WeatherApi.WeatherResult.Error error = (WeatherApi.WeatherResult.Error) result;
                        mMainHandler.post(() -> {
                            mRefreshLayout.setRefreshing(false);
                            // Handle errors
                            if (mProgressDialog != null && !isDestroyed) {
                                mProgressDialog.dismiss();
                            }
                            loadFromCacheOrError(error.getMessage());
                        });
                    }
                });
        return true;
    }

    /**
     * Only shows a cached result if one exists and never starts a fetch, so it is safe to call
     * during onCreate.
     */
    private void loadFromCacheOnly() {
        OneCallResults weatherResponse = WeatherApi.INSTANCE.getCachedResult(this, false);
        if (weatherResponse != null) {
            mWeather = weatherResponse;
            updateCurrentWeather(null);
        }
    }

    /**
     * Prefers the cache. Online without one, it uses the device location when isNoLocation says so
     * or when reload(null, null) finds no saved point, and otherwise refetches the saved
     * coordinates. Offline it shows a dialog that closes the activity.
     */
    private void loadFromCache() {
        OneCallResults weatherResponse = WeatherApi.INSTANCE.getCachedResult(this, false);
        if (weatherResponse != null) {
            mWeather = weatherResponse;
            updateCurrentWeather(null);
        } else {
            boolean isOn = ExtensionKt.isNetworkAvailable(WeatherActivity.this);
            if (isOn) {
                if (isNoLocation()) {
                    loadCurrentLocation();
                } else {
                    if (!reload(null, null)) {
                        loadCurrentLocation();
                    }
                }
            } else {
                new AlertDialog.Builder(WeatherActivity.this)
                        .setMessage(R.string.no_internet)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                        .create().show();
            }
        }
    }

    /**
     * An empty result array counts as not granted, as happens when the request is interrupted. Any
     * single denial also returns false.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hides search, then fetches for the chosen city when online, or falls back to loadFromCache.
     * A null city also takes the cache path.
     */
    private void select(City city) {
        findViewById(R.id.search_root).setVisibility(View.GONE);
        boolean isOn = ExtensionKt.isNetworkAvailable(WeatherActivity.this);
        if (isOn && city != null) {
            String cityName = null;
            if (city.getName() != null) {
                cityName = city.getName();
            }
            reload(city.getCoord(), cityName);
        } else {
            loadFromCache();
        }
        // reload runs before this write, so its distance compares the previously stored point with
        // the chosen city. The chosen city is stored afterwards, and location mode is turned off.
        setCity(city);
    }

    /**
     * Writes the city's name, country code and coordinates as floats, and turns location mode off
     * so refreshes stay on this city.
     */
    private void setCity(City city) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("city", city.getName());
        editor.putString("country_code", city.getCountry());
        editor.putFloat("latitude", (float) city.getCoord().getLat().doubleValue());
        editor.putFloat("longitude", (float) city.getCoord().getLon().doubleValue());
        // commit writes synchronously, so the values are on disk before any later read of these
        // keys.
        editor.commit();
        WeatherPreference.setUseLocationEnabled(getApplicationContext(), false);
    }

    /**
     * Adds the last used city as the only suggestion when search opens. With no stored name, the
     * city from initUserCityData is used. If there is no city, or the stored coordinates are both
     * 0, it starts the location flow and adds nothing.
     */
    private void loadLastFoundCity() {
        City city;
        String name = getSharedPreferences().getString("city", "");
        if (name.isEmpty()) {
            city = WeatherApi.INSTANCE.initUserCityData(getApplicationContext());
            if (city == null) {
                loadCurrentLocation();
                return;
            }
        } else {
            city = new City();
            String countryCode = sharedPreferences.getString("country_code", "");
            float lat = sharedPreferences.getFloat("latitude", 0);
            float lon = sharedPreferences.getFloat("longitude", 0);
            if (lon == 0 && lat == 0) {
                loadCurrentLocation();
                return;
            }
            // Id -1 marks an entry rebuilt from preferences, not a database row. It doubles as the
            // stable id in the adapter.
            city.setId(-1);
            city.setName(name);
            city.setCountry(countryCode);
            city.setCoord(new DatabaseUtils.Coord(Double.valueOf(lat), Double.valueOf(lon)));
        }
        mCites.add(city);
    }

    /**
     * Builds the city the same way as loadLastFoundCity, then also selects it, which hides search
     * and starts the fetch for the saved coordinates.
     */
    private void loadLastWeather() {
        City city;
        String name = getSharedPreferences().getString("city", "");
        if (name.isEmpty()) {
            city = WeatherApi.INSTANCE.initUserCityData(getApplicationContext());
            if (city == null) {
                loadCurrentLocation();
                return;
            }
        } else {
            city = new City();
            String countryCode = sharedPreferences.getString("country_code", "");
            float lat = sharedPreferences.getFloat("latitude", 0);
            float lon = sharedPreferences.getFloat("longitude", 0);
            if (lon == 0 && lat == 0) {
                loadCurrentLocation();
                return;
            }
            city.setId(-1);
            city.setName(name);
            city.setCountry(countryCode);
            city.setCoord(new DatabaseUtils.Coord(Double.valueOf(lat), Double.valueOf(lon)));
        }
        mCites.add(city);
        select(city);
    }

    /**
     * Created when the activity object is built, on the main looper, so fetch callbacks can post
     * UI work from any thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
}
