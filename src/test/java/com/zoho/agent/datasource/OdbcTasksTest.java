package com.zoho.agent.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.datasource.sql.task.ExecuteQueryAndUploadCSVTask;
import com.zoho.agent.datasource.sql.task.GetMetaForLiveConnectTask;
import com.zoho.agent.datasource.sql.task.GetResultForQueryTask;
import com.zoho.agent.datasource.sql.task.GetSampleCSVTask;
import com.zoho.agent.datasource.sql.task.GetTablesTask;
import com.zoho.agent.datasource.sql.task.TestConnectionTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's ODBC, .NET ODBC and OLE DB sources: the agent runs the helper programs of its lib/binaryFiles (here the
 * stand-ins of stubs/binaryFiles, over unixODBC and the MariaDB ODBC driver) on the MariaDB of this machine.
 */
@Timeout(120)
class OdbcTasksTest {

    static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";
    static final String TABLE = "i10_odbc_orders";
    static final String CONNSTR = "DRIVER={MariaDB Unicode};SERVER=127.0.0.1;PORT=3306;DATABASE=test;UID=root;PWD=";
    @TempDir
    static Path dir;
    static AgentTaskRunner agent;

    @BeforeAll
    static void start() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS " + TABLE);
            s.execute("CREATE TABLE " + TABLE + " (id INT PRIMARY KEY, item VARCHAR(20), placed DATE)");
            s.execute("INSERT INTO " + TABLE + " VALUES (1,'pen','2024-01-02'),(2,'ink, blue','2024-02-03'),(3,'pad',NULL)");
        }
        agent = new AgentTaskRunner(dir);
        // the agent home's helper programs, as an installed agent has them
        Path programs = dir.resolve("agent/lib/binaryFiles");
        try (Stream<Path> files = Files.walk(Path.of("stubs/binaryFiles"))) {
            for (Path file : files.toList()) {
                Path target = programs.resolve(Path.of("stubs/binaryFiles").relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                    target.toFile().setExecutable(true);
                }
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        agent.stop();
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS " + TABLE);
        }
    }

    static DBDataSource source(String performTask, String connStr, String modType, String table) throws Exception {
        SQLCredential sql = new SQLCredential();
        sql.setPerformTask(performTask);
        sql.setDbType(performTask.equals("OLEDB") ? "OLEDB CONNECTION" : "ODBC CONNECTION");
        sql.setConnStr(performTask.equals("OLEDB") ? "Provider=MSDASQL;" + connStr : connStr);
        sql.setDbName("test");
        sql.setSelectQuery("SELECT * FROM <TABLENAME>");
        sql.setSampleQuery("SELECT * FROM <TABLENAME> ORDER BY id LIMIT 2");
        ZRCredential zr = new ZRCredential();
        zr.setDbOwnerEmailId("owner@example.com");
        zr.setDataBaseName("Odbc");
        DBDataSource source = new DBDataSource(79L, sql, zr);
        if (table != null) {
            source.setDbModules(List.of(new DBModule(new JSONObject().put("OBJID", "701").put("MODTYPE", modType)
                    .put("CLOUDSOURCETABLENAME", table).put("REPORTSTABLENAME", performTask + "Orders").put("SCHEDULEIMPORTTYPE", "TRUNCATEADD")
                    .put("ONIMPERROR", "0").put("DATEFORMAT", "yyyy-MM-dd"))));
        }
        return source;
    }

    @ParameterizedTest
    @ValueSource(strings = {"ODBC", "DOTNETODBC", "OLEDB"})
    void connectionTablesSampleAndImport(String performTask) throws Exception {
        JSONObject connected = agent.run(new TestConnectionTask(1001L, source(performTask, CONNSTR, null, null))).get(0);
        assertEquals("SUCCESS", connected.getString("S"), connected.toString());
        assertTrue(connected.getJSONObject("R").getBoolean("ISCONNECTIONSUCCESSFUL"));

        List<JSONObject> tables = agent.run(new GetTablesTask(1001L, source(performTask, CONNSTR, null, null)));
        assertEquals("SUCCESS", tables.get(tables.size() - 1).getString("S"), tables.toString());
        assertTrue(tables.toString().contains("{\"TBL_NAME\":\"" + TABLE + "\"}"), tables.toString());

        JSONObject sample = agent.run(new GetSampleCSVTask(1001L, source(performTask, CONNSTR, "TABLE", TABLE))).get(0);
        assertEquals("SUCCESS", sample.getString("S"), sample.toString());
        assertEquals("id,item,placed\n1,pen,2024-01-02\n2,\"ink, blue\",2024-02-03", sample.getJSONObject("R").getString("FILESTRING"));

        JSONObject done = agent.run(new ExecuteQueryAndUploadCSVTask(1001L, source(performTask, CONNSTR, "QUERY",
                "SELECT id, item FROM " + TABLE + " WHERE id > 1 ORDER BY id"))).get(0);
        assertEquals("SUCCESS", done.getString("S"), done.toString());
        assertEquals(7, done.getJSONObject("R").getJSONArray("RESULT").getJSONObject(0).getInt("STATUS"), done.toString());
        assertEquals(List.of("id,item", "2,\"ink, blue\"", "3,pad"), Files.readAllLines(agent.importedCsv("Odbc", performTask + "Orders").get(0)));
    }

    @Test
    void wrongOdbcPasswordGivesTheDriversMessage() throws Exception {
        JSONObject failed = agent.run(new TestConnectionTask(1001L, source("ODBC", CONNSTR + "wrong", null, null))).get(0);
        assertEquals("FAILURE", failed.getString("S"), failed.toString());
        assertTrue(failed.toString().contains("Access denied"), failed.toString());
    }

    @Test
    void liveConnectMetaOverOleDbAndQueryOverOdbc() throws Exception {
        DBDataSource meta = source("OLEDB", CONNSTR, null, null);
        meta.setDbModules(List.of(new DBModule(new JSONObject().put("OBJID", "702").put("METATOBEFETCHED", new JSONObject()
                .put("FETCHTYPE", "COLUMN").put("CATALOG", "test").put("TABLENAMEPATTERN", TABLE).put("COLUMNNAMEPATTERN", "%")))));
        GetMetaForLiveConnectTask metaTask = new GetMetaForLiveConnectTask(1001L, meta);
        metaTask.getTaskMessage().setParam("FILENAME", "lib,binaryFiles,oledb,FetchOledbData");
        JSONObject columns = agent.run(metaTask).get(0);
        assertEquals("SUCCESS", columns.getString("S"), columns.toString());
        JSONArray columnRows = new JSONArray(new String(Base64.getDecoder().decode(columns.getJSONObject("R").getString("METARESULT0"))));
        assertEquals(List.of("id", "item", "placed"), columnRows.toList().stream().map(row -> ((java.util.Map<?, ?>) row).get("COLUMN_NAME")).toList());

        DBDataSource query = source("ODBC", CONNSTR, null, null);
        query.setDbModules(List.of(new DBModule(new JSONObject().put("OBJID", "703")
                .put("QUERYTOEXECUTE", "SELECT item, placed FROM " + TABLE + " WHERE id <> 2 ORDER BY id"))));
        JSONObject result = agent.run(new GetResultForQueryTask(1001L, query)).get(0);
        assertEquals("SUCCESS", result.getString("S"), result.toString());
        JSONObject rows = new JSONObject(new String(Base64.getDecoder().decode(result.getJSONObject("R").getString("QUERYRESULT0"))));
        assertEquals("[[\"pen\",\"2024-01-02\"],[\"pad\",null]]", rows.getJSONArray("ROWS").toString());
        assertEquals("item", rows.getJSONArray("COLUMNS").getJSONObject(0).getString("NAME"));
    }
}
