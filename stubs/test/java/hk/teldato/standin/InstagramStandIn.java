// Stand-in for Instagram's server (https://api.instagram.com, OAuth code flow and API v1): an HTTPS
// server on port 443 of this machine; the test JVM maps api.instagram.com to 127.0.0.1 (hosts
// file) and trusts its certificate (stubs/test/resources/standin.p12). It knows one client (the
// manifest's id, secret and callback) and refuses others: its authorize page issues a code and
// goes to the callback, oauth/access_token/ trades that code for an access token once, and
// v1/users/self/feed gives the posts a run adds, newest first, to a holder of an access token.
package hk.teldato.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class InstagramStandIn {
    private static final String KEYSTORE = "stubs/test/resources/standin.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String USER = "{\"id\":\"1574083\",\"username\":\"swedawatch_user\",\"full_name\":\"SwedaWatch User\"}";

    private static InstagramStandIn running;

    private final HttpsServer server;
    private String clientId;
    private String clientSecret;
    private String callbackUrl;
    /** code -> redirect_uri it was issued for */
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Set<String> accessTokens = new HashSet<String>();
    /** {id, caption, created time in seconds}, newest first */
    private final List<Object[]> posts = new ArrayList<Object[]>();
    private int issued;

    /**
     * Starts the server once per JVM class loader; every call forgets the codes, tokens and posts
     * of earlier runs and takes the client the app is given.
     */
    public static synchronized InstagramStandIn start(String clientId, String clientSecret, String callbackUrl) throws Exception {
        if (running == null) {
            running = new InstagramStandIn();
        }
        synchronized (running) {
            running.clientId = clientId;
            running.clientSecret = clientSecret;
            running.callbackUrl = callbackUrl;
            running.codes.clear();
            running.accessTokens.clear();
            running.posts.clear();
        }
        return running;
    }

    private InstagramStandIn() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Adds a post to the user's feed, created at the given time. */
    public synchronized String addPost(String caption, long createdMillis) {
        String id = (++issued) + "_1574083";
        long seconds = createdMillis / 1000;
        int i = 0;
        while (i < posts.size() && (Long) posts.get(i)[2] > seconds) {
            i++;
        }
        posts.add(i, new Object[]{id, caption, seconds});
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            Map<String, String> body = form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            synchronized (this) {
                if (path.equals("/oauth/authorize/") || path.equals("/oauth/authorize")) {
                    authorize(exchange, query);
                } else if ((path.equals("/oauth/access_token/") || path.equals("/oauth/access_token"))
                        && exchange.getRequestMethod().equals("POST")) {
                    accessToken(exchange, body);
                } else if (path.equals("/v1/users/self/feed")) {
                    if (!accessTokens.contains(query.get("access_token"))) {
                        send(exchange, 400, "{\"meta\":{\"error_type\":\"OAuthAccessTokenException\",\"code\":400,"
                                + "\"error_message\":\"The access_token provided is invalid.\"}}");
                        return;
                    }
                    send(exchange, 200, feed(query));
                } else {
                    send(exchange, 404, "{\"meta\":{\"error_type\":\"APINotFoundError\",\"code\":404,"
                            + "\"error_message\":\"this request does not exist\"}}");
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The authorize page: the user allows the app, and the page goes to the redirect URI. */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        if (!clientId.equals(query.get("client_id"))) {
            oauthError(exchange, "Invalid Client ID");
        } else if (redirect == null || !redirect.startsWith(callbackUrl)) {
            oauthError(exchange, "Redirect URI does not match registered redirect URI");
        } else if (!"code".equals(query.get("response_type"))) {
            oauthError(exchange, "Invalid response_type");
        } else {
            String code = "code" + (++issued) + Long.toHexString(System.nanoTime());
            codes.put(code, redirect);
            exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
            exchange.sendResponseHeaders(302, -1);
        }
    }

    private void accessToken(HttpExchange exchange, Map<String, String> body) throws IOException {
        String code = body.get("code");
        if (!clientId.equals(body.get("client_id")) || !clientSecret.equals(body.get("client_secret"))) {
            oauthError(exchange, "Invalid Client Secret");
        } else if (!"authorization_code".equals(body.get("grant_type"))) {
            oauthError(exchange, "Invalid grant_type");
        } else if (code == null || !codes.containsKey(code)) {
            oauthError(exchange, "Matching code was not found or was already used.");
        } else if (!codes.get(code).equals(body.get("redirect_uri"))) {
            oauthError(exchange, "Redirect URI doesn't match original redirect URI");
        } else {
            codes.remove(code);
            String token = "1574083." + Long.toHexString(System.nanoTime());
            accessTokens.add(token);
            send(exchange, 200, "{\"access_token\":\"" + token + "\",\"user\":" + USER + "}");
        }
    }

    private String feed(Map<String, String> query) {
        // Only count is read; max_id and min_id, which the real feed takes for paging, are
        // ignored, and pagination always stays empty.
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
        StringBuilder data = new StringBuilder("[");
        for (int i = 0; i < posts.size() && i < count; i++) {
            Object[] post = posts.get(i);
            if (i > 0) data.append(',');
            // Each post carries only id, type, created_time, caption and user; real media also has
            // images, link, likes and comments, which a parser will not find here.
            data.append("{\"id\":\"").append(post[0]).append("\",\"type\":\"image\",\"created_time\":\"").append(post[2])
                    .append("\",\"caption\":{\"text\":\"").append(((String) post[1]).replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\"},\"user\":").append(USER).append('}');
        }
        return "{\"pagination\":{},\"meta\":{\"code\":200},\"data\":" + data.append(']') + "}";
    }

    private static void oauthError(HttpExchange exchange, String message) throws IOException {
        send(exchange, 400, "{\"error_type\":\"OAuthException\",\"code\":400,\"error_message\":\"" + message + "\"}");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> out = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return out;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                out.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            } else {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
