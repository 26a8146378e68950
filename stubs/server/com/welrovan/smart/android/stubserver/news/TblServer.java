// Stand-in for the recommendation REST that TblRepository calls (setting "tbl.api"): items by
// language and page from recommendations.json beside this class, each carrying PIXEL beacons
// (AVAILABLE, VISIBLE, CLICK) that point back here; the beacon endpoint records every hit.
package com.welrovan.smart.android.stubserver.news;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TblServer {
    public static final Path DATA =
            Paths.get("stubs/server/com/welrovan/smart/android/stubserver/news/recommendations.json");

    private final HttpServer server;
    private final JsonArray items;
    /** Request bodies of /recommendations, as JSON. */
    public final List<JsonObject> requests = Collections.synchronizedList(new ArrayList<>());
    /** Beacon hits as "EVENT itemId", e.g. "VISIBLE rec-1". */
    public final List<String> beacons = Collections.synchronizedList(new ArrayList<>());

    public TblServer() throws IOException { this(DATA); }

    public TblServer(Path data) throws IOException {
        items = JsonParser.parseString(new String(Files.readAllBytes(data), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("items");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/recommendations", this::recommendations);
        server.createContext("/beacon/", this::beacon);
    }

    /** Starts the server; returns its base URL. */
    public String start() {
        server.start();
        return baseUrl();
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void recommendations(HttpExchange ex) throws IOException {
        JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        requests.add(req);
        JsonObject placement = req.getAsJsonObject("placement");
        String lang = placement.get("lang").getAsString();
        int page = Math.max(1, placement.get("page").getAsInt());
        int count = Math.max(1, placement.get("count").getAsInt());
        List<JsonObject> match = new ArrayList<>();
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get("lang").getAsString().equals(lang)) match.add(e.getAsJsonObject().getAsJsonObject("item"));
        }
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * count; i < Math.min(match.size(), page * count); i++) {
            JsonObject item = match.get(i).deepCopy();
            String id = item.get("id").getAsString();
            JsonArray b = new JsonArray();
            for (String event : new String[]{"AVAILABLE", "VISIBLE", "CLICK"}) {
                JsonObject beacon = new JsonObject();
                beacon.addProperty("onEvent", event);
                beacon.addProperty("type", "PIXEL");
                beacon.addProperty("value", baseUrl() + "/beacon/" + event.toLowerCase() + "?id=" + id);
                b.add(beacon);
            }
            item.add("beacons", b);
            list.add(item);
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", UUID.randomUUID().toString());
        out.add("list", list);
        send(ex, 200, new Gson().toJson(out));
    }

    private void beacon(HttpExchange ex) throws IOException {
        String event = ex.getRequestURI().getPath().substring("/beacon/".length()).toUpperCase();
        Map<String, String> q = NewsServer.form(ex.getRequestURI().getRawQuery());
        beacons.add(event + " " + q.get("id"));
        send(ex, 204, null);
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
