/*
 * Stand-in for the LogPush API server, the vendor's back end, which can't be had here. It listens
 * on a loopback port, takes the JSON the library POSTs and keeps it per device token, so that a
 * test or a person can read it back:
 *   POST /device          registers the token for its applicationId and environment
 *   POST /device/tag      applies "tags" (a {"dateTime": ms} value stays a date) and
 *                         "deleteTagNames" to the device's tags
 *   POST /device/open     records the pushToken of an opened push
 *   POST /device/feature  records "data"
 * 400 for a body without applicationId, secretKey or token, 404 for a token it never registered
 * (for that applicationId and environment), else 200 with the device as JSON.
 * Run alone: main(port) serves on 127.0.0.1:port and prints each request.
 */
package net.nortavan.logpush.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogPushApiServer implements HttpHandler {

    private final HttpServer server;
    private final PrintStream log;
    private final Map<String, JSONObject> devices = new HashMap<>();

    /**
     * @param port the loopback port, 0 for any free one
     * @param log  where each request is printed, or null
     */
    public LogPushApiServer(int port, PrintStream log) throws IOException {
        this.log = log;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        LogPushApiServer server = new LogPushApiServer(Integer.parseInt(args[0]), System.out);
        server.start();
        System.out.println("LogPush API server stand-in on " + server.getBaseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The base URL to give LogPushParams.baseUrl.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The device registered with the token (applicationId, environment, tags, opens, features),
     * or null.
     */
    public synchronized JSONObject getDevice(String token) {
        return devices.get(token);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = readAll(exchange.getRequestBody());
        int code;
        String response;
        try {
            JSONObject device = "POST".equals(exchange.getRequestMethod())
                    ? apply(path, new JSONObject(body)) : null;
            code = device != null ? 200 : 404;
            response = device != null ? device.toString() : "{\"error\":\"not found\"}";
        } catch (JSONException e) {
            code = 400;
            response = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        if (log != null) {
            log.println(exchange.getRequestMethod() + " " + path + " " + body + " -> " + code);
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Applies one request to the devices; returns the device, or null when there is none.
     */
    private synchronized JSONObject apply(String path, JSONObject json) throws JSONException {
        String applicationId = json.getString("applicationId");
        json.getString("secretKey");
        String token = json.getString("token");
        String environment = json.optString("environment");
        JSONObject device = devices.get(token);

        if (path.equals("/device")) {
            if (device == null) {
                device = new JSONObject().put("token", token).put("tags", new JSONObject())
                        .put("opens", new JSONArray()).put("features", new JSONArray());
                devices.put(token, device);
            }
            return device.put("applicationId", applicationId).put("environment", environment);
        }

        if (device == null || !applicationId.equals(device.getString("applicationId"))
                || !environment.equals(device.getString("environment"))) {
            return null;
        }
        switch (path) {
            case "/device/tag": {
                JSONObject tags = device.getJSONObject("tags");
                JSONArray set = json.optJSONArray("tags");
                for (int i = 0; set != null && i < set.length(); i++) {
                    JSONObject tag = set.getJSONObject(i);
                    tags.put(tag.getString("name"), tag.get("value"));
                }
                JSONArray deleted = json.optJSONArray("deleteTagNames");
                for (int i = 0; deleted != null && i < deleted.length(); i++) {
                    tags.remove(deleted.getString(i));
                }
                return device;
            }
            case "/device/open":
                device.getJSONArray("opens").put(json.getString("pushToken"));
                return device;
            case "/device/feature":
                device.getJSONArray("features").put(json.getJSONObject("data"));
                return device;
            default:
                return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
