/*
 * Gson fills these private fields by reflection from the current-weather JSON, and the nested
 * Coord, Wind, Clouds and Sys classes mirror the matching JSON objects. A field absent from the
 * answer stays null for objects and 0 for primitives, so readers such as SunWindView.setData check
 * getSys() and getWind() for null before use. Sys holds sunrise and sunset as epoch seconds, and
 * timezone shifts them to the place's clock.
 */
package com.welrovan.smart.android.weather.models;

import java.util.List;

/** Current weather as the weather API answers it (JSON parsed by WeatherApi with Gson). */
public class OneCallResults {
    private Coord coord;
    /**
     * Null when the answer has no weather array.
     */
    private List<Weather> weather;
    private Main main;
    private int visibility;
    private Wind wind;
    private Clouds clouds;
    private long dt;
    private Sys sys;
    /** Offset of the place's local time from UTC, in seconds. */
    private int timezone;
    private String name;

    public Coord getCoord() {
        return coord;
    }

    public List<Weather> getWeather() {
        return weather;
    }

    public Main getMain() {
        return main;
    }

    public int getVisibility() {
        return visibility;
    }

    public Wind getWind() {
        return wind;
    }

    public Clouds getClouds() {
        return clouds;
    }

    /** Time of the reading, epoch seconds. */
    public long getDt() {
        return dt;
    }

    public Sys getSys() {
        return sys;
    }

    /**
     * SunWindView multiplies this by 1000 to build a fixed-offset zone, so 3600 prints times one
     * hour ahead of UTC.
     */
    public int getTimezone() {
        return timezone;
    }

    public String getName() {
        return name;
    }

    public static class Coord {
        private double lat;
        private double lon;

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }
    }

    public static class Wind {
        private double speed;
        private double deg;

        /** Miles per hour (imperial units). */
        public double getSpeed() {
            return speed;
        }

        public double getDeg() {
            return deg;
        }
    }

    public static class Clouds {
        private int all;

        public int getAll() {
            return all;
        }
    }

    public static class Sys {
        private String country;
        private long sunrise;
        private long sunset;

        public String getCountry() {
            return country;
        }

        /** Epoch seconds. */
        public long getSunrise() {
            return sunrise;
        }

        /** Epoch seconds. */
        public long getSunset() {
            return sunset;
        }
    }
}
