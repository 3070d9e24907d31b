package com.zoho.agent.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.utils.AgentCryptoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server commands that end in a restart of the agent, as a user runs it (README: agent/bin/standin.sh on ports
 * 443 and 8443, agent/bin/agent.sh): one agent for the class, the commands queued at the stand-in one after the
 * other (each test in its order), each change read in the agent home after the launcher has started the agent
 * again. The last test shuts the agent down.
 */
@Timeout(180)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentRestartCommandsTest {

    private static final long WAIT_MILLIS = 90_000;
    private static final AtomicInteger IDS = new AtomicInteger();

    Path dir;
    Path root;
    Path buildDir;
    Path data;
    Path home;
    Path standinLog;
    Path agentLog;
    Process standin;
    Process agent;

    @BeforeAll
    void startStandInAndAgent(@TempDir Path dir) throws Exception {
        this.dir = dir;
        root = Paths.get("").toAbsolutePath();
        buildDir = Paths.get(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        data = dir.resolve("standin");
        home = dir.resolve("home");
        Files.createDirectories(home.resolve("conf"));
        try (var files = Files.list(root.resolve("agent/conf"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, home.resolve("conf").resolve(file.getFileName()));
            }
        }
        Files.writeString(home.resolve("conf/serveragent.config"), "PROBE_STATUS_UPDATE_TIME=2\n", StandardOpenOption.APPEND);
        standinLog = dir.resolve("standin.log");
        startStandIn();
        agentLog = dir.resolve("agent.log");
        agent = AgentStartTest.start(root, buildDir, agentLog, "agent/bin/agent.sh", "-s", data.toString(), home.toString());
        answered();
        // the stand-in's key of the encrypted secrets it hands out (the server's side of AgentCryptoUtil)
        System.setProperty("agent.home", home.toString());
        System.setProperty(AgentCryptoUtil.KEY_PROP, Files.readString(data.resolve("agent.key")).trim());
    }

    @AfterAll
    void stop() throws Exception {
        AgentStartTest.kill(agent);
        AgentStartTest.kill(standin);
    }

    private void startStandIn() throws Exception {
        standin = AgentStartTest.start(root, buildDir, standinLog, "agent/bin/standin.sh", data.toString());
        AgentStartTest.waitFor("stand-in start", standin, standinLog, () -> Files.exists(standinLog) && Files.readString(standinLog).contains("[agentserver] serving"));
    }

    @Test
    @Order(1)
    void propertyAndThreadPoolCommandsAreInConfAfterTheRestart() throws Exception {
        restartsAfter(entry("MODIFY_THREADPOOL", new JSONObject()).put("THREAD_SIZE", "25"), 99);
        assertEquals("25", conf().getProperty("agent.threadpoolsize"));

        restartsAfter(entry("ADD_UPDATE_PROPERTY", new JSONObject().put("PROPERTYKEY", "LOGS_BACKUP_SCHEDULE_TIME").put("PROPERTYVALUE", "1800")), 99);
        assertEquals("1800", conf().getProperty("LOGS_BACKUP_SCHEDULE_TIME"));

        restartsAfter(entry("DELETE_AGENT_PROPERTY", new JSONObject().put("DELETE_AGENT_PROPERTY", "LOGS_BACKUP_SCHEDULE_TIME")), 99);
        assertFalse(conf().containsKey("LOGS_BACKUP_SCHEDULE_TIME"));
        assertEquals("25", conf().getProperty("agent.threadpoolsize"));

        int before = exits(99);
        restartsAfter(entry("RESTART", new JSONObject()), 99);
        assertEquals(before + 1, exits(99));
    }

    @Test
    @Order(2)
    void ownerAndOrganisationChangeAreInConfAfterTheRestart() throws Exception {
        String installedToken = conf().getProperty("CUSTOMERID");
        // the new owner's token first (no restart), then the owner change: the agent then works with that token
        String token = "1000.owner-" + System.nanoTime();
        JSONObject msg = new JSONObject().put("ZUID", "777").put("IS_AGENT_OWNER", false).put("USER_TOKEN", AgentCryptoUtil.encrypt(token));
        JSONObject answer = answerOf(entry("UPDATE_USER_TOKEN", msg));
        assertEquals("SUCCESS", answer.getJSONObject("R").getString("UPDATE_USER_TOKEN"), answer.toString());

        restartsAfter(entry("UPDATE_AGENT_OWNER", new JSONObject().put("ZUID", "777")), 99);
        assertEquals("777", conf().getProperty("OWNERZUID"));
        assertTrue(Files.readString(data.resolve("oauth/access-tokens.properties")).contains(token), "the new owner's token is not used");

        restartsAfter(entry("UPDATE_AGENT_ORGID", new JSONObject().put("ZUID", "888").put("ZSOID", "999")), 99);
        assertEquals("888", conf().getProperty("OWNERZUID"));
        assertEquals("999", conf().getProperty("ORGANIZATIONID"));
        JSONObject users = new JSONObject(AgentCryptoUtil.decrypt(Files.readString(home.resolve("conf/config.txt"))));
        assertEquals(installedToken, users.getJSONObject("888").getString("REFRESHTOKEN"));
    }

    @Test
    @Order(3)
    void upgradesAreUnpackedIntoTheHomeAndTheAgentStartsAgainWithCode25() throws Exception {
        Path updates = data.resolve("updates");
        zip(updates.resolve("updateprobe.zip"), Map.of("conf/agentversion.properties", "agent.version=10.1.0\n"));
        restartsAfter(entry("INITIATE_AGENT_UPGRADE", new JSONObject()), 25);
        assertEquals("10.1.0", version());
        assertFalse(Files.exists(home.resolve("update/update.zip")), "the update zip is left");

        // a mandatory update carries a new JRE version: the next start checks it with the stand-in, downloads and restarts again
        zip(updates.resolve("mandatoryprobeupdate.zip"), Map.of("conf/JreVersionConfig.conf", "agent.jre.version=17.0.99\n"));
        Files.writeString(updates.resolve("mandatoryprobeupdate.properties"), "minorVersion=7\n");
        zip(updates.resolve("updatejreprobe.zip"), Map.of("jre/release", "JAVA_VERSION=\"17.0.99\"\n"));
        int before = exits(25);
        restartsAfter(entry("INITIATE_MANDATORY_AGENT_UPGRADE", new JSONObject()), 25);
        assertEquals("10.1.0.7", version());
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (exits(25) < before + 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        answered();
        assertEquals(before + 2, exits(25), "no restart after the JRE update");
        assertTrue(Files.readString(home.resolve("conf/JreVersion.conf")).contains("agent.jre.version=17.0.99"));
        assertFalse(Files.exists(home.resolve("conf/JreVersionConfig.conf")));
        assertTrue(Files.exists(home.resolve("jre/release")));

        zip(updates.resolve("drivers.zip"), Map.of("lib/drivers-readme.txt", "drivers\n"));
        JSONObject drivers = new JSONObject().put("DOWNLOAD_URL", "https://localhost:8443/standin/updates/drivers.zip").put("ISRESTARTREQUIRED", true);
        String taskId = restartsAfter(entry("DRIVERS_DOWNLOAD_FOR_AGENT", drivers), 25);
        assertEquals("success", response(taskId).getJSONObject("R").getString("status"));
        assertEquals("drivers\n", Files.readString(home.resolve("lib/drivers-readme.txt")));
    }

    @Test
    @Order(4)
    void aFailedUpdateIsReportedToTheServer() throws Exception {
        Path updates = data.resolve("updates");
        zip(updates.resolve("updateprobe.zip"), Map.of("conf/agentversion.properties", "agent.version=10.2.0\n"));
        // the update folder of the home is a file: the download cannot be written
        Files.deleteIfExists(home.resolve("update"));
        Files.writeString(home.resolve("update"), "not a folder");
        try {
            int before = exits(25);
            queue(entry("INITIATE_AGENT_UPGRADE", new JSONObject()));
            Path failures = updates.resolve("failures.jsonl");
            AgentStartTest.waitFor("update failure report", agent, agentLog, () -> AgentStartTest.hasLine(failures));
            assertEquals(conf().getProperty("AGENTUID"), new JSONObject(Files.readAllLines(failures).get(0)).getString("agentUniqueID"));
            assertEquals("10.1.0.7", version());
            assertEquals(before, exits(25));
        } finally {
            Files.delete(home.resolve("update"));
        }
    }

    @Test
    @Order(5)
    void websocketReconnectsAfterTheStandInRestarts() throws Exception {
        AgentStartTest.kill(standin);
        Thread.sleep(3000);
        startStandIn();
        answered();
    }

    @Test
    @Order(6)
    void disablingTheServiceRevokesTheOtherUsersTokensAndStopsTheAgent() throws Exception {
        String token = "1000.user-" + System.nanoTime();
        JSONObject msg = new JSONObject().put("ZUID", "555").put("IS_AGENT_OWNER", false).put("USER_TOKEN", AgentCryptoUtil.encrypt(token));
        answerOf(entry("UPDATE_USER_TOKEN", msg));
        queue(entry("DISABLE_AGENT_SERVICE", new JSONObject().put("REVOKE_ALL_USERS", true)));
        AgentStartTest.waitFor("agent stop", agent, agentLog, () -> Files.readString(agentLog).contains("[agent.sh] agent exited with 0"));
        assertTrue(Files.readAllLines(data.resolve("oauth/revoked.txt")).contains(token), "the user's token is not revoked");
        agent.waitFor();
        assertEquals(0, agent.exitValue());
    }

    // ---- helpers

    /** A queued task entry as the server sends it: REQUEST_TYPE and MSG (the task JSON with the given parameters), by websocket. */
    private static JSONObject entry(String requestType, JSONObject params) {
        JSONObject msg = new JSONObject(params.toString()).put("T", "com.zoho.agent.system.task.AgentSystemTask").put("tc", "SYSTEM_TASK")
                .put("TASK_ID", "cmd-" + IDS.incrementAndGet() + "-" + requestType)
                .put("AgentResponseHandler", "com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
        return new JSONObject().put("REQUEST_TYPE", requestType).put("DELIVERY", "WEBSOCKET").put("MSG", msg);
    }

    private String queue(JSONObject entry) throws IOException {
        String taskId = entry.getJSONObject("MSG").getString("TASK_ID");
        Path tmp = data.resolve(taskId + ".tmp");
        Files.writeString(tmp, entry.toString());
        Files.move(tmp, data.resolve("queue/" + taskId + ".json"));
        return taskId;
    }

    private JSONObject response(String taskId) throws IOException {
        return new JSONObject(Files.readAllLines(data.resolve("responses/" + taskId + ".jsonl")).get(0));
    }

    /** Queues a task and returns the agent's answer. */
    private JSONObject answerOf(JSONObject entry) throws Exception {
        String taskId = queue(entry);
        Path file = data.resolve("responses/" + taskId + ".jsonl");
        AgentStartTest.waitFor(taskId + " answer", agent, agentLog, () -> AgentStartTest.hasLine(file));
        return response(taskId);
    }

    /** Waits until the agent answers a TESTWMS over the websocket. */
    private void answered() throws Exception {
        JSONObject answer = answerOf(entry("TESTWMS", new JSONObject()));
        assertEquals("SUCCESS", answer.getJSONObject("R").getString("TESTWMS"));
    }

    /** Queues a task, waits until the launcher has started the agent again after the exit code, and until it answers. */
    private String restartsAfter(JSONObject entry, int code) throws Exception {
        int before = exits(code);
        String taskId = queue(entry);
        AgentStartTest.waitFor("restart with " + code + " after " + taskId, agent, agentLog, () -> exits(code) > before);
        answered();
        return taskId;
    }

    private int exits(int code) throws IOException {
        Matcher m = Pattern.compile("\\[agent\\.sh\\] agent exited with " + code + "\\b").matcher(Files.readString(agentLog));
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    private Properties conf() throws IOException {
        return load(home.resolve("conf/serveragent.config"));
    }

    private String version() throws IOException {
        return load(home.resolve("conf/agentversion.properties")).getProperty("agent.version");
    }

    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    private static void zip(Path file, Map<String, String> entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey().substring(0, e.getKey().indexOf('/') + 1)));
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes());
                zip.closeEntry();
            }
        }
    }
}
