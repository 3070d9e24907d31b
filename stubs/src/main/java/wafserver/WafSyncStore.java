// Part of the stand-in of the WAF control server (see WafServerStandIn): the configuration it holds for the
// portal, the app and its agents, and the versions of its changes, kept on disk under its data folder.
//   config/portal.json    the portal (PORTAL_ID, CONFIGURATION, PORTAL_IP_GROUP, PORTAL_LOCATION, PORTAL_PROTECTION_POLICY, ...)
//   config/app.json       the app (NAME, APP_AUTO_ID, CONFIGURATION, REGEX, API_PROTECTION, APP_PROTECTION, POLICY, APP_HTTP_API,
//                         DEFAULT_PARAM, DEFAULT_REQ_HEADER, DEFAULT_COOKIE, ...)
//   config/agent.json     optional: what the server says of every agent of the app (e.g. AGENT_ENABLED)
//   config/attackIndicators.json   optional: the attack indicator lists, {"list name": ["indicator", ...]}
//   agents/<AGENT_ID>.json each agent that sent a heart beat (the parameters of its last one)
//   sync/served.json      the portal and app as of the last version, and that version
//   sync/changes.jsonl    each change an agent is told at its heart beat: {"version", "key" (ConfigType), "data": [..]}
// An operator edits the config files (or POSTs them, see WafServerStandIn). The stand-in compares them with
// sync/served.json when an agent beats or a file is posted and records what changed as the changes the WAF agent
// takes at its heart beat (the ConfigTypes it listens to), each with the next version. A first fetch (synced
// version -1) gets the full configuration at the current version. Changes of parts the agent takes no change for
// (roles) reach it at its next full fetch.
package wafserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WafSyncStore {

    /** The config files an operator may write. */
    static final List<String> CONFIG_FILES = List.of("portal.json", "app.json", "agent.json", "attackIndicators.json");

    private final Path dir;
    private long version;
    private JSONObject servedPortal;
    private JSONObject servedApp;

    public WafSyncStore(Path dir) throws IOException {
        this.dir = dir;
        for (String sub : new String[]{"config", "agents", "sync"}) {
            Files.createDirectories(dir.resolve(sub));
        }
        Path served = dir.resolve("sync/served.json");
        if (Files.exists(served)) {
            JSONObject state = new JSONObject(Files.readString(served));
            version = state.getLong("version");
            servedPortal = state.optJSONObject("PORTAL", new JSONObject());
            servedApp = state.optJSONObject("APP", new JSONObject());
        } else {
            version = 0;
            servedPortal = portal();
            servedApp = app();
            saveServed();
        }
    }

    public Path getDir() {
        return dir;
    }

    public synchronized long getVersion() {
        return version;
    }

    JSONObject portal() throws IOException {
        return readObject("portal.json");
    }

    JSONObject app() throws IOException {
        return readObject("app.json");
    }

    JSONObject attackIndicators() throws IOException {
        return readObject("attackIndicators.json");
    }

    private JSONObject readObject(String name) throws IOException {
        Path file = dir.resolve("config").resolve(name);
        if (!Files.exists(file)) {
            return new JSONObject();
        }
        String text = Files.readString(file);
        return text.isBlank() ? new JSONObject() : new JSONObject(text);
    }

    /** Writes a config file the operator posted (a JSON object), then records what changed. */
    public synchronized void putConfig(String name, String json) throws IOException {
        if (!CONFIG_FILES.contains(name)) {
            throw new IllegalArgumentException("not a config file: " + name);
        }
        JSONObject object = new JSONObject(json);
        Files.writeString(dir.resolve("config").resolve(name), object.toString(2));
        sync();
    }

    /** The agent of the heart beat, as the server knows it: AGENT_ID (ip_port, as the agent names itself), IP, PORT, USER, AGENT_ENABLED. */
    synchronized JSONObject registerAgent(Map<String, String> query) throws IOException {
        String ip = query.get("agentIP");
        int port = Integer.parseInt(query.getOrDefault("agentPort", "8080"));
        String agentId = ip + "_" + port;
        JSONObject agent = new JSONObject().put("AGENT_ID", agentId).put("IP", ip).put("PORT", port)
                .put("USER", query.get("agentUser")).put("AGENT_ENABLED", true);
        JSONObject settings = readObject("agent.json");
        for (String key : settings.keySet()) {
            agent.put(key, settings.get(key));
        }
        JSONObject seen = new JSONObject(agent.toMap()).put("lastHeartBeat", System.currentTimeMillis()).put("query", new JSONObject(query));
        Files.writeString(dir.resolve("agents").resolve(agentId.replaceAll("[^A-Za-z0-9._-]", "_") + ".json"), seen.toString(2));
        return agent;
    }

    /** The full configuration, as full_data.data reads it: PORTAL (if asked), APP and AGENT. */
    synchronized JSONObject fullData(JSONObject agent, boolean includePortal) throws IOException {
        sync();
        JSONObject data = new JSONObject();
        if (includePortal) {
            data.put("PORTAL", servedPortal);
        }
        data.put("APP", servedApp);
        data.put("AGENT", agent);
        return data;
    }

    /** The changes after the given version, in version order. */
    synchronized JSONArray changesSince(long syncedVersion) throws IOException {
        sync();
        JSONArray changes = new JSONArray();
        Path log = dir.resolve("sync/changes.jsonl");
        if (Files.exists(log)) {
            for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    JSONObject change = new JSONObject(line);
                    if (change.getLong("version") > syncedVersion) {
                        changes.put(change);
                    }
                }
            }
        }
        return changes;
    }

    /** Compares the config files with what was last served and records the differences as versioned changes. */
    synchronized void sync() throws IOException {
        JSONObject portal;
        JSONObject app;
        try {
            portal = portal();
            app = app();
        } catch (JSONException e) {
            throw new IOException("config file is not a JSON object: " + e.getMessage(), e);
        }
        if (portal.similar(servedPortal) && app.similar(servedApp)) {
            return;
        }
        List<JSONObject> changes = new ArrayList<>();
        diffList(changes, "APP_CONFIG", list(servedApp, "CONFIGURATION"), list(app, "CONFIGURATION"), "NAME");
        diffList(changes, "PORTAL_CONFIG", list(servedPortal, "CONFIGURATION"), list(portal, "CONFIGURATION"), "NAME");
        diffList(changes, "APP_REGEX", list(servedApp, "REGEX"), list(app, "REGEX"), "NAME");
        diffList(changes, "APP_API_PROTECTION", list(servedApp, "API_PROTECTION"), list(app, "API_PROTECTION"), "NAME");
        diffAppProtection(changes, servedApp.optJSONObject("APP_PROTECTION"), app.optJSONObject("APP_PROTECTION"));
        // a changed default param/header/cookie is removed and added again: the agent's update of one is unsupported
        diffReplaced(changes, "APP_DEFAULT_PARAM", list(servedApp, "DEFAULT_PARAM"), list(app, "DEFAULT_PARAM"), "NAME");
        diffReplaced(changes, "APP_DEFAULT_REQ_HEADER", list(servedApp, "DEFAULT_REQ_HEADER"), list(app, "DEFAULT_REQ_HEADER"), "NAME");
        diffReplaced(changes, "APP_DEFAULT_COOKIE", list(servedApp, "DEFAULT_COOKIE"), list(app, "DEFAULT_COOKIE"), "NAME");
        // an API is told apart as the agent does: by method, path and action parameter
        diffList(changes, "API", list(servedApp, "APP_HTTP_API"), list(app, "APP_HTTP_API"), api -> api.optString("METHOD", "*").toUpperCase()
                + " " + api.opt("PATH") + "?" + api.opt("ACTION_PARAM_NAME") + "=" + api.opt("ACTION_PARAM_VALUE"));
        diffProtectionPolicies(changes, servedPortal, servedApp, portal, app);
        diffList(changes, "POLICY", list(servedApp, "POLICY"), list(app, "POLICY"), "POLICY_AUTO_ID");
        diffPolicyRules(changes, list(servedApp, "POLICY"), list(app, "POLICY"));
        diffList(changes, "APP_USER_THREAT_ACTOR", list(servedApp, "APP_USER_THREAT_ACTOR"), list(app, "APP_USER_THREAT_ACTOR"), "USER_ID");
        diffList(changes, "PORTAL_USER_THREAT_ACTOR", list(servedPortal, "PORTAL_USER_THREAT_ACTOR"), list(portal, "PORTAL_USER_THREAT_ACTOR"), "USER_ID");
        diffIPGroups(changes, list(servedPortal, "PORTAL_IP_GROUP"), list(portal, "PORTAL_IP_GROUP"));
        diffList(changes, "PORTAL_LOCATION", list(servedPortal, "PORTAL_LOCATION"), list(portal, "PORTAL_LOCATION"), "NAME");

        StringBuilder lines = new StringBuilder();
        for (JSONObject change : changes) {
            change.put("version", ++version);
            lines.append(change).append('\n');
        }
        if (lines.length() > 0) {
            Files.writeString(dir.resolve("sync/changes.jsonl"), lines, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        servedPortal = portal;
        servedApp = app;
        saveServed();
    }

    private void saveServed() throws IOException {
        JSONObject state = new JSONObject().put("version", version).put("PORTAL", servedPortal).put("APP", servedApp);
        Files.writeString(dir.resolve("sync/served.json"), state.toString(2));
    }

    /** A child that is a list of records (or one record) as the WAF's data format reads it. */
    private static List<JSONObject> list(JSONObject parent, String key) {
        List<JSONObject> records = new ArrayList<>();
        Object value = parent == null ? null : parent.opt(key);
        if (value instanceof JSONObject) {
            records.add((JSONObject) value);
        } else if (value instanceof JSONArray) {
            for (Object element : (JSONArray) value) {
                if (element instanceof JSONObject) {
                    records.add((JSONObject) element);
                }
            }
        }
        return records;
    }

    private static Map<String, JSONObject> byId(List<JSONObject> records, Function<JSONObject, String> id) {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (JSONObject record : records) {
            map.put(id.apply(record), record);
        }
        return map;
    }

    private static JSONObject change(String key, JSONObject data) {
        return new JSONObject().put("key", key).put("data", new JSONArray().put(data));
    }

    /** <family>_ADD / _MODIFY / _DELETE for the records added, changed and removed, matched by the id field. */
    private static void diffList(List<JSONObject> changes, String family, List<JSONObject> before, List<JSONObject> after, String idField) {
        diffList(changes, family, before, after, r -> String.valueOf(r.opt(idField)));
    }

    /** <family>_ADD / _MODIFY / _DELETE for the records added, changed and removed, matched by their id. */
    private static void diffList(List<JSONObject> changes, String family, List<JSONObject> before, List<JSONObject> after, Function<JSONObject, String> id) {
        Map<String, JSONObject> old = byId(before, id);
        Map<String, JSONObject> now = byId(after, id);
        for (Map.Entry<String, JSONObject> entry : old.entrySet()) {
            if (!now.containsKey(entry.getKey())) {
                changes.add(change(family + "_DELETE", entry.getValue()));
            }
        }
        for (Map.Entry<String, JSONObject> entry : now.entrySet()) {
            JSONObject previous = old.get(entry.getKey());
            if (previous == null) {
                changes.add(change(family + "_ADD", entry.getValue()));
            } else if (!previous.similar(entry.getValue())) {
                changes.add(change(family + "_MODIFY", entry.getValue()));
            }
        }
    }

    /** APP_PROTECTION names, per protection type, the API protection rule the app uses: {"type", "name"}. */
    private static void diffAppProtection(List<JSONObject> changes, JSONObject before, JSONObject after) {
        if (after == null) {
            return;
        }
        for (String type : after.keySet()) {
            Object name = after.get(type);
            if (name instanceof String && (before == null || !name.equals(before.opt(type)))) {
                changes.add(change("APP_PROTECTION", new JSONObject().put("type", type).put("name", name)));
            }
        }
    }

    /** The portal, app and API protection policies (each with its RULEs), matched by POLICY_AUTO_ID, carrying their TYPE. */
    private static void diffProtectionPolicies(List<JSONObject> changes, JSONObject oldPortal, JSONObject oldApp, JSONObject portal, JSONObject app) {
        Map<String, JSONObject> old = protectionPolicies(oldPortal, oldApp);
        Map<String, JSONObject> now = protectionPolicies(portal, app);
        for (Map.Entry<String, JSONObject> entry : old.entrySet()) {
            if (!now.containsKey(entry.getKey())) {
                changes.add(change("PROTECTION_POLICY_DELETE", entry.getValue()));
            }
        }
        for (Map.Entry<String, JSONObject> entry : now.entrySet()) {
            JSONObject previous = old.get(entry.getKey());
            if (previous == null) {
                changes.add(change("PROTECTION_POLICY_ADD", entry.getValue()));
            } else if (!previous.similar(entry.getValue())) {
                changes.add(change("PROTECTION_POLICY_MODIFY", entry.getValue()));
            }
        }
    }

    private static Map<String, JSONObject> protectionPolicies(JSONObject portal, JSONObject app) {
        Map<String, JSONObject> policies = new LinkedHashMap<>();
        String[][] places = {{"PORTAL", "PORTAL_PROTECTION_POLICY"}, {"APP", "APP_PROTECTION_POLICY"}, {"API", "API_PROTECTION_POLICY"}};
        for (String[] place : places) {
            for (JSONObject policy : list("PORTAL".equals(place[0]) ? portal : app, place[1])) {
                JSONObject typed = new JSONObject(policy.toMap());
                if (!typed.has("TYPE")) {
                    typed.put("TYPE", place[0]);
                }
                policies.put(String.valueOf(policy.opt("POLICY_AUTO_ID")), typed);
            }
        }
        return policies;
    }

    /** RULE_ADD / _MODIFY / _DELETE for the rules of the app policies that are there before and after, each with its POLICY_AUTO_ID. */
    private static void diffPolicyRules(List<JSONObject> changes, List<JSONObject> before, List<JSONObject> after) {
        Map<String, JSONObject> old = byId(before, p -> String.valueOf(p.opt("POLICY_AUTO_ID")));
        for (JSONObject policy : after) {
            Object policyId = policy.opt("POLICY_AUTO_ID");
            JSONObject previous = old.get(String.valueOf(policyId));
            if (previous != null) {
                diffList(changes, "RULE", withParent(list(previous, "RULE"), "POLICY_AUTO_ID", policyId),
                        withParent(list(policy, "RULE"), "POLICY_AUTO_ID", policyId), "RULE_AUTO_ID");
            }
        }
    }

    /**
     * PORTAL_IP_GROUP_ADD / _DELETE for groups (with their IP_LIST), _MODIFY for a renamed group, and for the IPs of a
     * group that is there before and after PORTAL_IP_CONFIG_ADD / _DELETE (a changed IP is removed and added again:
     * the agent takes no IP modification).
     */
    private static void diffIPGroups(List<JSONObject> changes, List<JSONObject> before, List<JSONObject> after) {
        Map<String, JSONObject> old = byId(before, g -> String.valueOf(g.opt("IP_GROUP_ID")));
        Map<String, JSONObject> now = byId(after, g -> String.valueOf(g.opt("IP_GROUP_ID")));
        for (Map.Entry<String, JSONObject> entry : old.entrySet()) {
            if (!now.containsKey(entry.getKey())) {
                changes.add(change("PORTAL_IP_GROUP_DELETE", entry.getValue()));
            }
        }
        for (Map.Entry<String, JSONObject> entry : now.entrySet()) {
            JSONObject group = entry.getValue();
            JSONObject previous = old.get(entry.getKey());
            if (previous == null) {
                changes.add(change("PORTAL_IP_GROUP_ADD", group));
                continue;
            }
            if (!Objects.equals(previous.opt("NAME"), group.opt("NAME"))) {
                changes.add(change("PORTAL_IP_GROUP_MODIFY", group));
            }
            Object groupId = group.opt("IP_GROUP_ID");
            diffReplaced(changes, "PORTAL_IP_CONFIG", withParent(list(previous, "IP_LIST"), "IP_GROUP_AUTO_ID", groupId),
                    withParent(list(group, "IP_LIST"), "IP_GROUP_AUTO_ID", groupId), "IP_AUTO_ID");
        }
    }

    /**
     * <family>_DELETE / _ADD for the records removed and added, matched by the id field; a changed record is removed
     * and added again (for the records the agent takes no modification of).
     */
    private static void diffReplaced(List<JSONObject> changes, String family, List<JSONObject> before, List<JSONObject> after, String idField) {
        Map<String, JSONObject> old = byId(before, r -> String.valueOf(r.opt(idField)));
        Map<String, JSONObject> now = byId(after, r -> String.valueOf(r.opt(idField)));
        for (Map.Entry<String, JSONObject> entry : old.entrySet()) {
            JSONObject current = now.get(entry.getKey());
            if (current == null || !current.similar(entry.getValue())) {
                changes.add(change(family + "_DELETE", entry.getValue()));
            }
        }
        for (Map.Entry<String, JSONObject> entry : now.entrySet()) {
            JSONObject earlier = old.get(entry.getKey());
            if (earlier == null || !earlier.similar(entry.getValue())) {
                changes.add(change(family + "_ADD", entry.getValue()));
            }
        }
    }

    /** Copies of the records, each naming its parent (the change data of a nested record carries it). */
    private static List<JSONObject> withParent(List<JSONObject> records, String field, Object parentId) {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject record : records) {
            JSONObject copy = new JSONObject(record.toMap());
            if (!copy.has(field) && parentId != null) {
                copy.put(field, parentId);
            }
            copies.add(copy);
        }
        return copies;
    }
}
