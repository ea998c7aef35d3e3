/**
 * Stand-in for the app's backend server, which can't be had here. Plain JDK HttpServer on
 * loopback, JSON in and out, state in memory; the settings and data come from stubs/data
 * (on the class path under /stubdata). Run on its own with {@code main(port)}, or in-process
 * through {@link #start(int)} / {@link #stop()}.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer {

    /** One request: the JSON body, the bearer token sent with it, and the Host it was sent to. */
    public static final class Call {
        public final JSONObject body;
        public final String bearer;
        public final String host;

        Call(JSONObject body, String bearer, String host) {
            this.body = body;
            this.bearer = bearer;
            this.host = host;
        }
    }

    interface Route {
        JSONObject handle(Call call) throws Exception;
    }

    /** Thrown by a handler to answer with an HTTP status other than 200. */
    static final class HttpError extends Exception {
        final int status;
        final JSONObject body;

        HttpError(int status, JSONObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    public final JSONObject config;
    public final Catalog catalog;
    public final Accounts accounts;
    public final Ledger ledger;
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;
    /** The version the app is told is the newest (a setting of this server). */
    public volatile int latestVersionCode;

    public BackendServer() {
        config = readJson("config.json");
        catalog = new Catalog(readJson("dramas.json"), readJson("quiz.json"));
        accounts = new Accounts(this);
        ledger = new Ledger(this);
        latestVersionCode = config.optInt("latest_version_code", 126);
        accounts.addRoutes(routes);
        ledger.addRoutes(routes);
        routes.put("/api/ping", c -> ok());
        routes.put("/api/app/version", this::version);
        routes.put("/api/config", c -> ok().put("data", obj("enabled", 1, "about_url", "", "help_url", "")));
        routes.put("/api/service/info", c -> {
            JSONObject s = new JSONObject(config.getJSONObject("service").toString());
            return s.put("success", true).put("source", "server");
        });
        routes.put("/api/ad/switch-config", c -> ok().put("data", config.getJSONArray("ad_slots")));
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.listen(port);
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(port);
        System.out.println("backend server replacement listening on http://127.0.0.1:" + server.port());
    }

    public void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            Route route = routes.get(ex.getRequestURI().getPath());
            if (route == null) {
                status = 404;
                out = fail("not found");
            } else {
                String raw = readAll(ex.getRequestBody());
                JSONObject body = raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
                Call call = new Call(body, bearer, ex.getRequestHeaders().getFirst("Host"));
                synchronized (this) {
                    out = route.handle(call);
                }
            }
        } catch (HttpError e) {
            status = e.status;
            out = e.body;
        } catch (Exception e) {
            status = 400;
            out = fail("请求无效: " + e.getMessage());
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject version(Call call) throws Exception {
        return ok().put("version_code", latestVersionCode)
                .put("force_update", false)
                .put("download_url", "http://" + call.host + config.getString("download_url"))
                .put("update_message", config.getString("update_message"));
    }

    // ==================== helpers shared by the services ====================

    static JSONObject ok() {
        return obj("success", true);
    }

    static JSONObject fail(String message) {
        return obj("success", false, "message", message);
    }

    static JSONObject refuse(String reasonCode, String message) {
        return obj("success", false, "reason_code", reasonCode, "message", message);
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONArray array(Iterable<?> items) {
        JSONArray a = new JSONArray();
        for (Object o : items) a.put(o);
        return a;
    }

    static JSONObject readJson(String name) {
        try (InputStream in = BackendServer.class.getResourceAsStream("/stubdata/" + name)) {
            if (in == null) throw new IllegalStateException("missing /stubdata/" + name + " on the class path");
            return new JSONObject(readAll(in));
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
