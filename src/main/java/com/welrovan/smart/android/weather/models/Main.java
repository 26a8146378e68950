/*
 * Holds the "main" block's readings as boxed Doubles, so a field missing from the JSON stays null;
 * getTemperatureInt shows a null temperature as "-".
 */
package com.welrovan.smart.android.weather.models;

import com.google.gson.annotations.SerializedName;

/** The API's "main" block; temperatures are in Fahrenheit (WeatherApi asks for imperial units). */
public class Main {
    private Double temp;
    @SerializedName("feels_like")
    private Double feelsLike;
    private Double humidity;

    public Double getTemp() {
        return temp;
    }

    public Double getFeelsLike() {
        return feelsLike;
    }

    public Double getHumidity() {
        return humidity;
    }
}
