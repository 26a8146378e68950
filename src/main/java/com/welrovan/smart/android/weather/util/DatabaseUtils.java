/*
 * Plain holders for a city row. City carries an id, name, country code and a Coord, and
 * CloudDatabaseHelper fills one per CSV row through the setters.
 */
package com.welrovan.smart.android.weather.util;

/** Row types of the city table (CloudDatabaseHelper) and of the saved city. */
public class DatabaseUtils {

    public static class City {
        private int id;
        private String name;
        private String country;
        private Coord coord;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public Coord getCoord() {
            return coord;
        }

        public void setCoord(Coord coord) {
            this.coord = coord;
        }
    }

    /**
     * Lat and lon are boxed, so a Coord made with the no-argument constructor reports null until
     * both setters run; the setters take primitive doubles, which are boxed on assignment.
     */
    public static class Coord {
        private Double lat;
        private Double lon;

        public Coord() {
        }

        /**
         * CloudDatabaseHelper passes parsed doubles here, so its coordinates are never null.
         */
        public Coord(Double lat, Double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        public Double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public Double getLon() {
            return lon;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }
    }
}
