/*
 * Stand-in for the Helmi API server: an HTTP server on 127.0.0.1 over the users of
 * stubs/helmi-api.json. Login checks the password and issues a fresh random token, logout revokes
 * it, and every other call needs a valid Bearer token. Devices get the next tunnel addresses and
 * the server's own WireGuard public key. Errors answer {"error": ...} with a 4xx status.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {

    /** Users by name, as the data file holds them, with last_seen added by pings. */
    public final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<Integer, JSONObject> devices = new HashMap<>();
    private final JSONObject vpn;
    private final String serverKey = new KeyPair().getPublicKey().toBase64();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    /** Port 0 takes a free one. */
    public ApiServer(int port) throws Exception {
        JSONObject data = new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/helmi-api.json")), StandardCharsets.UTF_8));
        vpn = data.getJSONObject("vpn");
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.put(list.getJSONObject(i).getString("username"), list.getJSONObject(i));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/v1/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange ex) throws java.io.IOException {
        int status = 200;
        String answer;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            answer = answer(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(),
                    text.isEmpty() ? new JSONObject() : new JSONObject(text), token).toString();
        } catch (Refused r) {
            status = r.status;
            answer = "{\"error\": " + JSONObject.quote(r.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\": " + JSONObject.quote("Virheellinen pyyntö") + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String call, JSONObject in, String token) throws Exception {
        if (call.equals("POST /api/v1/login")) {
            JSONObject user = users.get(in.optString("username"));
            if (user == null || !user.getString("password").equals(in.optString("password"))) {
                throw new Refused(401, "Väärä käyttäjätunnus tai salasana");
            }
            String fresh = new BigInteger(130, random).toString(32);
            tokens.put(fresh, user);
            return session(user).put("token", fresh);
        }
        if (call.equals("POST /api/v1/logout")) {
            tokens.remove(token);
            return new JSONObject();
        }
        JSONObject user = tokens.get(token);
        if (user == null) throw new Refused(401, "Kirjaudu uudelleen");
        switch (call) {
            case "GET /api/v1/me":
                return session(user).put("username", user.getString("username"))
                        .put("traffic", new JSONObject().put("total", user.getLong("traffic_total")));
            case "POST /api/v1/company/select":
                JSONObject company = company(user, in.optInt("company_id"));
                if (company == null || !company.optBoolean("vpn_access", true)) {
                    throw new Refused(403, "Ei pääsyä yrityksen verkkoon");
                }
                user.put("active_company_id", company.getInt("id"));
                return new JSONObject().put("company", new JSONObject().put("id", company.getInt("id"))
                        .put("name", company.getString("name"))
                        .put("intranet_url", company.getString("intranet_url")));
            case "POST /api/v1/device":
                return device(user, in);
            case "POST /api/v1/vpn/ping":
                user.put("last_seen", System.currentTimeMillis());
                return new JSONObject();
            default:
                throw new Refused(404, "Tuntematon kutsu");
        }
    }

    /** What login and /me share: the companies, the active one and its intranet URL. */
    private static JSONObject session(JSONObject user) throws Exception {
        JSONObject active = company(user, user.getInt("active_company_id"));
        return new JSONObject().put("companies", user.getJSONArray("companies"))
                .put("active_company_id", user.getInt("active_company_id"))
                .put("intranet_url", active == null ? "" : active.getString("intranet_url"));
    }

    private static JSONObject company(JSONObject user, int id) throws Exception {
        JSONArray list = user.getJSONArray("companies");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == id) return list.getJSONObject(i);
        }
        return null;
    }

    /** Registers a device, or updates the user's own device_id, and answers its tunnel config. */
    private JSONObject device(JSONObject user, JSONObject in) throws Exception {
        try {
            Key.fromBase64(in.optString("public_key"));
        } catch (Exception e) {
            throw new Refused(400, "Virheellinen WireGuard-avain");
        }
        int id = in.optInt("device_id");
        JSONObject device = devices.get(id);
        if (device == null || device.get("user") != user) {
            id = devices.size() + 1;
            device = new JSONObject().put("user", user);
            devices.put(id, device);
        }
        device.put("public_key", in.getString("public_key")).put("name", in.optString("device_name"));
        int host = id + 1;
        return new JSONObject(vpn.toString()).put("device_id", id)
                .put("address", "10.66.0." + host + "/32").put("address6", "fd66::" + host + "/128")
                .put("server_public_key", serverKey);
    }
}
