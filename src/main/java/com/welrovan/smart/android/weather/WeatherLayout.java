/*
 * Shows a desktop weather widget, an icon plus a temperature text, that opens WeatherActivity when
 * tapped. load() checks the settings flag, location permission and location services, then either
 * fetches fresh data through WeatherApi or reads the cached result. Both paths end in setData or
 * setError, which draw on the main thread. Cache reads run on the IO executor and post back to the
 * main executor. The time and errorTime fields throttle fetches, and the static loadingWeather
 * flag blocks a second fetch until the first callback arrives.
 */
package com.welrovan.smart.android.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.core.api.AppExecutors;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.utils.PermissionUtils;
import com.welrovan.smart.android.weather.common.WeatherApi;
import com.welrovan.smart.android.weather.common.WeatherPreference;
import com.welrovan.smart.android.weather.models.OneCallResults;
import com.welrovan.smart.android.weather.util.WeatherIconMap;
import com.welrovan.smart.android.widget.WeatherImageView;

import java.util.Locale;

public class WeatherLayout extends FrameLayout implements View.OnClickListener, PermissionUtils.IOnPermissionActivity {

    /**
     * Static, so it is shared by every WeatherLayout instance. It is set before a fetch and
     * cleared only in the Success or Error branch of the callback, so a result of any other type
     * leaves fetching blocked.
     */
    private static boolean loadingWeather;
    private final int textColor;
    private final int textColorDisable;
    private final WeatherImageView mImage;
    private final TextView tempText;
    /**
     * Millisecond timestamps where zero means "never". That is why the first load() after
     * construction always passes both age checks and fetches.
     */
    private long errorTime = 0;
    private long time = 0;

    public WeatherLayout(Context context) {
        this(context, null);
    }

    public WeatherLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(getContext(), R.layout.layout_weather, this);
        ThemeHelper.init(context);
        mImage = findViewById(R.id.image_cloud);
        tempText = findViewById(R.id.temp_view);
        textColor = ThemeHelper.get().getTheme().getColor("clock_date", Color.WHITE);
        // Keeps the RGB of textColor at alpha 150 of 255, about 59% opacity, and is used for the
        // placeholder messages.
        textColorDisable = Color.argb(150, Color.red(textColor), Color.green(textColor), Color.blue(textColor));

