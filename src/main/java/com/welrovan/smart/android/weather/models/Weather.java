/*
 * Gson maps each object of the weather array onto these three fields; id stays 0 and the strings
 * stay null when absent.
 */
package com.welrovan.smart.android.weather.models;

/** One entry of the API's "weather" array: condition id (2xx..9xx), group name and description. */
public class Weather {
    private int id;
    private String main;
    private String description;

    public int getId() {
        return id;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }
}
