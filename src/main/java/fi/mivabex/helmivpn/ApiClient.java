/*
 * One JSON call to the Helmi API server. The base URL is the system property helmi.api, else
 * https://api.helmi.example. A body, when given, is sent as JSON and a token as a Bearer header.
 * A status outside 2xx throws an IOException whose message is the server's "error" text, or the
 * status when the answer has none, so callers can show the message as it is.
 */
package fi.mivabex.helmivpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

/** Blocking HTTP client for the Helmi API; call it off the UI thread. */
public final class ApiClient {

    private ApiClient() { }

    public static JSONObject request(String method, String path, JSONObject body, String token)
            throws Exception {
        String base = System.getProperty("helmi.api", "https://api.helmi.example");
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        if (token != null && !token.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        boolean ok = code >= 200 && code < 300;
        InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
        String text = "";
        if (in != null) {
            try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                if (s.hasNext()) text = s.next();
            }
        }
        JSONObject json = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        if (!ok) throw new IOException(json.optString("error", "HTTP " + code));
        return json;
    }
}
