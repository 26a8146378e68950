// Stand-in for the theme catalogue: its API (DyApiService, property themes.api), its file host
// (themes.files) and the Play-theme master JSON with its sources (ThemesRepository, themes.host).
// Serves the small catalogue in catalogue.json beside this file.
package com.welrovan.smart.android.stubserver.themes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class ThemesServer {
    private static final String DATA = "stubs/server/com/welrovan/smart/android/stubserver/themes/catalogue.json";

    private final HttpServer server;
    private final JsonObject catalogue;
    private final int pageSize;

    private ThemesServer(JsonObject catalogue) throws IOException {
        this.catalogue = catalogue;
        this.pageSize = catalogue.get("pageSize").getAsInt();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1 at a free port with the catalogue in catalogue.json. */
    public static ThemesServer start() throws IOException {
        return new ThemesServer(JsonParser.parseString(Files.readString(Path.of(DATA))).getAsJsonObject());
    }

    /** e.g. http://127.0.0.1:4711 */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app at this server: themes.api, themes.files and themes.host. */
    public ThemesServer setSystemProperties() {
        System.setProperty("themes.api", baseUrl() + "/api/");
        System.setProperty("themes.files", baseUrl() + "/files/");
        System.setProperty("themes.host", baseUrl());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/result_main.json")) {
                json(ex, 200, sources());
            } else if (path.equals("/files/result_master.json")) {
                JsonObject master = sources();
                master.add("categories", catalogue.getAsJsonObject("theme").get("categories"));
                master.add("launcher", new JsonObject());
                json(ex, 200, master);
            } else if (path.startsWith("/play/")) {
                JsonObject out = new JsonObject();
                out.add("themes", findSource(path.substring("/play/".length())).get("themes"));
                json(ex, 200, out);
            } else if (path.startsWith("/api/")) {
                api(ex, path.substring("/api/".length()), query);
            } else if (path.startsWith("/files/")) {
                file(ex, path.substring("/files/".length()));
            } else {
                json(ex, 404, error("not found"));
            }
        } catch (RuntimeException e) {
            json(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private JsonObject sources() {
        JsonArray list = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray("play")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("url", baseUrl() + "/play/" + s.get("name").getAsString() + ".json");
            o.addProperty("lastUpdateTime", s.get("lastUpdateTime").getAsLong());
            o.addProperty("dev", s.get("dev").getAsString());
            o.addProperty("deleted", s.has("deleted") && s.get("deleted").getAsBoolean());
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("sources", list);
        return out;
    }

    private JsonObject findSource(String file) {
        for (JsonElement e : catalogue.getAsJsonArray("play")) {
            if ((e.getAsJsonObject().get("name").getAsString() + ".json").equals(file)) return e.getAsJsonObject();
        }
        return null;
    }

    private void api(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String[] parts = path.split("/");
        // Share links (BaseDetailActivity.createLink): th/<key> and wl/<key> answer the item.
        if (parts.length == 2 && (parts[0].equals("th") || parts[0].equals("wl"))) {
            parts = new String[]{parts[0].equals("th") ? "themes" : "wallpapers", "item", parts[1]};
        }
        JsonObject kind = catalogue.getAsJsonObject(parts[0].equals("themes") ? "theme" : "wallpaper");
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : kind.getAsJsonArray("items")) items.add(e.getAsJsonObject());
        int page = Math.max(1, parseInt(q.get("page"), 1));
        String what = parts.length > 1 ? parts[1] : "";
        String arg = parts.length > 2 ? decode(parts[2]) : "";
        switch (what) {
            case "": {
                long since = parseLong(q.get("since"));
                items.removeIf(o -> time(o, "updatedAt") <= since);
                items.sort(Comparator.comparingLong((JsonObject o) -> time(o, "updatedAt")).reversed());
                json(ex, 200, page(items, page));
                return;
            }
            case "top":
                items.removeIf(o -> !o.get("isTopItem").getAsBoolean());
                json(ex, 200, page(items, 1, items.size()));
                return;
            case "latest":
                items.sort(Comparator.comparingLong((JsonObject o) -> time(o, "createdAt")).reversed());
                json(ex, 200, page(items, page));
                return;
            case "search": {
                String needle = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                items.removeIf(o -> !matches(kind, o, needle));
                json(ex, 200, page(items, page));
                return;
            }
            case "tag":
            case "color":
            case "category": {
                String field = what.equals("tag") ? "tags" : what.equals("color") ? "colors" : "categories";
                int id = parseInt(arg, -1);
                items.removeIf(o -> !contains(o.getAsJsonArray(field), id));
                json(ex, 200, page(items, page));
                return;
            }
            case "creator":
                items.removeIf(o -> !o.get("creator").getAsString().equalsIgnoreCase(arg));
                json(ex, 200, page(items, page));
                return;
            case "item": {
                JsonObject found = find(items, arg);
                if (found == null) json(ex, 404, error("no item " + arg));
                else json(ex, 200, page(List.of(found), 1, 1));
                return;
            }
            case "master": {
                JsonObject out = new JsonObject();
                out.add("tags", kind.get("tags"));
                out.add("categories", kind.get("categories"));
                out.add("colors", kind.get("colors"));
                json(ex, 200, out);
                return;
            }
            case "trending": {
                items.sort(Comparator.comparingInt((JsonObject o) -> o.get("likes").getAsInt() + o.get("views").getAsInt()).reversed());
                JsonArray data = new JsonArray();
                for (JsonObject o : items.subList(0, Math.min(5, items.size()))) {
                    JsonObject t = new JsonObject();
                    t.add("id", o.get("id"));
                    t.add("colors", o.get("colors"));
                    data.add(t);
                }
                JsonObject out = new JsonObject();
                out.add("data", data);
                json(ex, 200, out);
                return;
            }
            default:
                break;
        }
        // {kind}/{id}/like (POST) and {kind}/{id}/download
        JsonObject item = find(items, what);
        if (item == null || parts.length < 3) {
            json(ex, 404, error("not found"));
            return;
        }
        JsonObject out = new JsonObject();
        synchronized (catalogue) {
            if (parts[2].equals("like") && ex.getRequestMethod().equals("POST")) {
                item.addProperty("likes", item.get("likes").getAsInt() + 1);
                out.addProperty("data", String.valueOf(item.get("likes").getAsInt()));
            } else if (parts[2].equals("download")) {
                item.addProperty("downloads", item.get("downloads").getAsInt() + 1);
                out.addProperty("data", item.get("filePath").getAsString());
            } else {
                json(ex, 404, error("not found"));
                return;
            }
        }
        json(ex, 200, out);
    }

    /** Name, creator or one of the item's tag names holds the needle. */
    private static boolean matches(JsonObject kind, JsonObject item, String needle) {
        if (item.get("name").getAsString().toLowerCase(Locale.ROOT).contains(needle)) return true;
        if (item.get("creator").getAsString().toLowerCase(Locale.ROOT).contains(needle)) return true;
        for (JsonElement t : kind.getAsJsonArray("tags")) {
            JsonObject tag = t.getAsJsonObject();
            if (tag.get("name").getAsString().toLowerCase(Locale.ROOT).contains(needle)
                    && contains(item.getAsJsonArray("tags"), tag.get("id").getAsInt())) return true;
        }
        return false;
    }

    private static JsonObject find(List<JsonObject> items, String key) {
        for (JsonObject o : items) {
            if (key.equals(o.get("uuid").getAsString()) || key.equals(o.get("id").getAsString())
                    || (o.has("packageName") && key.equals(o.get("packageName").getAsString()))) return o;
        }
        return null;
    }

    private JsonObject page(List<JsonObject> items, int page) {
        return page(items, page, pageSize);
    }

    private static JsonObject page(List<JsonObject> items, int page, int size) {
        JsonArray data = new JsonArray();
        int from = (page - 1) * size;
        for (int i = from; i < Math.min(items.size(), from + size); i++) data.add(items.get(i).deepCopy());
        JsonObject out = new JsonObject();
        out.add("data", data);
        out.addProperty("page", page);
        out.addProperty("totalPages", size == 0 ? 0 : (items.size() + size - 1) / size);
        return out;
    }

    /** Theme archives (theme.json, config.xml and images/single_wallpaper.png inside) and PNG/JPEG images, drawn from the item they belong to. */
    private void file(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        JsonObject kind = parts.length == 3 ? catalogue.getAsJsonObject(parts[0].equals("themes") ? "theme" : "wallpaper") : null;
        JsonObject item = kind == null ? null : find(itemsOf(kind), parts[1]);
        if (item == null) {
            json(ex, 404, error("no file " + path));
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String type;
        if (parts[2].endsWith(".zip")) {
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("theme.json"));
                JsonObject config = new JsonObject();
                config.add("version", item.get("version"));
                config.add("name", item.get("name"));
                config.add("packageName", item.get("packageName"));
                zip.write(config.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("config.xml"));
                zip.write(("<config><color name=\"workspace_label_text\" value=\"" + colorHex(kind, item) + "\"/></config>")
                        .getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("images/single_wallpaper.png"));
                ImageIO.write(solid(128, colorHex(kind, item)), "png", zip);
                zip.closeEntry();
            }
            type = "application/zip";
        } else {
            BufferedImage image = solid(parts[2].startsWith("thumb") ? 64 : 128, colorHex(kind, item));
            boolean jpeg = parts[2].endsWith(".jpg");
            ImageIO.write(image, jpeg ? "jpg" : "png", out);
            type = jpeg ? "image/jpeg" : "image/png";
        }
        send(ex, 200, type, out.toByteArray());
    }

    /** An image of one colour, [width] x 128. */
    private static BufferedImage solid(int width, String hex) {
        BufferedImage image = new BufferedImage(width, 128, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(hex));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        return image;
    }

    private static List<JsonObject> itemsOf(JsonObject kind) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : kind.getAsJsonArray("items")) items.add(e.getAsJsonObject());
        return items;
    }

    /** The item's first colour. */
    private static String colorHex(JsonObject kind, JsonObject item) {
        JsonArray ids = item.getAsJsonArray("colors");
        for (JsonElement c : kind.getAsJsonArray("colors")) {
            if (ids.size() > 0 && c.getAsJsonObject().get("id").getAsInt() == ids.get(0).getAsInt()) {
                return c.getAsJsonObject().get("hexCode").getAsString();
            }
        }
        return "#808080";
    }

    private static boolean contains(JsonArray array, int id) {
        for (JsonElement e : array) if (e.getAsInt() == id) return true;
        return false;
    }

    private static long time(JsonObject o, String key) {
        return Instant.parse(o.get(key).getAsString()).toEpochMilli();
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    private static void json(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
