// Part of the stand-in of the agent's servers (Zoho analytics/agent-control, accounts OAuth and DMS
// messaging; see AgentServerStandIn): what the stand-in knows, kept on disk under its data folder.
//   agents/<agentKey>.json       each registered agent (the parameters it registered with)
//   oauth/access-tokens.properties, oauth/revoked.txt   issued access tokens, revoked refresh tokens
//   queue/*.json                 tasks queued by an operator (taken in file name order)
//   sent/<TASK_ID>.json          tasks handed to an agent; messages/<MSGID>.txt the messages by id
//   responses/<TASK_ID>.jsonl    every task response, one JSON per line
//   imports/<db>/<table>/<impId>/batch-<n>.csv   every imported CSV; uploads/ the files the agent uploads
//   updates/<t>.zip, updates/<t>.properties   agent, JRE (t: updateprobe, mandatoryprobeupdate, updatejreprobe) and
//                                driver updates an operator puts there, and the answer headers of each;
//                                updates/failures.jsonl the update failures agents report
package agentserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.wms.common.HttpDataWraper;

public class AgentStore {

    /** How a queued task is to reach the agent (key DELIVERY of the queued JSON; removed before sending). */
    public static final String DELIVERY = "DELIVERY";
    public static final String BY_WEBSOCKET = "WEBSOCKET";
    public static final String BY_STATUSCHECK = "STATUSCHECK";

    private static final long ACCESS_TOKEN_SECONDS = 3600;

    private final Path dir;
    private final String dmsHost;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong counter = new AtomicLong();
    private final Properties accessTokens = new Properties();
    private final Set<String> revoked = new HashSet<>();

    public AgentStore(Path dir, String dmsHost) throws IOException {
        this.dir = dir;
        this.dmsHost = dmsHost;
        for (String sub : new String[]{"agents", "oauth", "queue", "sent", "messages", "responses", "imports", "uploads", "updates"}) {
            Files.createDirectories(dir.resolve(sub));
        }
        Path tokens = dir.resolve("oauth/access-tokens.properties");
        if (Files.exists(tokens)) {
            try (InputStream in = Files.newInputStream(tokens)) {
                accessTokens.load(in);
            }
        }
        Path revokedFile = dir.resolve("oauth/revoked.txt");
        if (Files.exists(revokedFile)) {
            revoked.addAll(Files.readAllLines(revokedFile));
        }
    }

    public Path getDir() {
        return dir;
    }

    public String getDmsHost() {
        return dmsHost;
    }

    // ---- accounts (OAuth)

    /** A new access token for a refresh token that is not revoked, else null. Answer: the token JSON. */
    public synchronized JSONObject issueAccessToken(String clientId, String clientSecret, String refreshToken) throws IOException {
        if (isEmpty(clientId) || isEmpty(clientSecret) || isEmpty(refreshToken) || revoked.contains(refreshToken)) {
            return null;
        }
        String token = newSecret();
        accessTokens.setProperty(token, (System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000) + " " + refreshToken);
        saveAccessTokens();
        return new JSONObject().put("access_token", token).put("expires_in", ACCESS_TOKEN_SECONDS).put("token_type", "Bearer");
    }

    /** Whether an Authorization header "Zoho-oauthtoken <token>" holds a live access token of a refresh token not revoked. */
    public synchronized boolean isAuthorized(String authorization) {
        String prefix = "Zoho-oauthtoken ";
        if (authorization == null || !authorization.startsWith(prefix)) {
            return false;
        }
        String entry = accessTokens.getProperty(authorization.substring(prefix.length()).trim());
        if (entry == null) {
            return false;
        }
        String[] expiryAndRefresh = entry.split(" ", 2);
        return System.currentTimeMillis() < Long.parseLong(expiryAndRefresh[0]) && !revoked.contains(expiryAndRefresh[1]);
    }

