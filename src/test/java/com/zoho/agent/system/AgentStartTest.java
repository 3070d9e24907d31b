package com.zoho.agent.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent as a user starts it (README): the server stand-in by agent/bin/standin.sh (port 443: needs root), then
 * the launcher agent/bin/agent.sh on a home made from the template agent/conf. The first start installs from the
 * stand-in's install.txt and restarts (exit 99), the second registers; a queued TESTWMS task goes over the
 * websocket, a GET_AGENT_PROPERTIES task over the status check, and both answers land on the stand-in's disk; the
 * TESTWMS task's record (meta/, DuckDB) is read back by an AGENT_META_QUERY_READER task.
 */
@Timeout(240)
class AgentStartTest {

    private static final long WAIT_MILLIS = 90_000;

    @TempDir
    Path dir;

    @Test
    void agentInstallsRegistersAndAnswersTasksOverWebsocketAndStatusCheck() throws Exception {
        Path root = Paths.get("").toAbsolutePath();
        Path buildDir = Paths.get(AgentStartTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Path data = dir.resolve("standin");
        Path home = dir.resolve("home");
        Files.createDirectories(home.resolve("conf"));
        try (var files = Files.list(root.resolve("agent/conf"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, home.resolve("conf").resolve(file.getFileName()));
            }
        }
        // a short status-check interval (seconds), kept through the install
        Files.writeString(home.resolve("conf/serveragent.config"), "PROBE_STATUS_UPDATE_TIME=2\n", StandardOpenOption.APPEND);

        Process standin = null;
        Process agent = null;
        try {
            Path standinLog = dir.resolve("standin.log");
            standin = start(root, buildDir, standinLog, "agent/bin/standin.sh", data.toString());
            waitFor("stand-in start", standin, standinLog, () -> Files.exists(standinLog) && Files.readString(standinLog).contains("[agentserver] serving"));
            queue(data, "e2e-wms", "TESTWMS", "WEBSOCKET", new JSONObject());

            Path agentLog = dir.resolve("agent.log");
            agent = start(root, buildDir, agentLog, "agent/bin/agent.sh", "-s", data.toString(), home.toString());
            Path wms = data.resolve("responses/e2e-wms.jsonl");
            waitFor("TESTWMS answer", agent, agentLog, () -> hasLine(wms));
            // queued once the websocket is up, so only a status check (ZRAgentStatusCheck) can take it
            queue(data, "e2e-props", "GET_AGENT_PROPERTIES", "STATUSCHECK", new JSONObject());
            Path props = data.resolve("responses/e2e-props.jsonl");
            waitFor("GET_AGENT_PROPERTIES answer", agent, agentLog, () -> hasLine(props));

            assertTrue(Files.readString(agentLog).contains("[agent.sh] agent exited with 99"), "no restart after the install");
            Properties config = new Properties();
            try (InputStream in = Files.newInputStream(home.resolve("conf/serveragent.config"))) {
                config.load(in);
            }
            String agentKey = config.getProperty("AGENTUID");
            assertTrue(Files.exists(data.resolve("agents/" + agentKey + ".json")), "registered as " + agentKey);
            assertEquals("CSEZ", config.getProperty("ENVIRONMENT"));
            assertEquals("8443", config.getProperty("PORT"));

            JSONObject wmsAnswer = new JSONObject(Files.readAllLines(wms).get(0));
            assertEquals("SUCCESS", wmsAnswer.getJSONObject("R").getString("TESTWMS"));
            assertEquals(agentKey, String.valueOf(wmsAnswer.get("AGENT_ID")));

            JSONObject properties = new JSONObject(Files.readAllLines(props).get(0)).getJSONObject("R");
            assertEquals("2", properties.getString("PROBE_STATUS_UPDATE_TIME"));
            assertEquals("30000", properties.getString("STATUSUPDATETIME")); // written by the install
            for (String secretOrHost : new String[]{"HOST", "CUSTOMERID", "ACCOUNTKEY", "ACCOUNTID", "REFRESHTOKEN", "AGENTUID"}) {
                assertFalse(properties.has(secretOrHost), secretOrHost + " is answered");
            }

            // the task records kept in meta/ (DuckDB): a meta query's answer is a zip the agent uploads
            queue(data, "e2e-meta", "AGENT_META_QUERY_READER", "WEBSOCKET", new JSONObject().put("DATABASENAME", "TaskInfoDetails")
                    .put("QUERY", "SELECT Task_Type, Status FROM TaskDetails WHERE Task_Id = 'e2e-wms'"));
            waitFor("meta query answer", agent, agentLog, () -> Files.readString(standinLog).contains("[agentserver] upload kept"));
            Path zip;
            try (var files = Files.list(data.resolve("uploads/" + agentKey))) {
                zip = files.filter(p -> p.toString().contains("AgentMetaQueryReader")).findFirst().orElseThrow();
            }
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
                assertEquals("metaResult.csv", in.getNextEntry().getName());
                assertEquals("Task_Type,Status\nTESTWMS,3", new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().replace("\r", ""));
            }
        } finally {
            kill(agent);
            kill(standin);
        }
    }

    private static void queue(Path data, String taskId, String requestType, String delivery, JSONObject msg) throws IOException {
        msg.put("T", "com.zoho.agent.system.task.AgentSystemTask").put("tc", "SYSTEM_TASK")
                .put("TASK_ID", taskId).put("AgentResponseHandler", "com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
        Path tmp = data.resolve(taskId + ".tmp");
        Files.writeString(tmp, new JSONObject().put("REQUEST_TYPE", requestType).put("DELIVERY", delivery).put("MSG", msg).toString());
        Files.move(tmp, data.resolve("queue/" + taskId + ".json"));
    }

    /** A script of the repo in a process group of its own (setsid), output to a log file. */
    static Process start(Path root, Path buildDir, Path log, String... command) throws IOException {
        String[] line = new String[command.length + 2];
        line[0] = "setsid";
        line[1] = "sh";
        System.arraycopy(command, 0, line, 2, command.length);
        ProcessBuilder pb = new ProcessBuilder(line).directory(root.toFile()).redirectErrorStream(true).redirectOutput(log.toFile());
        pb.environment().put("AGENT_BUILD_DIR", buildDir.toString());
        return pb.start();
    }

    static void waitFor(String what, Process process, Path log, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!done.call()) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                fail("no " + what + (process.isAlive() ? " in time" : ": the process ended") + "; log " + log + ":\n" + (Files.exists(log) ? Files.readString(log) : ""));
            }
            Thread.sleep(500);
        }
    }

    /** Whether a file the stand-in appends to holds a whole line yet: it is created before its line is written. */
    static boolean hasLine(Path file) throws IOException {
        return Files.exists(file) && Files.readString(file).endsWith("\n");
    }

    /** Kills the whole process group of a process started by start(). */
    static void kill(Process process) throws Exception {
        if (process != null) {
            new ProcessBuilder("kill", "-KILL", "--", "-" + process.pid()).redirectErrorStream(true)
                    .redirectOutput(new File("/dev/null")).start().waitFor(10, TimeUnit.SECONDS);
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
