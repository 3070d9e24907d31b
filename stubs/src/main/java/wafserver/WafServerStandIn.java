// Stands in for the WAF control server the WAF agent (com.zoho.waf) talks to, on plain HTTP on this machine
// (com.sun.net.httpserver). Point the agent at it with waf.server.host=http://localhost:<port> and
// waf.config.source=REMOTE; waf.portal.id and waf.app.name must name the portal and app of its config files
// (PORTAL_ID of config/portal.json, NAME of config/app.json). The agent signs its calls with the key of
// zoho.security.agent.authenticator.systemauth.intradc.privatekey and makes none without it; the stand-in takes
// the signature as given.
//
//   java -cp <classpath> wafserver.WafServerStandIn <data folder> [port, default 8090]
//
// What the agent calls (query parameters as the agent sends them):
//   GET  /waf/agent/v2/heartBeat   the data sync: with syncedVersion -1 the full configuration
//                                  {"full_data": {"data": {PORTAL, APP, AGENT}}, "heart_beat_data": {DATA_SYNCED_VERSION, AGENT_VERSION}},
//                                  else {"sync_data": [changes after syncedVersion], "heart_beat_data": {AGENT_VERSION}}
//   GET  /waf/agent/app/api        {"APP_HTTP_API": [the APIs of the app]}
//   GET  /waf/agent/attackIndicators   the attack indicator lists
//   POST /waf/agent/stats, /liveAttack, /api/accessRecord, /appPackageIdentifierServlet (dependency evidence),
//        /v2/heartBeat             each kept as one JSON line {"time", "query", "body"} in received/<kind>.jsonl
// The operator's door: POST /waf/standin/config/<portal|app|agent|attackIndicators>.json writes that config file
// (as editing it does); the change reaches the agents at their next heart beat. See WafSyncStore for the files.
package wafserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WafServerStandIn {

    private static final String AGENT = "/waf/agent/";
    private static final String CONFIG = "/waf/standin/config/";
    /** The POSTs of the agent kept, by path under /waf/agent/, and the file (received/<kind>.jsonl) each goes to. */
    private static final Map<String, String> RECEIVED = Map.of(
            "stats", "stats",
            "liveAttack", "liveAttack",
            "api/accessRecord", "accessRecord",
            "appPackageIdentifierServlet", "dependencyEvidence",
            "v2/heartBeat", "heartBeat");

    private final Path dir;
    private final WafSyncStore store;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    /** A server on localhost at the port (0: any free port) over the data folder. */
    public WafServerStandIn(Path dir, int port) throws IOException {
        this.dir = dir;
        this.store = new WafSyncStore(dir);
        Files.createDirectories(dir.resolve("received"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value of waf.server.host for an agent to call this server. */
    public String getServerHost() {
        return "http://localhost:" + getPort();
    }

    public Path getDir() {
        return dir;
    }

    public WafSyncStore getStore() {
        return store;
    }

    /** What was received from the agents of a kind (stats, liveAttack, accessRecord, dependencyEvidence, heartBeat): one object a POST. */
    public JSONArray received(String kind) throws IOException {
        JSONArray posts = new JSONArray();
        Path file = dir.resolve("received").resolve(kind + ".jsonl");
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    posts.put(new JSONObject(line));
                }
            }
        }
        return posts;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if (path.startsWith(CONFIG) && "POST".equals(method)) {
                store.putConfig(path.substring(CONFIG.length()), read(exchange));
                send(exchange, 200, new JSONObject().put("version", store.getVersion()));
            } else if (!path.startsWith(AGENT)) {
                send(exchange, 404, error("no such path " + path));
            } else if ("GET".equals(method)) {
                get(exchange, path.substring(AGENT.length()), query);
            } else if ("POST".equals(method) && RECEIVED.containsKey(path.substring(AGENT.length()))) {
                receive(exchange, RECEIVED.get(path.substring(AGENT.length())), query);
            } else {
                send(exchange, 404, error("no such call " + method + " " + path));
            }
        } catch (JSONException | IllegalArgumentException e) {
            send(exchange, 400, error(e.getMessage()));
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, error(e.toString()));
        } finally {
            exchange.close();
        }
    }

    private void get(HttpExchange exchange, String call, Map<String, String> query) throws IOException {
        JSONObject portal = store.portal();
        JSONObject app = store.app();
        String portalId = query.get("portalId");
        String appName = query.get("appName");
        if (portalId == null || !portalId.equals(String.valueOf(portal.opt("PORTAL_ID")))) {
            send(exchange, 404, error("no such portal " + portalId));
            return;
        }
        if (appName == null || !appName.equals(app.optString("NAME", null))) {
            send(exchange, 404, error("no such app " + appName + " in portal " + portalId));
            return;
        }
        switch (call) {
        case "v2/heartBeat":
            send(exchange, 200, heartBeat(query));
            break;
        case "app/api":
            JSONArray apis = app.optJSONArray("APP_HTTP_API");
            send(exchange, 200, new JSONObject().put("APP_HTTP_API", apis != null ? apis : new JSONArray()));
            break;
        case "attackIndicators":
            send(exchange, 200, store.attackIndicators());
            break;
        default:
            send(exchange, 404, error("no such call GET " + call));
        }
    }

    /** The answer of the heart beat: the full configuration for an agent that has none, else the changes since its version. */
    private JSONObject heartBeat(Map<String, String> query) throws IOException {
        if (query.get("agentIP") == null) {
            throw new IllegalArgumentException("agentIP missing");
        }
        JSONObject agent = store.registerAgent(query);
        long syncedVersion = Long.parseLong(query.getOrDefault("syncedVersion", "-1"));
        JSONObject heartBeatData = new JSONObject();
        if (query.get("agentVersion") != null) {
            heartBeatData.put("AGENT_VERSION", query.get("agentVersion"));
        }
        JSONObject answer = new JSONObject().put("heart_beat_data", heartBeatData);
        synchronized (store) {
            if (syncedVersion < 0) {
                JSONObject data = store.fullData(agent, !"false".equals(query.get("includePortal")));
                heartBeatData.put("DATA_SYNCED_VERSION", store.getVersion());
                answer.put("full_data", new JSONObject().put("data", data));
            } else {
                answer.put("sync_data", store.changesSince(syncedVersion));
            }
        }
        return answer;
    }

    /** Keeps a POST of the agent: JSON bodies as JSON, form bodies as their fields (a field holding JSON, as the evidence, parsed). */
    private void receive(HttpExchange exchange, String kind, Map<String, String> query) throws IOException {
        String body = read(exchange);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Object content;
        if (contentType.startsWith("application/json")) {
            content = body.isBlank() ? JSONObject.NULL : new JSONTokener(body).nextValue();
        } else {
            JSONObject fields = new JSONObject();
            for (Map.Entry<String, String> field : parseForm(body).entrySet()) {
                String value = field.getValue();
                fields.put(field.getKey(), looksLikeJson(value) ? new JSONTokener(value).nextValue() : value);
            }
            content = fields;
        }
        JSONObject line = new JSONObject().put("time", System.currentTimeMillis()).put("query", new JSONObject(query)).put("body", content);
        synchronized (this) {
            Files.writeString(dir.resolve("received").resolve(kind + ".jsonl"), line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        send(exchange, 200, new JSONObject().put("status", "success"));
    }

    private static boolean looksLikeJson(String value) {
        String trimmed = value.trim();
        return trimmed.startsWith("{") || trimmed.startsWith("[");
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("status", "failure").put("message", message);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: WafServerStandIn <data folder> [port, default 8090]");
            System.exit(2);
        }
        Path dir = Paths.get(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        WafServerStandIn server = new WafServerStandIn(dir, port);
        server.start();
        System.out.println("[wafserver] serving " + server.getServerHost() + " (waf.server.host) from " + dir.toAbsolutePath()
                + " at configuration version " + server.store.getVersion());
    }
}
