/*
 * Stand-in for the push service's server (https://notifyhub.example, https://push-service.example),
 * which can't be reached here: a small HTTP server on loopback that keeps accounts, the regId sent for
 * each token and each message's status. stub.net.https.Handler sends the app's requests to it.
 */
package stub.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs an HTTP server on a free loopback port, publishes that port in the system property
 * stub.net.port, and logs every request's path and query. POSTs merge query and body form fields,
 * then choose a JSON reply by path plus "type" (or "shareRegId"): known tokens get their regId
 * stored, /push.php type 1.2 removes the account, setstatus records a status, and unknown tokens
 * give wrong_token. GETs serve files from the folder or 404, and a path in cutOff sends half its
 * bytes once before failing.
 */
public class PushServer {

    /** token: the account's user object (name, email, picture). */
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    /** token: the regId last sent for it. */
    public final Map<String, String> regIds = new ConcurrentHashMap<>();
    /** "regid lid": the status last reported. */
    public final Map<String, String> statuses = new ConcurrentHashMap<>();
    /** Each request's path and query, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Paths whose next reply breaks off halfway, as a dropped connection does. */
    public final Set<String> cutOff = ConcurrentHashMap.newKeySet();

    private final HttpServer server;
    private final File files;

    /** Starts on a free loopback port and serves GETs from the folder files. */
    public PushServer(File files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("stub.net.port", String.valueOf(server.getAddress().getPort()));
    }

    public void addAccount(String token, String name, String email, String picture) throws JSONException {
        accounts.put(token, new JSONObject().put("name", name).put("email", email).put("picture", picture));
    }

    public void stop() {
        System.clearProperty("stub.net.port");
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        requests.add(query == null ? path : path + "?" + query);
        byte[] reply;
        int code = 200;
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> params = form(query);
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
            try {
                reply = answer(path, params).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            File file = new File(files, path);
            if (file.isFile()) {
                reply = Files.readAllBytes(file.toPath());
                if (cutOff.remove(path)) {
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write(reply, 0, reply.length / 2);
                    exchange.getResponseBody().flush();
                    throw new IOException("connection dropped");
                }
            } else {
                reply = new byte[0];
                code = 404;
            }
        }
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        JSONObject ok = new JSONObject().put("success", "ok");
        JSONObject wrongToken = new JSONObject().put("error", "wrong_token");
        String token = p.get("token");
        String type = p.containsKey("type") ? p.get("type") : p.get("shareRegId");
        if (path.equals("/api.php") && "getuser".equals(type)) {
            if (token == null || !accounts.containsKey(token)) return wrongToken;
            regIds.put(token, p.get("regId"));
            return ok.put("user", accounts.get(token));
        } else if (path.equals("/api.php") && "setstatus".equals(type)) {
            statuses.put(p.get("regid") + " " + p.get("lid"), p.get("status"));
            return ok;
        } else if (path.equals("/push.php") && "1.1".equals(type)) {
            if (token == null || !accounts.containsKey(token)) return wrongToken;
            regIds.put(token, p.get("regId"));
            return ok;
        } else if (path.equals("/push.php") && "1.2".equals(type)) {
            if (token == null || accounts.remove(token) == null) return wrongToken;
            regIds.remove(token);
            return ok;
        }
        return new JSONObject().put("error", "unknown_request");
    }

    private static Map<String, String> form(String text) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
