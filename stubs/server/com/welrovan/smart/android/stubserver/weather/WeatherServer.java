// Stand-in for the weather API (OpenWeatherMap's current-weather call, "/data/2.5/weather") that
// WeatherApi reads through the system property "weather.api". It answers by city name (q=Name or
// q=Name,CC) or by coordinates (lat/lon: the nearest place of its table, weather.csv beside this
// file) in the API's JSON shape, in the imperial units the app asks for; sunrise and sunset are
// worked out for the place and the day. An unknown city gets the API's 404 answer.
package com.welrovan.smart.android.stubserver.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
    private static final Path DATA = Path.of("stubs/server/com/welrovan/smart/android/stubserver/weather/weather.csv");

    private final List<Place> places = new ArrayList<>();
    private HttpServer server;

    private static final class Place {
        String name, country;
        double lat, lon, tempF, feelsF, windMph, windDeg;
        int offset, id, weatherId, humidity, clouds, visibility;
    }

    /** Starts on 127.0.0.1 (free port) and returns the base URL the app's "weather.api" takes. */
    public String start() throws IOException {
        load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/weather", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/";
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void load() throws IOException {
        String text = Files.readString(DATA);
        places.clear();
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split(",");
            Place p = new Place();
            p.name = f[0];
            p.country = f[1];
            p.lat = Double.parseDouble(f[2]);
            p.lon = Double.parseDouble(f[3]);
            p.offset = Integer.parseInt(f[4]);
            p.id = Integer.parseInt(f[5]);
            p.weatherId = Integer.parseInt(f[6]);
            p.tempF = Double.parseDouble(f[7]);
            p.feelsF = Double.parseDouble(f[8]);
            p.humidity = Integer.parseInt(f[9]);
            p.clouds = Integer.parseInt(f[10]);
            p.visibility = Integer.parseInt(f[11]);
            p.windMph = Double.parseDouble(f[12]);
            p.windDeg = Double.parseDouble(f[13]);
            places.add(p);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Place place;
        double lat, lon;
        // Only q, lat and lon are read: units, lang and appid are ignored, so figures are always
        // imperial, descriptions always English and no key is checked, unlike OpenWeatherMap,
        // which gives Kelvin without units=imperial and answers 401 to a missing or invalid appid.
        if (query.containsKey("q")) {
            place = byName(query.get("q"));
            if (place == null) {
                send(exchange, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
                return;
            }
            lat = place.lat;
            lon = place.lon;
        } else {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
            place = nearest(lat, lon);
        }
        send(exchange, 200, json(place, lat, lon));
    }

    private Place byName(String q) {
        String[] parts = q.split(",");
        String name = parts[0].trim();
        String country = parts.length > 1 ? parts[parts.length - 1].trim() : null;
        for (Place p : places) {
            if (p.name.equalsIgnoreCase(name) && (country == null || p.country.equalsIgnoreCase(country))) return p;
        }
        return null;
    }

    private Place nearest(double lat, double lon) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : places) {
            double dLat = Math.toRadians(p.lat - lat), dLon = Math.toRadians(p.lon - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLon / 2), 2);
            double d = 2 * Math.asin(Math.sqrt(a));
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Drizzle codes (3xx) fall through to "overcast clouds" here, and every rain code gets icon
     * 10, unlike OpenWeatherMap, which reports Drizzle with icon 09, uses 09 for shower rain and
     * 13 for freezing rain, and gives each code its own description.
     */
    private static String[] condition(int id) {
        switch (id / 100) {
            case 2: return new String[]{"Thunderstorm", "thunderstorm", "11"};
            case 5: return new String[]{"Rain", id == 500 ? "light rain" : id == 501 ? "moderate rain" : "heavy intensity rain", "10"};
            case 6: return new String[]{"Snow", id == 600 ? "light snow" : "snow", "13"};
            case 7:
                if (id == 721) return new String[]{"Haze", "haze", "50"};
                if (id == 741) return new String[]{"Fog", "fog", "50"};
                return new String[]{"Mist", "mist", "50"};
            default:
                switch (id) {
                    case 800: return new String[]{"Clear", "clear sky", "01"};
                    case 801: return new String[]{"Clouds", "few clouds", "02"};
                    case 802: return new String[]{"Clouds", "scattered clouds", "03"};
                    case 803: return new String[]{"Clouds", "broken clouds", "04"};
                    default: return new String[]{"Clouds", "overcast clouds", "04"};
                }
        }
    }

    /** Sunrise and sunset (epoch seconds) of today's UTC date at the place. */
    private static long[] sun(double lat, double lon) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        int n = today.getDayOfYear();
        // Declination-only estimate with no refraction or equation of time, so times can differ by
        // minutes from OpenWeatherMap's.
        double decl = Math.toRadians(23.44 * Math.sin(Math.toRadians(360.0 / 365 * (n - 81))));
        double cosH = -Math.tan(Math.toRadians(lat)) * Math.tan(decl);
        double h = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH))));
        double noonUtcHours = 12 - lon / 15;
        long midnight = today.atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        return new long[]{midnight + Math.round((noonUtcHours - h / 15) * 3600),
                midnight + Math.round((noonUtcHours + h / 15) * 3600)};
    }

    private static String json(Place p, double lat, double lon) {
        String[] c = condition(p.weatherId);
        long now = System.currentTimeMillis() / 1000;
        long[] sun = sun(p.lat, p.lon);
        boolean day = now > sun[0] && now <= sun[1];
        // The main object has no pressure, temp_min or temp_max, which the real API sends.
        return String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},"
                        + "\"weather\":[{\"id\":%d,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s%s\"}],"
                        + "\"base\":\"stations\","
                        + "\"main\":{\"temp\":%.2f,\"feels_like\":%.2f,\"humidity\":%d},"
                        + "\"visibility\":%d,\"wind\":{\"speed\":%.2f,\"deg\":%.0f},\"clouds\":{\"all\":%d},"
                        + "\"dt\":%d,\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},"
                        + "\"timezone\":%d,\"id\":%d,\"name\":\"%s\",\"cod\":200}",
                lon, lat, p.weatherId, c[0], c[1], c[2], day ? "d" : "n",
                p.tempF, p.feelsF, p.humidity,
                p.visibility, p.windMph, p.windDeg, p.clouds,
                now, p.country, sun[0], sun[1], p.offset, p.id, p.name);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
