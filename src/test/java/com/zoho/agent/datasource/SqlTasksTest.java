package com.zoho.agent.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.datasource.sql.task.ExecuteQueryAndUploadCSVTask;
import com.zoho.agent.datasource.sql.task.GetSampleCSVTask;
import com.zoho.agent.datasource.sql.task.GetTablesTask;
import com.zoho.agent.datasource.sql.task.TestConnectionTask;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.bson.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The agent's database tasks: JDBC against the MariaDB of this machine (127.0.0.1:3306, db test), MongoDB in-process. */
@Timeout(120)
class SqlTasksTest {

    static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";
    static final String TABLE = "agent_sql_task_rows";
    @TempDir
    static Path dir;
    static AgentTaskRunner agent;

    @BeforeAll
    static void start() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS " + TABLE);
            s.execute("CREATE TABLE " + TABLE + " (id INT PRIMARY KEY, name VARCHAR(20), amount DECIMAL(8,2))");
            s.execute("INSERT INTO " + TABLE + " VALUES (1,'alpha',1.50),(2,'beta, b',20.00),(3,'gamma',300.25)");
        }
        agent = new AgentTaskRunner(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        agent.stop();
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS " + TABLE);
        }
    }

    /** A MariaDB data source as the server describes it: JDBC URL and driver class, queries with <TABLENAME>, table types. */
    static DBDataSource source(String modType, String table) throws Exception {
        SQLCredential sql = new SQLCredential();
        sql.setPerformTask("JDBC");
        sql.setDbType("MariaDB");
        sql.setJDBCUrl(URL);
        sql.setDriverClassName("org.mariadb.jdbc.Driver");
        sql.setUserName("root");
        sql.setMinFetchSize(100);
        sql.setSelectQuery("SELECT * FROM <TABLENAME>");
        sql.setSampleQuery("SELECT * FROM <TABLENAME> LIMIT 2");
        sql.setDbName("test");
        sql.setDbTypeJson(new JSONObject().put("SCHEMA_REQUIRED", "false").put("TABLE_TYPE", "TABLE,VIEW")
                .put("SEND_DBNAME_AS_CATALOG", "true"));
        ZRCredential zr = new ZRCredential();
        zr.setDbOwnerEmailId("owner@example.com");
        zr.setDataBaseName("Sales");
        DBDataSource source = new DBDataSource(77L, sql, zr);
        if (table != null) {
            source.setDbModules(List.of(new DBModule(new JSONObject().put("OBJID", "501").put("MODTYPE", modType)
                    .put("CLOUDSOURCETABLENAME", table).put("REPORTSTABLENAME", "Orders").put("SCHEDULEIMPORTTYPE", "TRUNCATEADD")
                    .put("ONIMPERROR", "0").put("DATEFORMAT", "yyyy-MM-dd"))));
        }
        return source;
    }

    @Test
    void testConnectionAndTableList() throws Exception {
        JSONObject connected = agent.run(new TestConnectionTask(1001L, source(null, null))).get(0);
        assertEquals("SUCCESS", connected.getString("S"), connected.toString());
        assertTrue(connected.getJSONObject("R").getBoolean("ISCONNECTIONSUCCESSFUL"));

        List<JSONObject> tables = agent.run(new GetTablesTask(1001L, source(null, null)));
        JSONObject last = tables.get(tables.size() - 1);
        assertEquals("SUCCESS", last.getString("S"), last.toString());
        assertEquals("1001", last.getString("AGENT_ID"));
        assertTrue(tables.toString().contains("{\"TBL_NAME\":\"" + TABLE + "\"}"), tables.toString());
    }

    @Test
    void sampleOfTable() throws Exception {
        JSONObject sample = agent.run(new GetSampleCSVTask(1001L, source("TABLE", TABLE))).get(0);
        assertEquals("SUCCESS", sample.getString("S"), sample.toString());
        String csv = sample.getJSONObject("R").getString("FILESTRING");
        assertTrue(csv.contains("alpha") && csv.contains("\"beta, b\"") && !csv.contains("gamma"), csv);
    }

    @Test
    void queryRowsAreImportedToTheServer() throws Exception {
        JSONObject done = agent.run(new ExecuteQueryAndUploadCSVTask(1001L, source("QUERY",
                "SELECT id, name, amount FROM " + TABLE + " WHERE amount > 10 ORDER BY id"))).get(0);
        assertEquals("SUCCESS", done.getString("S"), done.toString());
        JSONObject result = done.getJSONObject("R").getJSONArray("RESULT").getJSONObject(0);
        assertEquals(7, result.getInt("STATUS"), result.toString());
        List<Path> csv = agent.importedCsv("Sales", "Orders");
        assertEquals(1, csv.size());
        assertEquals(result.getString("IMPORT_STR"), csv.get(0).getParent().getFileName().toString());
        List<String> lines = Files.readAllLines(csv.get(0));
        assertEquals(List.of("id,name,amount", "2,\"beta, b\",20.00", "3,gamma,300.25"), lines);
    }

    @Test
    void queryThatWritesIsRefusedAndNotRun() throws Exception {
        JSONObject done = agent.run(new ExecuteQueryAndUploadCSVTask(1001L, source("QUERY", "DELETE FROM " + TABLE))).get(0);
        JSONObject result = done.getJSONObject("R").getJSONArray("RESULT").getJSONObject(0);
        assertEquals(2, result.getInt("STATUS"), result.toString());
        assertEquals(LocalDatabaseErrorCodes.INVALID_SQL.errorMsgKey, result.getString("REASON"));
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement();
             ResultSet rows = s.executeQuery("SELECT COUNT(*) FROM " + TABLE)) {
            assertTrue(rows.next());
            assertEquals(3, rows.getInt(1));
        }
    }

    @Test
    void mongoCollectionIsNormalisedAndImported() throws Exception {
        MongoServer mongo = new MongoServer(new MemoryBackend());
        mongo.bind("127.0.0.1", 0);
        InetSocketAddress address = mongo.getLocalAddress();
        String connStr = "mongodb://127.0.0.1:" + address.getPort();
        try (MongoClient client = MongoClients.create(connStr)) {
            client.getDatabase("shop").getCollection("orders").insertMany(List.of(
                    new Document("_id", 1).append("item", "pen").append("qty", 5),
                    new Document("_id", 2).append("item", "ink").append("qty", 7)));
            SQLCredential sql = new SQLCredential();
            sql.setPerformTask("MONGODB");
            sql.setDbType("MongoDB");
            sql.setConnStr(connStr);
            sql.setDbName("shop");
            sql.setProcessDocSize(100L);
            ZRCredential zr = new ZRCredential();
            zr.setDbOwnerEmailId("owner@example.com");
            zr.setDataBaseName("Shop");
            DBDataSource source = new DBDataSource(78L, sql, zr);
            source.setDbModules(List.of(new DBModule(new JSONObject().put("OBJID", "601").put("MODTYPE", "JSONTABLE")
                    .put("SOURCETABLENAME", "orders").put("CLOUDSOURCETABLENAME", "orders").put("REPORTSTABLENAME", "Orders")
                    .put("SCHEDULEIMPORTTYPE", "APPEND").put("ONIMPERROR", "1").put("DATEFORMAT", "yyyy-MM-dd"))));

            JSONObject done = agent.run(new ExecuteQueryAndUploadCSVTask(1001L, source)).get(0);
            assertEquals("SUCCESS", done.getString("S"), done.toString());
            JSONObject result = done.getJSONObject("R").getJSONArray("RESULT").getJSONObject(0);
            assertEquals(7, result.getInt("STATUS"), result.toString());
            List<String> lines = Files.readAllLines(agent.importedCsv("Shop", "Orders").get(0));
            assertEquals(3, lines.size(), lines.toString());
            assertTrue(lines.get(1).contains("pen") && lines.get(2).contains("ink"), lines.toString());
        } finally {
            mongo.shutdownNow();
        }
    }
}
