// Stand-in for the app-config host (BannerHelper: API + /uploads/cmmconfig/appconfig_main.json):
// serves the config held in appconfig_main.json beside this file. Plain com.sun.net.httpserver on 127.0.0.1.
package com.welrovan.smart.android.stubserver.config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConfigServer {
    /** The data file, relative to the project root (Maven's working directory). */
    public static final Path DATA = Paths.get("stubs/server/com/welrovan/smart/android/stubserver/config/appconfig_main.json");
    public static final String CONFIG_PATH = "/uploads/cmmconfig/appconfig_main.json";

    private final HttpServer server;
    private final Path data;
    private final AtomicInteger configRequests = new AtomicInteger();

    private ConfigServer(HttpServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    /** Starts on 127.0.0.1 on a free port, serving the config of the given file. */
    public static ConfigServer start(Path data) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ConfigServer server = new ConfigServer(http, data);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public static ConfigServer start() throws IOException {
        return start(DATA);
    }

    /** The base URL the app's `config.api` property takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many times the config was served. */
    public int configRequests() {
        return configRequests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"error\":\"method not allowed\"}".getBytes("UTF-8"));
            } else if (!CONFIG_PATH.equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, "{\"error\":\"not found\"}".getBytes("UTF-8"));
            } else {
                byte[] body = Files.readAllBytes(data);
                configRequests.incrementAndGet();
                send(exchange, 200, body);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
