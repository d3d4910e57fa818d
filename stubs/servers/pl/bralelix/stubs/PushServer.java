// Stands in for the push server that pl.bralelix.push_client_android.at talks to (HTTPS, JSON).
// It keeps in memory the centrals that have connected to it and the devices registered for their
// events, and answers find, register, unregister and auto-discovery from them.
package pl.bralelix.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Routes, as the app's Retrofit clients send them:
 * GET clients/{key}/{id} (find), PUT clients/{key}/{id} (register),
 * DELETE clients/{key}/devices/{platform}/{deviceToken} (unregister), POST autodiscovery.
 */
public class PushServer {

    private static PushServer running;

    private final HttpsServer server;

    private final SecureRandom random = new SecureRandom();

    /** Centrals by key (IMEI + "1" or MAC + "0000"). */
    private final Map<String, Central> centrals = new ConcurrentHashMap<>();

    /** Register bodies by key, then by device token. */
    private final Map<String, Map<String, JsonObject>> registrations = new ConcurrentHashMap<>();

    /** Device tokens by the auto-discovery authorization key issued to them. */
    private final Map<String, String> autoDiscoveries = new ConcurrentHashMap<>();

    private static class Central {
        final String id;
        final String centralType;
        final boolean pushEnabled;
        final String ip;

        Central(String id, String centralType, boolean pushEnabled, String ip) {
            this.id = id;
            this.centralType = centralType;
            this.pushEnabled = pushEnabled;
            this.ip = ip;
        }
    }

    /**
     * Starts the server on a random loopback port, once per class loader (test classes of equal
     * configurations share one); a later start empties its memory, as a new server's.
     */
    public static synchronized PushServer start() throws Exception {
        if (running == null) {
            running = new PushServer();
        }
        running.centrals.clear();
        running.registrations.clear();
        running.autoDiscoveries.clear();
        return running;
    }

    private PushServer() throws Exception {
        SSLContext sslContext = StubTls.serverContext();

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A central that has connected to the server with its key, id (code) and settings. */
    public void centralConnected(String key, String id, String centralType, boolean pushEnabled, String ip) {
        centrals.put(key, new Central(id, centralType, pushEnabled, ip));
    }

    /** The register body stored for a device, or null. */
    public JsonObject registration(String key, String deviceToken) {
        Map<String, JsonObject> devices = registrations.get(key);
        return devices == null ? null : devices.get(deviceToken);
    }

    /** The device token an auto-discovery authorization key was issued to, or null. */
    public String autoDiscoveryDevice(String authorizationKey) {
        return autoDiscoveries.get(authorizationKey);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            String method = exchange.getRequestMethod();
            if (path.length == 3 && path[0].equals("clients") && method.equals("GET")) {
                find(exchange, path[1], path[2]);
            } else if (path.length == 3 && path[0].equals("clients") && method.equals("PUT")) {
                register(exchange, path[1], path[2], readJson(exchange));
            } else if (path.length == 5 && path[0].equals("clients") && path[2].equals("devices")
                    && method.equals("DELETE")) {
                unregister(exchange, path[1], path[3], path[4]);
            } else if (path.length == 1 && path[0].equals("autodiscovery") && method.equals("POST")) {
                autoDiscovery(exchange, readJson(exchange));
            } else {
                send(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, null);
        } finally {
            exchange.close();
        }
    }

    private void find(HttpExchange exchange, String key, String id) throws IOException {
        Central central = centrals.get(key);
        if (central == null || !central.id.equals(id)) {
            send(exchange, 404, null);
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("ip", central.ip);
        json.addProperty("pushEnabled", central.pushEnabled);
        json.addProperty("centralType", central.centralType);
        send(exchange, 200, json);
    }

    private void register(HttpExchange exchange, String key, String id, JsonObject body) throws IOException {
        Central central = centrals.get(key);
        if (central == null || !central.id.equals(id)) {
            send(exchange, 404, null);
            return;
        }
        if (!central.pushEnabled || !central.centralType.equals(body.get("centralType").getAsString())) {
            JsonObject json = new JsonObject();
            json.addProperty("pushEnabled", central.pushEnabled);
            json.addProperty("centralType", central.centralType);
            send(exchange, 403, json);
            return;
        }
        // both are required: a missing one throws and is answered with 400
        String deviceToken = body.get("deviceToken").getAsString();
        body.get("eventTypes").getAsJsonArray();
        registrations.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(deviceToken, body);
        send(exchange, 204, null);
    }

    private void unregister(HttpExchange exchange, String key, String platform, String deviceToken)
            throws IOException {
        Map<String, JsonObject> devices = registrations.get(key);
        JsonObject registration = devices == null ? null : devices.get(deviceToken);
        if (registration == null || !registration.get("platform").getAsString().equals(platform)) {
            send(exchange, 404, null);
            return;
        }
        devices.remove(deviceToken);
        send(exchange, 204, null);
    }

    private void autoDiscovery(HttpExchange exchange, JsonObject body) throws IOException {
        String deviceToken = body.get("deviceToken").getAsString();

        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        StringBuilder authorizationKey = new StringBuilder();
        for (byte b : bytes) {
            authorizationKey.append(String.format("%02X", b));
        }
        autoDiscoveries.put(authorizationKey.toString(), deviceToken);

        JsonObject json = new JsonObject();
        json.addProperty("authorizationKey", authorizationKey.toString());
        send(exchange, 200, json);
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static void send(HttpExchange exchange, int code, JsonObject json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
