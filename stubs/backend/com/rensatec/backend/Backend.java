// Stand-in for the project's backend (test and example only): one HTTPS server on 127.0.0.1:443
// for both DEV hosts, the profile service (POST /gprofile/s/v2/session) and the notification
// gateway (POST /gnotifier/register, /gnotifier/unregister). The test JVM maps the hosts' names
// to 127.0.0.1 and trusts the certificate that the build makes (system property backend.keystore).
package com.rensatec.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

public final class Backend implements AutoCloseable {
    /** Access token -> the user's profile: employeeId and ISO-3 countryCode. */
    private final Map<String, JsonObject> profiles = new ConcurrentHashMap<>();
    /** "userId device.id application.id" -> the posted registration. */
    public final Map<String, JsonObject> registrations = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public Backend() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        // Robolectric puts Conscrypt first among the security providers, after which SunJSSE's
        // server side fails; a private Conscrypt provider serves where Conscrypt runs.
        SSLContext tls = Conscrypt.isAvailable()
                ? SSLContext.getInstance("TLS", Conscrypt.newProvider()) : SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/gprofile/s/v2/session", exchange -> answer(exchange, this::profile));
        server.createContext("/gnotifier/register", exchange -> answer(exchange, this::register));
        server.createContext("/gnotifier/unregister", exchange -> answer(exchange, this::unregister));
        server.start();
    }

    public Backend user(String accessToken, String employeeId, String iso3CountryCode) {
        JsonObject profile = new JsonObject();
        profile.addProperty("employeeId", employeeId);
        profile.addProperty("countryCode", iso3CountryCode);
        profiles.put(accessToken, profile);
        return this;
    }

    private JsonObject profile(String accessToken, JsonObject request) throws Refusal {
        JsonObject profile = profiles.get(accessToken);
        if (profile == null) throw new Refusal(401, "unknown access token");
        return profile;
    }

    private JsonObject register(String accessToken, JsonObject request) {
        registrations.put(key(request), request);
        JsonObject data = new JsonObject();
        data.add("userId", request.get("userId"));
        data.add("deviceId", request.getAsJsonObject("device").get("id"));
        data.add("destinationId", request.getAsJsonObject("application").get("id"));
        data.add("token", request.get("token"));
        data.addProperty("lastUpdate", System.currentTimeMillis());
        JsonObject response = new JsonObject();
        response.add("data", data);
        return response;
    }

    private JsonObject unregister(String accessToken, JsonObject request) throws Refusal {
        if (registrations.remove(key(request)) == null) throw new Refusal(404, "device not registered");
        return new JsonObject();
    }

    private static String key(JsonObject request) {
        return request.get("userId").getAsString() + " " + request.getAsJsonObject("device").get("id").getAsString()
                + " " + request.getAsJsonObject("application").get("id").getAsString();
    }

    private interface Route {
        JsonObject answer(String accessToken, JsonObject request) throws Refusal;
    }

    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static void answer(HttpExchange exchange, Route route) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            int code = 200;
            JsonObject response;
            try {
                if (!"POST".equals(exchange.getRequestMethod())) throw new Refusal(405, "POST only");
                if (authorization == null || !authorization.startsWith("Bearer ")) throw new Refusal(401, "no bearer token");
                response = route.answer(authorization.substring(7),
                        body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
            } catch (Refusal refusal) {
                code = refusal.code;
                response = new JsonObject();
                response.addProperty("error", refusal.getMessage());
            }
            byte[] out = response.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