        tempText.setTextColor(textColor);
        this.setOnClickListener(this);
    }

    public void load() {
        if (!AppSettings.get().isDesktopWeatherInfo()) {
            setVisibility(INVISIBLE);
        } else {
            setVisibility(VISIBLE);
            // The permission check reports through a callback. Every branch ends by drawing either
            // data or a message.
            PermissionUtils.hasLocationPermission(getContext(), success -> {
                if (!success) {
                    setError(getResources().getString(R.string.no_permission));
                } else if (!isLocationEnabled()) {
                    setError(getResources().getString(R.string.no_location));
                } else {
                    long instantTime = System.currentTimeMillis();
                    // refresh after 30 minutes, but not within 10 minutes of an error
                    if (instantTime - time > 1800000L && instantTime - errorTime > 600000L) {
                        // For example, with time 40 minutes old and errorTime 12 minutes old, both
                        // checks pass and a fetch starts. If the last error was 5 minutes ago, the
                        // cache is shown instead. refresh(false) skips the network and location
                        // precheck.
                        refresh(false);
                    } else {
                        loadCache();
                    }
                }
            });
        }

    }

    private void refresh(boolean force) {
        // Only forced refreshes check network and location first. Those come from loadCache when
        // no cache exists. On failure, setError may still draw stale cached data.
        if (force && (!WeatherApi.INSTANCE.isNetworkAvailable(getContext()) || !isLocationEnabled())) {
            setError(getResources().getString(R.string.no_location));
            return;
        }
        if (loadingWeather) return;
        loadingWeather = true;

        WeatherApi.INSTANCE.fetchWeatherFromWidget(
                getContext(),
                true,
                force,
                "WeatherWidget",
                null,
                result -> {
                    // Result types other than Success and Error are ignored without updating any
                    // state.
                    if (result instanceof WeatherApi.WeatherResult.Success) {
                        WeatherApi.WeatherResult.Success s = (WeatherApi.WeatherResult.Success) result;
                        loadingWeather = false;
                        // Recording the success time means a load() within the next 30 minutes
                        // uses the cache.
                        time = System.currentTimeMillis();
                        setData(s.getData());
                    } else if (result instanceof WeatherApi.WeatherResult.Error) {
                        WeatherApi.WeatherResult.Error e = (WeatherApi.WeatherResult.Error) result;
                        loadingWeather = false;
                        // Holds off further automatic refreshes in load() for 10 minutes.
                        errorTime = System.currentTimeMillis();
                        setError(e.getMessage());
                    }
                }
        );
    }

    public void onResume() {
        if (!AppSettings.get().isDesktopWeatherInfo()) return;
        // The click handler raises isWeatherChanged before opening WeatherActivity. On return, the
        // cache is redrawn once and the flag is cleared.
        if (WeatherActivity.isWeatherChanged) {
            loadCache();
            WeatherActivity.isWeatherChanged = false;
        }
    }

    @Override
    public void onClick(View v) {
        if (!AppSettings.get().isDesktopWeatherInfo()) return;
        try {
            // The cast needs the context to be an Activity. Any exception, including a failed
            // cast, is swallowed by the catch, and the tap then does nothing.
            PermissionUtils.onLocationPermission((Activity) getContext(), success -> {
                if (success) {
                    // Without network, only a dialog is shown and WeatherActivity is not opened.
                    if (!WeatherApi.INSTANCE.isNetworkAvailable(getContext())) {
                        new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog))
                                .setMessage(R.string.no_internet)
                                .setPositiveButton(android.R.string.ok, null)
                                .create().show();
                        return;
                    }
                    WeatherActivity.isWeatherChanged = true;
                    getContext().startActivity(new Intent(getContext(), WeatherActivity.class));
                }
            });
        } catch (Exception ignored) {
        }
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void setData(OneCallResults oneCallResults) {
        // If the weather list is null or empty, a placeholder message is shown and the icon is
        // cleared. The message depends on whether location permission is held.
        if (oneCallResults.getWeather() == null || oneCallResults.getWeather().isEmpty()) {
            tempText.setTextColor(textColorDisable);
            tempText.setText(hasPermissions() ? R.string.no_location : R.string.no_permission);
            mImage.setImageResource(0);
            return;
        }

        time = System.currentTimeMillis();
        // The icon tag comes from the id of the first weather entry and a night flag computed from
        // sunrise and sunset.
        String iconType = WeatherIconMap.getOpenWatherTag(oneCallResults.getWeather().get(0).getId(), WeatherIconMap.isNight(oneCallResults.getSys().getSunrise(), oneCallResults.getSys().getSunset()));
        mImage.loadData(iconType);
        tempText.setTextColor(textColor);

        Double temp = oneCallResults.getMain().getTemp();
        boolean isCelsius = WeatherPreference.getTemperatureUnit(getContext()).equals("metric");
        // The stored temperature is taken as Fahrenheit and converted when the unit is metric. For
        // example, 77 becomes (77 - 32) * 5 / 9 = 25. The "%.0f" format then rounds to a whole
        // degree, so 25.6 shows as "26".
        if (isCelsius)
            temp = (temp - 32) * 5 / 9;

        String result = String.format(Locale.getDefault(), "%.0f", temp.floatValue(), getContext());
        tempText.setText(getResources().getString(R.string.temperature_with_degree, result) + (isCelsius ? "C" : "F"));
    }

    private void loadCache() {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            // Reads the cache off the main thread, because drawing must happen after the result is
            // posted back.
            OneCallResults cache = WeatherApi.INSTANCE.getCachedResult(getContext(), false);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                if (cache != null) setData(cache);
                else refresh(true);
            });
        });
    }

    private void setError(String error) {
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            // Even on error, cached weather is drawn if present, converted the same way as in
            // setData. The placeholder appears only when there is no cache or its weather list is
            // empty.
            OneCallResults cache = WeatherApi.INSTANCE.getCachedResult(getContext(), true);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                try {
                    if (cache != null && !cache.getWeather().isEmpty()) {
                        String iconType = WeatherIconMap.getOpenWatherTag(cache.getWeather().get(0).getId(), WeatherIconMap.isNight(cache.getSys().getSunrise(), cache.getSys().getSunset()));
                        time = System.currentTimeMillis();
                        mImage.loadData(iconType);
                        tempText.setTextColor(textColor);
                        boolean isCelsius = WeatherPreference.getTemperatureUnit(getContext()).equals("metric");
                        Double temp = cache.getMain().getTemp();
                        if (isCelsius)
                            temp = (temp - 32) * 5 / 9;
                        String result = String.format(Locale.getDefault(), "%.0f", temp.floatValue());
                        tempText.setText(getResources().getString(R.string.temperature_with_degree, result) + (isCelsius ? "C" : "F"));
                    } else {
                        tempText.setTextColor(textColorDisable);
                        tempText.setText(hasPermissions() ? R.string.no_location : R.string.no_permission);
                        mImage.setImageResource(0);
                    }
                } catch (Exception ignored) {
                }
            });
        });
    }

    public boolean hasPermissions() {
        return PermissionUtils.hasLocationPermission(getContext());
    }

    @Override
    public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        // When this request code arrives and permission is now held, the weather screen opens as
        // it would after a tap. Returning false reports the event as not consumed.
        if (985 == requestCode && hasPermissions()) {
            WeatherActivity.isWeatherChanged = true;
            getContext().startActivity(new Intent(getContext(), WeatherActivity.class));
        }
        return false;
    }

    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {

        // Activity results are not handled here, so this always reports false.
        return false;
    }
}
