// Stand-in for an InfluxDB 1.x server (no registry serves one here): a small HTTP server on 127.0.0.1 with the
// write endpoint the WMS stats dispatcher (003 StatsDispatchManager) posts to, POST /write?db=..[&rp=..][&precision=..],
// whose body is line protocol; it keeps the lines it receives per database (lines(db)) and answers 204 like InfluxDB,
// 400 without db, 404 on other paths; GET /ping answers 204.
// Start: java influxdb.InfluxDBStandIn [port]   (port 0 picks a free one; InfluxDB's own is 8086)
package influxdb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class InfluxDBStandIn {

    private final HttpServer server;
    private final Map<String, List<String>> lines = new ConcurrentHashMap<>();

    public InfluxDBStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        InfluxDBStandIn influx = new InfluxDBStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("InfluxDB stand-in on " + influx.getURL());
    }

    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The lines written to the database db, in the order received. */
    public List<String> lines(String db) {
        return new ArrayList<>(lines.getOrDefault(db, List.of()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status;
        if ("/ping".equals(path)) {
            status = 204;
        } else if ("/write".equals(path) && "POST".equals(ex.getRequestMethod())) {
            String db = query(ex.getRequestURI().getRawQuery()).get("db");
            if (db == null || db.isEmpty()) {
                status = 400;
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                List<String> kept = lines.computeIfAbsent(db, k -> new CopyOnWriteArrayList<>());
                for (String line : body.split("\n")) {
                    if (!line.isBlank()) {
                        kept.add(line);
                    }
                }
                status = 204;
            }
        } else {
            status = 404;
        }
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