    public synchronized void revoke(String refreshToken) throws IOException {
        if (!isEmpty(refreshToken) && revoked.add(refreshToken)) {
            Files.write(dir.resolve("oauth/revoked.txt"), List.of(refreshToken), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    public synchronized boolean isRevoked(String refreshToken) {
        return revoked.contains(refreshToken);
    }

    private void saveAccessTokens() throws IOException {
        try (OutputStream out = Files.newOutputStream(dir.resolve("oauth/access-tokens.properties"))) {
            accessTokens.store(out, "access token = expiry refresh-token");
        }
    }

    // ---- agents

    /** Registers an agent: a new numeric agentKey, the parameters kept in agents/<agentKey>.json. */
    public synchronized String register(JSONObject params) throws IOException {
        long last = 1000;
        try (Stream<Path> files = Files.list(dir.resolve("agents"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = p.getFileName().toString().replace(".json", "");
                if (name.matches("\\d+")) {
                    last = Math.max(last, Long.parseLong(name));
                }
            }
        }
        String agentKey = Long.toString(last + 1);
        params.put("agentKey", agentKey).put("registeredAt", System.currentTimeMillis());
        Files.writeString(dir.resolve("agents/" + agentKey + ".json"), params.toString(2));
        return agentKey;
    }

    public boolean isAgent(String agentKey) {
        return agentKey != null && agentKey.matches("\\d+") && Files.exists(dir.resolve("agents/" + agentKey + ".json"));
    }

    /** The DMS domains answer of GetDmsDomains: both data centres are this stand-in's host. */
    public String getDmsDomains() {
        return new JSONArray().put(new JSONObject().put("primarydc", "a").put("secondarydc", "b").put("a", dmsHost).put("b", dmsHost)).toString();
    }

    // ---- tasks

    /** Queues a task (a RequestList entry: REQUEST_TYPE, MSG, optional DELIVERY); returns its file. */
    public synchronized Path queue(JSONObject task) throws IOException {
        if (!task.has("MSG")) {
            throw new IllegalArgumentException("a queued task needs MSG (the task JSON)");
        }
        Path file = dir.resolve(String.format("queue/%d-%05d.json", System.currentTimeMillis(), counter.incrementAndGet() % 100000));
        Files.writeString(file, task.toString(2));
        return file;
    }

    /**
     * Takes the queued tasks this agent can take by the given way (websocket or status check; a task without
     * DELIVERY goes by websocket when the agent's websocket is open, else by status check). Each is moved to
     * sent/ and kept under messages/ by its message id AGENT_TASK_MSG_<TASK_ID>. Returns the message
     * data tables ({content: {"RequestList":[entry]}}) to hand to the agent.
     */
    public synchronized List<Hashtable<String, Object>> takeTasks(String agentKey, String way, boolean websocketOpen) throws IOException {
        List<Hashtable<String, Object>> taken = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> list = Files.list(dir.resolve("queue"))) {
            files = list.filter(p -> p.toString().endsWith(".json")).sorted().toList();
        }
        for (Path file : files) {
            JSONObject entry;
            try {
                entry = new JSONObject(Files.readString(file));
            } catch (Exception e) {
                System.err.println("[agentserver] unreadable queued task " + file + ": " + e.getMessage());
                Files.move(file, file.resolveSibling(file.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String wanted = entry.optString(DELIVERY, websocketOpen ? BY_WEBSOCKET : BY_STATUSCHECK).toUpperCase();
            JSONObject msg = entry.get("MSG") instanceof JSONObject ? entry.getJSONObject("MSG") : new JSONObject(entry.getString("MSG"));
            String forAgent = msg.optString("AGENT_ID", agentKey);
            if (!wanted.equals(way) || !forAgent.equals(agentKey)) {
                continue;
            }
            entry.remove(DELIVERY);
            msg.put("AGENT_ID", agentKey);
            if (!msg.has("TASK_ID")) {
                msg.put("TASK_ID", agentKey + "_" + System.currentTimeMillis() + String.format("%05d", counter.incrementAndGet() % 100000));
            }
            String taskId = msg.getString("TASK_ID");
            entry.put("MSG", msg.toString());
            entry.put("AGENT_REQUEST_ID", agentKey);
            Hashtable<String, Object> data = new Hashtable<>();
            data.put("content", new JSONObject().put("RequestList", new JSONArray().put(entry)).toString());
            Files.writeString(dir.resolve("messages/AGENT_TASK_MSG_" + safe(taskId) + ".txt"), HttpDataWraper.getString(data));
            Files.writeString(dir.resolve("sent/" + safe(taskId) + ".json"), entry.toString(2));
            Files.delete(file);
            System.out.println("[agentserver] task " + taskId + " (" + entry.optString("REQUEST_TYPE") + ") to agent " + agentKey + " by " + way);
            taken.add(data);
        }
        return taken;
    }

    /** The body that carries tasks in an HTTP answer: the HttpDataWraper text of [{msg:{data:<table>}}]. */
    public static String asMessageList(List<Hashtable<String, Object>> tasks) {
        ArrayList<Object> list = new ArrayList<>();
        for (Hashtable<String, Object> data : tasks) {
            Hashtable<String, Object> msg = new Hashtable<>();
            msg.put("data", data);
            Hashtable<String, Object> frame = new Hashtable<>();
            frame.put("msg", msg);
            list.add(frame);
        }
        return HttpDataWraper.getString(list);
    }

    /** A message kept by its id (GetProxyMessage), or null. */
    public String getMessage(String msgId) throws IOException {
        Path file = dir.resolve("messages/" + safe(msgId) + ".txt");
        return Files.exists(file) ? Files.readString(file) : null;
    }

    /** Keeps a task response: one line in responses/<TASK_ID>.jsonl. Returns the TASK_ID. */
    public synchronized String saveResponse(JSONObject response) throws IOException {
        String taskId = response.optString("TASK_ID", "no-task-id");
        Files.writeString(dir.resolve("responses/" + safe(taskId) + ".jsonl"), response.toString() + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("[agentserver] response of task " + taskId + ": S=" + response.opt("S"));
        return taskId;
    }

    /** Keeps a file the agent uploads (logs, meta query results) under uploads/<agentKey>/. */
    public Path saveUpload(String agentKey, String action, String fileName, InputStream in) throws IOException {
        Path folder = Files.createDirectories(dir.resolve("uploads/" + safe(agentKey)));
        Path file = folder.resolve(System.currentTimeMillis() + "-" + safe(action) + "-" + safe(fileName));
        // written beside the folder and moved in whole, so that a reader of uploads/ never sees half a file
        Path part = Files.createTempFile(dir, "upload", ".part");
        Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
        return Files.move(part, file, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The answer headers an operator set for an update (updates/<t>.properties), none if absent. */
    public Properties updateHeaders(String kind) throws IOException {
        Properties headers = new Properties();
        Path file = dir.resolve("updates/" + safe(kind) + ".properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                headers.load(in);
            }
        }
        return headers;
    }

    /** Keeps an update failure an agent reports: one line in updates/failures.jsonl. */
    public synchronized void saveUpdateFailure(JSONObject params) throws IOException {
        Files.writeString(dir.resolve("updates/failures.jsonl"), params.put("reportedAt", System.currentTimeMillis()) + "\n",
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The folder of an import: imports/<db>/<table>/<impId>; a new import id when impIdStr is "start" or empty. */
    public synchronized Path importFolder(String db, String table, String impIdStr) throws IOException {
        Path tableDir = dir.resolve("imports/" + safe(db) + "/" + safe(table));
        if (isEmpty(impIdStr) || "start".equals(impIdStr)) {
            Path folder = tableDir.resolve(System.currentTimeMillis() + "_" + counter.incrementAndGet());
            return Files.createDirectories(folder);
        }
        Path folder = tableDir.resolve(safe(impIdStr));
        if (!Files.isDirectory(folder)) {
            throw new IllegalArgumentException("no import with id " + impIdStr);
        }
        return folder;
    }

    public String newSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder("1000.");
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public String newSessionId() {
        return Long.toString(System.currentTimeMillis()) + counter.incrementAndGet();
    }

    /** A name usable as one path element. */
    public static String safe(String name) {
        String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9._@-]", "_");
        return s.isEmpty() || s.startsWith(".") ? "_" + s : s;
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
