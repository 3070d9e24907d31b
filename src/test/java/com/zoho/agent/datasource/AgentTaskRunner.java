package com.zoho.agent.datasource;

import static org.junit.jupiter.api.Assertions.assertTrue;

import agentserver.AgentServerStandIn;
import agentserver.AgentStore;
import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.system.dms.AgentMessageProcessor;
import com.zoho.agent.utils.AgentConstants;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/** One agent home and the agent's server stand-in for a test class; runs tasks as the stand-in hands them to the agent. */
final class AgentTaskRunner {

    static final String AGENT_ID = "1001";
    final Path serverDir;
    private final AgentServerStandIn server;
    private final AgentStore store;

    AgentTaskRunner(Path dir) throws Exception {
        Path home = dir.resolve("agent");
        System.setProperty("agent.home", home.toString());
        serverDir = dir.resolve("server");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new AgentServerStandIn(serverDir, port, "localhost");
        server.start();
        // the stand-in's own task queue, on its data folder (what an operator fills, what a status check hands out)
        store = new AgentStore(serverDir, "localhost");
        System.setProperty("javax.net.ssl.trustStore", serverDir.resolve("agent-truststore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Files.createDirectories(home.resolve("conf"));
        Files.createDirectories(home.resolve("data")); // the agent's start makes it anew
        Files.writeString(home.resolve("conf/serveragent.config"), String.join("\n", "HOST=localhost", "PORT=" + port,
                "ACCOUNTS_HOSTNAME=localhost:" + port, "AGENTUID=" + AGENT_ID, "ENABLE_DUCK_DB_META_FLOW=false",
                "CLIENTID=cid-1", "CLIENTSECRETID=secret-1", "CUSTOMERID=rt-1", ""));
        AgentConstants.initConfig();
    }

    /** Queues the task on the stand-in, hands it over as a status check answer does and returns the responses the stand-in kept. */
    List<JSONObject> run(AgentTask task) throws Exception {
        store.queue(new JSONObject().put("REQUEST_TYPE", task.getRequestType()).put("MSG", task.getTaskMessage().toString()));
        String body = AgentStore.asMessageList(store.takeTasks(AGENT_ID, AgentStore.BY_STATUSCHECK, false));
        Hashtable<?, ?> frame = (Hashtable<?, ?>) ((ArrayList<?>) HttpDataWraper.getObject(body)).get(0);
        new AgentMessageProcessor((Hashtable<?, ?>) ((Hashtable<?, ?>) frame.get("msg")).get("data")).run();
        Path file = serverDir.resolve("responses/" + task.getTaskId() + ".jsonl");
        // a task of the norm or excel pool answers from its own thread: wait for its last (not CONTINUE) response
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            List<String> lines = Files.exists(file) ? Files.readAllLines(file) : List.of();
            if (!lines.isEmpty() && !"CONTINUE".equals(new JSONObject(lines.get(lines.size() - 1)).optString("S"))) {
                break;
            }
        }
        assertTrue(Files.exists(file), "no response kept for " + task.getTaskId());
        List<JSONObject> responses = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            responses.add(new JSONObject(line));
        }
        return responses;
    }

    /** The CSV files of the imports into a workspace table, as the stand-in kept them. */
    List<Path> importedCsv(String workspace, String table) throws Exception {
        try (var files = Files.walk(serverDir.resolve("imports/" + workspace + "/" + table))) {
            return files.filter(p -> p.toString().endsWith(".csv")).sorted().toList();
        }
    }

    void stop() throws Exception {
        server.stop();
    }
}
