// Stand-in for the news API (NewsApiRepository.BASE_ENDPOINT, setting "news.api"): init, articles by
// language and page, report reasons and reports, over the data file articles.json beside this class.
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NewsServer {
    public static final Path DATA =
            Paths.get("stubs/server/com/welrovan/smart/android/stubserver/news/articles.json");

    /** A report as received: the form fields and the client id header. */
    public static final class Report {
        public final Map<String, String> fields;
        public final String clientId;
        Report(Map<String, String> fields, String clientId) { this.fields = fields; this.clientId = clientId; }
    }

    private final HttpServer server;
    private final JsonArray articles;
    private final JsonArray reasons;
    /** Every request as "METHOD path?query", in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<Report> reports = Collections.synchronizedList(new ArrayList<>());
    /** Client ids handed out by init. */
    public final List<String> clientIds = Collections.synchronizedList(new ArrayList<>());

    public NewsServer() throws IOException { this(DATA); }

    public NewsServer(Path data) throws IOException {
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getAsJsonObject();
        articles = root.getAsJsonArray("articles");
        reasons = root.getAsJsonArray("reasons");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
    }

    /** Starts the server; returns the API's base URL (ends with '/'). */
    public String start() {
        server.start();
        return baseUrl();
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/"; }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        JsonObject out = new JsonObject();
        int code = 200;
        if (path.equals("init") && ex.getRequestMethod().equals("POST")) {
            JsonObject data = new JsonObject();
            String clientId = UUID.randomUUID().toString();
            clientIds.add(clientId);
            data.addProperty("clientId", clientId);
            out.addProperty("success", true);
            out.add("data", data);
        } else if (path.equals("news")) {
            Map<String, String> q = form(query);
            int page = Math.max(1, intOf(q.get("page"), 1));
            int size = Math.max(1, intOf(q.get("size"), 10));
            List<JsonElement> lang = new ArrayList<>();
            for (JsonElement a : articles) {
                if (a.getAsJsonObject().get("language").getAsString().equals(q.get("lang"))) lang.add(a);
            }
            JsonArray content = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(lang.size(), page * size); i++) content.add(lang.get(i));
            JsonObject data = new JsonObject();
            data.add("content", content);
            data.addProperty("page", page);
            data.addProperty("last", page * size >= lang.size());
            out.addProperty("success", true);
            out.add("data", data);
        } else if (path.equals("report/reasons")) {
            out.addProperty("success", true);
            out.add("data", reasons);
        } else if (path.equals("report") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reports.add(new Report(f, ex.getRequestHeaders().getFirst("X-Client-Id")));
            out.addProperty("success", known(articles, f.get("newsId")) && known(reasons, f.get("reasonId")));
        } else {
            code = 404;
            out.addProperty("success", false);
        }
        byte[] body = new Gson().toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static boolean known(JsonArray list, String id) {
        for (JsonElement e : list) {
            if (String.valueOf(e.getAsJsonObject().get("id").getAsInt()).equals(id)) return true;
        }
        return false;
    }

    static int intOf(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
