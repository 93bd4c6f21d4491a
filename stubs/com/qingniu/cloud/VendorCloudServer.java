package com.qingniu.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor cloud (a server that can't be had), on a free loopback port. It is a
 * licence server, so its config answer always refuses: GET /config answers the packed (Base64)
 * JSON {"code":"50000"}. POST /device/register takes the JSON {"app_id", "mac", "model_id"},
 * records a well-formed one and answers {"code":"200"}; anything else gets HTTP 400.
 */
public final class VendorCloudServer {
    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");

    private final HttpServer server;
    private final List<String> configRequests = new ArrayList<>();
    private final List<String> registrations = new ArrayList<>();

    public VendorCloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config", this::config);
        server.createContext("/device/register", this::register);
        server.start();
    }

    /** The address to point SdkInfo.serverUrl at. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<String> getConfigRequests() {
        return new ArrayList<>(configRequests);
    }

    /** Each registration as "appId mac modelId". */
    public synchronized List<String> getRegistrations() {
        return new ArrayList<>(registrations);
    }

    public void stop() {
        server.stop(0);
    }

    private void config(HttpExchange exchange) throws IOException {
        synchronized (this) {
            configRequests.add(exchange.getRequestURI().getQuery());
        }
        String refusal = "{\"code\":\"50000\",\"msg\":\"the app is not licensed\"}";
        answer(exchange, 200, Base64.getEncoder().encodeToString(refusal.getBytes(StandardCharsets.UTF_8)));
    }

    private void register(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String appId = body.optString("app_id");
            String mac = body.optString("mac");
            String modelId = body.optString("model_id");
            if ("POST".equals(exchange.getRequestMethod()) && !appId.isEmpty() && MAC.matcher(mac).matches() && !modelId.isEmpty()) {
                synchronized (this) {
                    registrations.add(appId + " " + mac + " " + modelId);
                }
                answer(exchange, 200, "{\"code\":\"200\"}");
                return;
            }
        } catch (JSONException e) {
            // answered below
        }
        answer(exchange, 400, "{\"code\":\"40000\"}");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
