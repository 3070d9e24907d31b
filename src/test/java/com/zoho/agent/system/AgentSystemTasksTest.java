package com.zoho.agent.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import agentserver.AgentServerStandIn;
import agentserver.AgentStore;
import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.datasource.file.FileModule;
import com.zoho.agent.datasource.file.credential.FileCredential;
import com.zoho.agent.datasource.file.task.UploadFileCSVTask;
import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.AgentPurgeOldTaskDetails;
import com.zoho.agent.system.duckdb.AgentRetryInCompleteTaskManager;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.system.duckdb.DuckDBUtil;
import com.zoho.agent.system.log.LogBackupManager;
import com.zoho.agent.system.log.LogFormatter;
import com.zoho.agent.system.monitor.AgentHardwareInfoMonitor;
import com.zoho.agent.system.task.AgentStatusCheck;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentCryptoUtil;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.AsyncFileCleaner;
import com.zoho.agent.utils.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's system commands that need no restart and its background jobs, in this JVM against the server
 * stand-in on a free port. The agent's websocket is never opened here, so every task reaches the agent as the
 * stand-in hands it to a status check (AgentStatusCheck), as it does while the websocket is down; the task
 * records are kept in DuckDB (conf/DBMetaConfig.json of the agent template).
 */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentSystemTasksTest {

    private static final String AGENT_ID = "1001";
    private static final AtomicInteger IDS = new AtomicInteger();

    @TempDir
    static Path dir;
    static Path home;
    static Path serverDir;
    static AgentServerStandIn server;
    static AgentStore store;

    @BeforeAll
    static void start() throws Exception {
        home = dir.resolve("agent");
        System.setProperty("agent.home", home.toString());
        serverDir = dir.resolve("server");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new AgentServerStandIn(serverDir, port, "localhost");
        server.start();
        store = new AgentStore(serverDir, "localhost");
        assertEquals(AGENT_ID, store.register(new JSONObject().put("monagentDNS", "test")));
        System.setProperty("javax.net.ssl.trustStore", serverDir.resolve("agent-truststore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Files.createDirectories(home.resolve("conf"));
        Files.createDirectories(home.resolve("logs"));
        Files.createDirectories(home.resolve("data")); // made by the start
        Path template = Paths.get("agent/conf");
        Files.copy(template.resolve("DBMetaConfig.json"), home.resolve("conf/DBMetaConfig.json"));
        Files.copy(template.resolve("logging.properties"), home.resolve("conf/logging.properties"));
        Files.copy(template.resolve("agentversion.properties"), home.resolve("conf/agentversion.properties"));
        Files.writeString(home.resolve("conf/serveragent.config"), String.join("\n", "HOST=localhost", "PORT=" + port,
                "ACCOUNTS_HOSTNAME=localhost:" + port, "AGENTUID=" + AGENT_ID, "ORGANIZATIONID=200",
                "CLIENTID=cid-1", "CLIENTSECRETID=secret-1", "CUSTOMERID=rt-owner",
                // no troubleshooting restart (exit 99) of this JVM for want of websocket pongs
                "AGENT_ENABLE_TROUBLESHOOTING_RESTART=false", ""));
        AgentConstants.initConfig();
        AgentTaskExecutor.initialize();
        DuckDBAPI.init();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    @Order(1)
    void statusCheckCarriesTasksWhileTheWebsocketIsDown() throws Exception {
        String taskId = queue(entry("TESTWMS", new JSONObject()));
        JSONObject answer = statusCheck(taskId).get(0);
        assertEquals("SUCCESS", answer.getJSONObject("R").getString("TESTWMS"));
        waitFor("task record completed", () -> taskStatus(taskId) == 3);
    }

    @Test
    @Order(2)
    void excelFileTaskIsImportedFromItsPool() throws Exception {
        Path excel = dir.resolve("sales.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(excel)) {
            XSSFSheet sheet = book.createSheet("Sales");
            sheet.createRow(0).createCell(0).setCellValue("region");
            sheet.getRow(0).createCell(1).setCellValue("amount");
            sheet.createRow(1).createCell(0).setCellValue("north");
            sheet.getRow(1).createCell(1).setCellValue(10);
            book.write(out);
        }
        String taskId = queue(new JSONObject().put("REQUEST_TYPE", "ZRAGENTEXCELFILETASK").put("MSG", excelTask(excel).getTaskMessage().toString()));
        JSONObject done = statusCheck(taskId).get(0);
        assertEquals("SUCCESS", done.getString("S"), done.toString());
        assertEquals(7, done.getJSONObject("R").getJSONArray("RESULT").getJSONObject(0).getJSONObject("FILESTATUS").getInt("STATUS"), done.toString());
        Path table = serverDir.resolve("imports/Files/SalesSheet");
        try (var files = Files.walk(table)) {
            Path csv = files.filter(p -> p.toString().endsWith(".csv")).findFirst().orElseThrow();
            String text = Files.readString(csv);
            assertTrue(text.contains("region") && text.contains("north"), text);
        }
    }

    @Test
    @Order(3)
    void proxyMessageIsFetchedAndRunAsTheTaskItHolds() throws Exception {
        // a task the stand-in handed out that never reached the agent; the server then sends its message id
        String lost = queue(entry("TESTWMS", new JSONObject()));
        store.takeTasks(AGENT_ID, AgentStore.BY_STATUSCHECK, false);
        String proxy = queue(entry("GET_PROXY_MESSAGE", new JSONObject().put("MSGID", "AGENT_TASK_MSG_" + lost)));
        statusCheck(null);
        JSONObject answer = waitForResponses(lost).get(0);
        assertEquals("SUCCESS", answer.getJSONObject("R").getString("TESTWMS"));
        assertFalse(Files.exists(serverDir.resolve("responses/" + proxy + ".jsonl")));
    }

    @Test
    @Order(4)
    void userTokensAreUpdatedAndRevokedAtTheAccountsServer() throws Exception {
        String clientId = AgentCryptoUtil.encrypt("cid-42");
        String first = "1000.first-" + System.nanoTime();
        String second = "1000.second-" + System.nanoTime();
        for (String token : new String[]{first, second}) {
            JSONObject msg = new JSONObject().put("ZUID", "42").put("IS_AGENT_OWNER", false).put("CLIENT_ID", clientId)
                    .put("CLIENT_SECRET", AgentCryptoUtil.encrypt("secret-42")).put("REFRESH_TOKEN", AgentCryptoUtil.encrypt(token));
            JSONObject answer = statusCheck(queue(entry("UPDATE_USER_TOKEN", msg))).get(0);
            assertEquals("SUCCESS", answer.getJSONObject("R").getString("UPDATE_USER_TOKEN"), answer.toString());
        }
        // the same client: the first token is revoked when the second comes
        assertTrue(revoked(first));
        assertFalse(revoked(second));
        JSONObject user = AgentUtils.getUserConfig().getJSONObject("42");
        assertEquals(second, AgentCryptoUtil.decrypt(user.getString("REFRESHTOKEN")));

        JSONObject revoke = statusCheck(queue(entry("REVOKE_AGENT_TOKEN", new JSONObject().put("ZUIDS", new JSONArray().put("42"))))).get(0);
        assertEquals("SUCCESS", revoke.getJSONObject("R").getString("REVOKE_AGENT_TOKEN"), revoke.toString());
        assertEquals("42", revoke.getJSONObject("R").getJSONArray("SUCCESS_ZUIDS").getString(0));
        assertTrue(revoked(second));
        assertFalse(AgentUtils.getUserConfig().has("42"));
        assertEquals(null, AgentConfigCache.getConfigProperty("REFRESHTOKEN_42", null));
    }

    @Test
    @Order(5)
    void metaQueryResultArrivesAsCsvZip() throws Exception {
        String done = queue(entry("TESTWMS", new JSONObject()));
        statusCheck(done);
        String query = "SELECT Task_Id, Task_Type, Status FROM TaskDetails WHERE Task_Id = '" + done + "'";
        queue(entry("AGENT_META_QUERY_READER", new JSONObject().put("DATABASENAME", "TaskInfoDetails").put("QUERY", query)));
        statusCheck(null);
        Path uploads = serverDir.resolve("uploads/" + AGENT_ID);
        waitFor("meta query upload", () -> Files.isDirectory(uploads) && Files.list(uploads).anyMatch(p -> p.toString().contains("AgentMetaQueryReader")));
        Path zip;
        try (var files = Files.list(uploads)) {
            zip = files.filter(p -> p.toString().contains("AgentMetaQueryReader")).findFirst().orElseThrow();
        }
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            assertEquals("metaResult.csv", in.getNextEntry().getName());
            String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\r?\n");
            assertEquals(2, lines.length, String.join("\n", lines));
            assertTrue(lines[0].contains("Task_Id") && lines[1].contains(done) && lines[1].contains("TESTWMS") && lines[1].endsWith("3"), lines[1]);
        }
    }

    @Test
    @Order(6)
    void unfinishedTaskIsRetriedAfterTheRestart() throws Exception {
        Path csv = Files.writeString(dir.resolve("retry.csv"), "region,amount\neast,30\n");
        FileDataSource source = fileSource("CSV", new FileModule(FileModule.ModuleType.CSV, new JSONObject().put("OBJID", "901")
                .put("FILEPATH", csv.toString()).put("FILETYPE", "CSV").put("REPORTSTABLENAME", "Retried")
                .put("ZOHO_IMPORT_TYPE", "APPEND").put("ZOHO_ON_IMPORT_ERROR", "1")));
        UploadFileCSVTask task = new UploadFileCSVTask(Long.parseLong(AGENT_ID), source);
        String taskId = task.getTaskId();
        store.queue(new JSONObject().put("REQUEST_TYPE", "ZRAGENTTASK").put("MSG", task.getTaskMessage().toString()));
        // the agent took the task and started it (its records), then stopped before it was done
        store.takeTasks(AGENT_ID, AgentStore.BY_STATUSCHECK, false);
        DuckDBAPI.insertTaskDetailsRecord(taskId);
        DuckDBAPI.updateTaskStartedInfo(taskId, "UploadFileCSVTask");
        Thread.sleep(5);
        AgentConstants.initConfig(); // the next start
        new AgentRetryInCompleteTaskManager().run();
        JSONObject done = waitForResponses(taskId).get(0);
        assertEquals("SUCCESS", done.getString("S"), done.toString());
        waitFor("task record completed", () -> taskStatus(taskId) == 3);
        assertEquals(1, query("SELECT Retry_Count FROM TaskDetails WHERE Task_Id = '" + taskId + "'"));
    }

    @Test
    @Order(7)
    void oldTaskDetailsArePurged() throws Exception {
        assertTrue(query("SELECT count(*) FROM TaskDetails") > 0);
        // keep none older than 0 hours
        AgentConfigCache.updateConfigCache("META_PURGE_HOURS_ENABLE", "true");
        AgentConfigCache.updateConfigCache("DEFAULT_META_PURGE_HOURS", "0");
        Thread.sleep(5);
        new AgentPurgeOldTaskDetails().run();
        assertEquals(0, query("SELECT count(*) FROM TaskDetails"));
    }

    @Test
    void logBackupKeepsTheEntriesOfTheOldestLogs() throws Exception {
        LogFormatter formatter = new LogFormatter();
        Files.writeString(home.resolve("logs/agent-log11.txt"), formatter.format(new LogRecord(Level.INFO, "oldest entry")));
        Files.writeString(home.resolve("logs/agent-log10.txt"), formatter.format(new LogRecord(Level.WARNING, "newer entry")));
        new LogBackupManager().run();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(home.resolve("logs/agent-log-backup.zip")))) {
            assertEquals("log-backup.txt", in.getNextEntry().getName());
            String backup = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(backup.indexOf("oldest entry") >= 0 && backup.indexOf("oldest entry") < backup.indexOf("newer entry"), backup);
        }
    }

    @Test
    void hardwareInfoIsLogged() {
        List<String> logged = new ArrayList<>();
        Logger logger = Logger.getLogger(AgentHardwareInfoMonitor.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getLevel() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            new AgentHardwareInfoMonitor().run();
        } finally {
            logger.removeHandler(handler);
        }
        assertEquals(1, logged.size(), logged.toString());
        assertTrue(logged.get(0).startsWith("INFO") && logged.get(0).contains("Agent Hardware Info Report"), logged.get(0));
    }

    @Test
    void asyncFileCleanerDeletesScheduledFilesWhenDue() throws Exception {
        AsyncFileCleaner.startAsyncFileCleanerThread();
        Path file = Files.writeString(dir.resolve("scratch.csv"), "x");
        AsyncFileCleaner.scheduleFileForDeletion(2, file.toString());
        Thread.sleep(1000);
        assertTrue(Files.exists(file), "deleted before its time");
        waitFor("file deletion", () -> !Files.exists(file));
    }

    @Test
    @Order(8)
    void taskDeliveredAgainAfterItsRetryIsRecordedAsRetryLimitExceeded() throws Exception {
        Path csv = Files.writeString(dir.resolve("again.csv"), "region,amount\nwest,40\n");
        FileDataSource source = fileSource("CSV", new FileModule(FileModule.ModuleType.CSV, new JSONObject().put("OBJID", "903")
                .put("FILEPATH", csv.toString()).put("FILETYPE", "CSV").put("REPORTSTABLENAME", "Again")
                .put("ZOHO_IMPORT_TYPE", "APPEND").put("ZOHO_ON_IMPORT_ERROR", "1")));
        UploadFileCSVTask task = new UploadFileCSVTask(Long.parseLong(AGENT_ID), source);
        String taskId = task.getTaskId();
        // the server hands the same task three times: the run, its one retry, and once more
        for (int delivery = 1; delivery <= 3; delivery++) {
            store.queue(new JSONObject().put("REQUEST_TYPE", "ZRAGENTTASK").put("DELIVERY", AgentStore.BY_STATUSCHECK).put("MSG", task.getTaskMessage().toString()));
            new AgentStatusCheck().run();
            int retries = delivery - 1;
            waitFor("delivery " + delivery, () -> query("SELECT Retry_Count FROM TaskDetails WHERE Task_Id = '" + taskId + "'") == retries
                    && AgentTaskExecutor.getActiveTaskCount() == 0 && (taskStatus(taskId) == 3 || taskStatus(taskId) == -1));
        }
        Thread.sleep(500);
        assertEquals(-1, taskStatus(taskId));
    }

    @Test
    void propertyKeptInTheDatabaseOutlivesTheReload() throws Exception {
        AgentConfigCache.updateConfigCache("DISABLE_CONFIG_FILE_UPDATE", "true");
        try {
            AgentConfigCache.updateConfigProperty("SAMPLEROWSIZE", "77");
            AgentConfigCache.loadConfigProperties();
            assertEquals("77", AgentConfigCache.getConfigProperty("SAMPLEROWSIZE"));
        } finally {
            AgentConfigCache.updateConfigCache("DISABLE_CONFIG_FILE_UPDATE", "true");
            AgentConfigCache.deleteAgentConfigProp("SAMPLEROWSIZE");
            AgentConfigCache.loadConfigProperties();
        }
    }

    @Test
    void zipWithoutFolderEntriesIsExtracted() throws Exception {
        Path zip = dir.resolve("nested.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lib/ext/notes.txt"));
            out.write("notes".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        Path dest = dir.resolve("unpacked");
        FileUtil.extractFiles(zip.toString(), dest.toString());
        assertEquals("notes", Files.readString(dest.resolve("lib/ext/notes.txt")));

        Path corrupt = Files.writeString(dir.resolve("corrupt.zip"), "not a zip");
        assertThrows(IOException.class, () -> FileUtil.extractFiles(corrupt.toString(), dest.toString()));
    }

    // ---- helpers

    private static FileDataSource fileSource(String fileType, FileModule module) throws Exception {
        FileCredential file = new FileCredential();
        file.setFileType(fileType);
        ZRCredential zr = new ZRCredential();
        zr.setDbOwnerEmailId("owner@example.com");
        zr.setDataBaseName("Files");
        FileDataSource source = new FileDataSource(90L, file, zr);
        source.setFileModules(List.of(module));
        return source;
    }

    private static UploadFileCSVTask excelTask(Path excel) throws Exception {
        return new UploadFileCSVTask(Long.parseLong(AGENT_ID), fileSource("EXCEL", new FileModule(FileModule.ModuleType.EXCEL, new JSONObject()
                .put("OBJID", "902").put("FILEPATH", excel.toString()).put("FILETYPE", "EXCEL").put("SHEETNAME", "Sales")
                .put("REPORTSTABLENAME", "SalesSheet").put("ZOHO_IMPORT_TYPE", "APPEND").put("ZOHO_ON_IMPORT_ERROR", "1"))));
    }

    /** A task entry as the server sends it: REQUEST_TYPE and MSG, the system task JSON with the given parameters. */
    private static JSONObject entry(String requestType, JSONObject params) {
        JSONObject msg = new JSONObject(params.toString()).put("T", "com.zoho.agent.system.task.AgentSystemTask").put("tc", "SYSTEM_TASK")
                .put("TASK_ID", "sys-" + IDS.incrementAndGet() + "-" + requestType)
                .put("AgentResponseHandler", "com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
        return new JSONObject().put("REQUEST_TYPE", requestType).put("DELIVERY", AgentStore.BY_STATUSCHECK).put("MSG", msg);
    }

    /** Queues at the stand-in; returns the TASK_ID. */
    private static String queue(JSONObject entry) throws Exception {
        store.queue(entry);
        Object msg = entry.get("MSG");
        JSONObject task = msg instanceof JSONObject ? (JSONObject) msg : new JSONObject((String) msg);
        return task.get("TASK_ID").toString();
    }

    /** One status check of the agent (it takes the queued tasks); returns the responses kept for the task, if one is named. */
    private static List<JSONObject> statusCheck(String taskId) throws Exception {
        new AgentStatusCheck().run();
        return taskId == null ? List.of() : waitForResponses(taskId);
    }

    private static List<JSONObject> waitForResponses(String taskId) throws Exception {
        Path file = serverDir.resolve("responses/" + AgentStore.safe(taskId) + ".jsonl");
        waitFor("response of " + taskId, () -> AgentStartTest.hasLine(file));
        List<JSONObject> responses = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            responses.add(new JSONObject(line));
        }
        return responses;
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
            Thread.sleep(200);
        }
    }

    private static boolean revoked(String token) throws Exception {
        Path file = serverDir.resolve("oauth/revoked.txt");
        return Files.exists(file) && Files.readAllLines(file).contains(token);
    }

    private static int taskStatus(String taskId) throws Exception {
        return query("SELECT Status FROM TaskDetails WHERE Task_Id = '" + taskId + "'");
    }

    private static int query(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:duckdb:" + DuckDBUtil.getDBFilePath("TaskInfoDetails"));
             Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getInt(1) : -99;
        }
    }
}
