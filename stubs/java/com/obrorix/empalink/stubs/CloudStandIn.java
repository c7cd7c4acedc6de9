package com.obrorix.empalink.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the device cloud (www.device-cloud.example and data.device-cloud.example), which
 * can't be had here: an HTTPS server on 127.0.0.1:443 with the certificate the build makes. The
 * login is the licence server and always refuses; a chunk upload is stored and answered with the
 * MD5 hex of its bytes; a new session record is stored and answered "ok", or "duplicate" when it
 * is already there; a record without a device_id is refused with HTTP 400.
 */
public class CloudStandIn {
    private final HttpsServer server;
    /** Uploaded chunks by file name. */
    public final Map<String, byte[]> chunks = new TreeMap<String, byte[]>();
    /** Login requests' bodies, in the order they came. */
    public final List<String> logins = new ArrayList<String>();
    /** Session records in the order they were stored. */
    public final List<JSONObject> sessions = new ArrayList<JSONObject>();

    public CloudStandIn() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("cloud.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("cloud.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/connect/link/api_login.php", this::refuseLogin);
        server.createContext("/upload/link_upload_session_chunk.php", this::storeChunk);
        server.createContext("/connect/link/api_new_session.php", this::storeSession);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void refuseLogin(HttpExchange exchange) throws IOException {
        synchronized (this) {
            logins.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        answer(exchange, 200, "{\"status\":\"refused\"}");
    }

    private void storeChunk(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(contentType == null ? "" : contentType);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (boundary.find()) {
            for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
                Matcher file = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"").matcher(part);
                int start = part.indexOf("\r\n\r\n");
                if (file.find() && start >= 0) {
                    // ISO-8859-1 maps each byte to one char, so the part's bytes come back unchanged.
                    byte[] content = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                    synchronized (this) {
                        chunks.put(file.group(1), content);
                    }
                    answer(exchange, 200, md5Hex(content));
                    return;
                }
            }
        }
        answer(exchange, 400, "no file");
    }

    private void storeSession(HttpExchange exchange) throws IOException {
        JSONObject record;
        try {
            record = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            answer(exchange, 400, "bad json");
            return;
        }
        if (!record.has("device_id")) {
            answer(exchange, 400, "device_id missing");
            return;
        }
        synchronized (this) {
            for (JSONObject stored : sessions) {
                if (stored.optString("device_id").equals(record.optString("device_id"))
                        && stored.optString("when").equals(record.optString("when"))) {
                    answer(exchange, 200, "{\"status\":\"duplicate\"}");
                    return;
                }
            }
            sessions.add(record);
        }
        answer(exchange, 200, "{\"status\":\"ok\"}");
    }

    private static String md5Hex(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
