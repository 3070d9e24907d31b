// Stand-in for an Elasticsearch server (none is run on this machine): a small HTTP server on 127.0.0.1 that
// holds JSON documents in memory, loaded by what the test or an operator posts to it
// (PUT/POST /{index}/_doc[/{id}], POST [/{index}]/_bulk, PUT or DELETE /{index}), and answers from them
// the calls 008_elasticsearch makes: GET / (cluster info), /_cat/indices?format=json, /{index}/_count,
// /{index}/_search (from, size, scroll, filter_path; a query body of match_all, term or match) and /_search/scroll.
// Errors come in Elasticsearch's shape ({"error":{"type","reason",...},"status"}). Optional HTTP Basic authentication.
// Start: java elasticsearch.ElasticsearchStandIn [port [user password]]   (port 0 picks a free one)
package elasticsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElasticsearchStandIn {

    private static final Pattern TIME_VALUE = Pattern.compile("(\\d+)(d|h|m|s|ms)");

    private final HttpServer server;
    private final String authorization;
    private final Map<String, Map<String, JSONObject>> indices = new LinkedHashMap<>();
    private final Map<String, Scroll> scrolls = new HashMap<>();
    private long nextId;

    private static final class Scroll {
        final String index;
        final List<Map.Entry<String, JSONObject>> docs;
        final int size;
        int position;
        long expires;

        Scroll(String index, List<Map.Entry<String, JSONObject>> docs, int size) {
            this.index = index;
            this.docs = docs;
            this.size = size;
        }
    }

    private static final class EsException extends Exception {
        final int status;
        final JSONObject body;

        EsException(int status, String type, String reason) {
            super(reason);
            this.status = status;
            JSONObject cause = new JSONObject().put("type", type).put("reason", reason);
            this.body = new JSONObject().put("error", new JSONObject(cause.toMap()).put("root_cause", new JSONArray().put(cause))).put("status", status);
        }
    }

    public ElasticsearchStandIn(int port, String user, String password) throws IOException {
        this.authorization = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ElasticsearchStandIn es = new ElasticsearchStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9200,
                args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("Elasticsearch stand-in listening on http://127.0.0.1:" + es.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject error = null;
        Object answer = null;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"security\" charset=\"UTF-8\"");
                throw new EsException(401, "security_exception", "missing authentication credentials for REST request [" + path + "]");
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            List<String> parts = new ArrayList<>();
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
            synchronized (this) {
                answer = route(method, parts, query, body);
            }
            if (answer instanceof Object[]) {
                status = (Integer) ((Object[]) answer)[0];
                answer = ((Object[]) answer)[1];
            }
            if (answer instanceof JSONObject && query.containsKey("filter_path")) {
                List<List<String>> paths = new ArrayList<>();
                for (String filter : query.get("filter_path").split(",")) {
                    paths.add(Arrays.asList(filter.trim().split("\\.")));
                }
                answer = filter((JSONObject) answer, paths);
            }
        } catch (EsException e) {
            status = e.status;
            error = e.body;
        } catch (Exception e) {
            status = 400;
            error = new EsException(400, "parse_exception", String.valueOf(e.getMessage())).body;
        }
        byte[] bytes = String.valueOf(error != null ? error : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.getResponseHeaders().set("X-elastic-product", "Elasticsearch");
        exchange.sendResponseHeaders(status, "HEAD".equals(method) ? -1 : bytes.length);
        if (!"HEAD".equals(method)) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private Object route(String method, List<String> parts, Map<String, String> query, String body) throws EsException {
        boolean read = method.equals("GET") || method.equals("POST") || method.equals("HEAD");
        int n = parts.size();
        if (n == 0 && (method.equals("GET") || method.equals("HEAD"))) {
            return new JSONObject().put("name", "standin-node").put("cluster_name", "elasticsearch")
                    .put("cluster_uuid", UUID.nameUUIDFromBytes("standin".getBytes(StandardCharsets.UTF_8)).toString())
                    .put("version", new JSONObject().put("number", "8.13.4").put("build_flavor", "default").put("lucene_version", "9.10.0"))
                    .put("tagline", "You Know, for Search");
        }
        if (n == 2 && parts.get(0).equals("_cat") && parts.get(1).equals("indices") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Map<String, JSONObject>> index : indices.entrySet()) {
                list.put(new JSONObject().put("health", "green").put("status", "open").put("index", index.getKey())
                        .put("pri", "1").put("rep", "0").put("docs.count", String.valueOf(index.getValue().size())).put("docs.deleted", "0"));
            }
            return list;
        }
        if (n == 2 && parts.get(0).equals("_search") && parts.get(1).equals("scroll") && read) {
            return scroll(query, body);
        }
        if ((n == 1 || n == 2) && parts.get(n - 1).equals("_bulk") && (method.equals("POST") || method.equals("PUT"))) {
            return bulk(n == 2 ? parts.get(0) : null, body);
        }
        if (n == 1 && !parts.get(0).startsWith("_")) {
            String name = parts.get(0);
            if (method.equals("PUT")) {
                if (indices.containsKey(name)) {
                    throw new EsException(400, "resource_already_exists_exception", "index [" + name + "] already exists");
                }
                indices.put(name, new LinkedHashMap<>());
                return new JSONObject().put("acknowledged", true).put("shards_acknowledged", true).put("index", name);
            }
            if (method.equals("DELETE")) {
                docs(name);
                indices.remove(name);
                return new JSONObject().put("acknowledged", true);
            }
        }
        if ((n == 2 || n == 3) && parts.get(1).equals("_doc") && (method.equals("POST") || method.equals("PUT"))) {
            return store(parts.get(0), n == 3 ? parts.get(2) : null, new JSONObject(body));
        }
        if (n == 2 && parts.get(1).equals("_count") && read) {
            return new JSONObject().put("count", matching(parts.get(0), body).size()).put("_shards", shards());
        }
        if (n == 2 && parts.get(1).equals("_search") && read) {
            return search(parts.get(0), query, body);
        }
        throw new EsException(400, "illegal_argument_exception", "no handler found for uri [/" + String.join("/", parts) + "] and method [" + method + "]");
    }

    private Object search(String index, Map<String, String> query, String body) throws EsException {
        List<Map.Entry<String, JSONObject>> hits = matching(index, body);
        JSONObject request = body.isBlank() ? new JSONObject() : new JSONObject(body);
        int from = query.containsKey("from") ? Integer.parseInt(query.get("from")) : request.optInt("from", 0);
        int size = query.containsKey("size") ? Integer.parseInt(query.get("size")) : request.optInt("size", 10);
        if (from + size > 10000) {
            throw new EsException(400, "illegal_argument_exception", "Result window is too large, from + size must be less than or equal to: [10000] but was ["
                    + (from + size) + "]. See the scroll api for a more efficient way to request large data sets.");
        }
        if (!query.containsKey("scroll")) {
            return page(index, hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size())), hits.size());
        }
        Scroll scroll = new Scroll(index, hits, size);
        scroll.expires = System.currentTimeMillis() + keepAlive(query.get("scroll"));
        String id = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        scrolls.put(id, scroll);
        return next(id, scroll);
    }

    private JSONObject scroll(Map<String, String> query, String body) throws EsException {
        JSONObject request = body.isBlank() ? new JSONObject() : new JSONObject(body);
        String id = query.containsKey("scroll_id") ? query.get("scroll_id") : request.optString("scroll_id", null);
        String keep = query.containsKey("scroll") ? query.get("scroll") : request.optString("scroll", null);
        Scroll scroll = id == null ? null : scrolls.get(id);
        if (scroll == null || scroll.expires < System.currentTimeMillis()) {
            scrolls.remove(id);
            throw new EsException(404, "search_context_missing_exception", "No search context found for id [" + id + "]");
        }
        if (keep != null) {
            scroll.expires = System.currentTimeMillis() + keepAlive(keep);
        }
        return next(id, scroll);
    }

    private JSONObject next(String id, Scroll scroll) {
        int end = Math.min(scroll.position + scroll.size, scroll.docs.size());
        JSONObject answer = page(scroll.index, scroll.docs.subList(scroll.position, end), scroll.docs.size()).put("_scroll_id", id);
        scroll.position = end;
        return answer;
    }

    private JSONObject page(String index, List<Map.Entry<String, JSONObject>> docs, int total) {
        JSONArray hits = new JSONArray();
        for (Map.Entry<String, JSONObject> doc : docs) {
            hits.put(new JSONObject().put("_index", index).put("_id", doc.getKey()).put("_score", 1.0).put("_source", doc.getValue()));
        }
        return new JSONObject().put("took", 1).put("timed_out", false).put("_shards", shards())
                .put("hits", new JSONObject().put("total", new JSONObject().put("value", total).put("relation", "eq"))
                        .put("max_score", docs.isEmpty() ? JSONObject.NULL : 1.0).put("hits", hits));
    }

    private List<Map.Entry<String, JSONObject>> matching(String index, String body) throws EsException {
        Map<String, JSONObject> docs = docs(index);
        JSONObject query = body.isBlank() ? null : new JSONObject(body).optJSONObject("query");
        List<Map.Entry<String, JSONObject>> found = new ArrayList<>();
        for (Map.Entry<String, JSONObject> doc : docs.entrySet()) {
            if (matches(doc.getValue(), query)) {
                found.add(Map.entry(doc.getKey(), doc.getValue()));
            }
        }
        return found;
    }

    private static boolean matches(JSONObject doc, JSONObject query) throws EsException {
        if (query == null || query.has("match_all")) {
            return true;
        }
        String kind = query.has("term") ? "term" : query.has("match") ? "match" : null;
        if (kind == null) {
            throw new EsException(400, "parsing_exception", "unknown query [" + (query.isEmpty() ? "" : query.keys().next()) + "]");
        }
        JSONObject condition = query.getJSONObject(kind);
        String field = condition.keys().next();
        Object wanted = condition.get(field);
        if (wanted instanceof JSONObject) {
            wanted = ((JSONObject) wanted).get(kind.equals("term") ? "value" : "query");
        }
        List<Object> values = new ArrayList<>();
        collect(doc, field.split("\\."), 0, values);
        for (Object one : values) {
            if (kind.equals("term") && String.valueOf(one).equals(String.valueOf(wanted))) {
                return true;
            }
            if (kind.equals("match")) {
                List<String> words = Arrays.asList(String.valueOf(one).toLowerCase().split("\\W+"));
                for (String word : String.valueOf(wanted).toLowerCase().split("\\W+")) {
                    if (!word.isEmpty() && words.contains(word)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The values at a dotted field path; arrays on the way are walked through, as Elasticsearch flattens them. */
    private static void collect(Object value, String[] path, int depth, List<Object> out) {
        if (value instanceof JSONArray) {
            ((JSONArray) value).forEach(element -> collect(element, path, depth, out));
        } else if (depth == path.length) {
            out.add(value);
        } else if (value instanceof JSONObject && ((JSONObject) value).has(path[depth])) {
            collect(((JSONObject) value).get(path[depth]), path, depth + 1, out);
        }
    }

    private Map<String, JSONObject> docs(String index) throws EsException {
        Map<String, JSONObject> docs = indices.get(index);
        if (docs == null) {
            EsException e = new EsException(404, "index_not_found_exception", "no such index [" + index + "]");
            e.body.getJSONObject("error").put("index", index);
            throw e;
        }
        return docs;
    }

    private Object[] store(String index, String id, JSONObject source) {
        Map<String, JSONObject> docs = indices.computeIfAbsent(index, k -> new LinkedHashMap<>());
        String docId = id != null ? id : Long.toString(System.currentTimeMillis(), 36) + "-" + (++nextId);
        boolean created = docs.put(docId, source) == null;
        return new Object[]{created ? 201 : 200, new JSONObject().put("_index", index).put("_id", docId)
                .put("result", created ? "created" : "updated").put("_shards", shards())};
    }

    private JSONObject bulk(String defaultIndex, String body) throws EsException {
        JSONArray items = new JSONArray();
        Iterator<String> lines = body.lines().filter(line -> !line.isBlank()).iterator();
        while (lines.hasNext()) {
            JSONObject action = new JSONObject(lines.next());
            String kind = action.keys().next();
            JSONObject meta = action.getJSONObject(kind);
            if (!(kind.equals("index") || kind.equals("create")) || !lines.hasNext()) {
                throw new EsException(400, "illegal_argument_exception", "Malformed action/metadata line [" + action + "]");
            }
            String index = meta.optString("_index", defaultIndex);
            if (index == null) {
                throw new EsException(400, "action_request_validation_exception", "Validation Failed: 1: index is missing;");
            }
            Object[] stored = store(index, meta.optString("_id", null), new JSONObject(lines.next()));
            items.put(new JSONObject().put(kind, ((JSONObject) stored[1]).put("status", stored[0])));
        }
        return new JSONObject().put("took", 1).put("errors", false).put("items", items);
    }

    private static JSONObject shards() {
        return new JSONObject().put("total", 1).put("successful", 1).put("skipped", 0).put("failed", 0);
    }

    private static long keepAlive(String value) throws EsException {
        Matcher m = TIME_VALUE.matcher(value);
        if (!m.matches()) {
            throw new EsException(400, "illegal_argument_exception", "failed to parse setting [scroll] with value [" + value + "] as a time value");
        }
        long amount = Long.parseLong(m.group(1));
        switch (m.group(2)) {
            case "d": return amount * 86_400_000L;
            case "h": return amount * 3_600_000L;
            case "m": return amount * 60_000L;
            case "s": return amount * 1_000L;
            default: return amount;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** Elasticsearch's filter_path: keeps only the fields on the given dotted paths ("*" matches any name); empty objects and arrays drop out. */
    private static JSONObject filter(JSONObject object, List<List<String>> paths) {
        JSONObject kept = new JSONObject();
        for (String key : object.keySet()) {
            List<List<String>> rest = new ArrayList<>();
            boolean whole = false;
            for (List<String> path : paths) {
                if (path.get(0).equals(key) || path.get(0).equals("*")) {
                    whole |= path.size() == 1;
                    rest.add(path.subList(1, path.size()));
                }
            }
            Object value = object.get(key);
            if (whole) {
                kept.put(key, value);
            } else if (!rest.isEmpty() && value instanceof JSONObject) {
                JSONObject sub = filter((JSONObject) value, rest);
                if (!sub.isEmpty()) {
                    kept.put(key, sub);
                }
            } else if (!rest.isEmpty() && value instanceof JSONArray) {
                JSONArray array = new JSONArray();
                for (Object element : (JSONArray) value) {
                    if (element instanceof JSONObject) {
                        JSONObject sub = filter((JSONObject) element, rest);
                        if (!sub.isEmpty()) {
                            array.put(sub);
                        }
                    }
                }
                if (!array.isEmpty()) {
                    kept.put(key, array);
                }
            }
        }
        return kept;
    }
}
