package com.zoho.agent.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.datasource.sql.task.ExecuteQueryAndUploadCSVTask;
import com.zoho.agent.datasource.sql.task.GetDataSourceInfoTask;
import com.zoho.agent.datasource.sql.task.GetMetaForLiveConnectTask;
import com.zoho.agent.datasource.sql.task.GetResultForQueryTask;
import com.zoho.agent.datasource.sql.task.GetSampleCSVTask;
import com.zoho.agent.datasource.sql.task.GetTablesTask;
import com.zoho.agent.datasource.sql.task.TestConnectionTask;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.database.connectivity.DBConnectionDetails;
import com.zoho.database.connectivity.ssh.TunnelDetails;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.sql.rowset.CachedRowSet;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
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
        return source(modType, table, credential());
    }

    static SQLCredential credential() {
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
        return sql;
    }

    static DBDataSource source(String modType, String table, SQLCredential sql) throws Exception {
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

    @Test
    void dataSourceInfoGivesTheServerVersion() throws Exception {
        String version;
        try (Connection c = DriverManager.getConnection(URL, "root", "")) {
            version = c.getMetaData().getDatabaseProductVersion();
        }
        JSONObject info = agent.run(new GetDataSourceInfoTask(1001L, source(null, null))).get(0);
        assertEquals("SUCCESS", info.getString("S"), info.toString());
        assertTrue(info.toString().contains("\"DATABASEVERSION\":\"" + version + "\""), info.toString());
    }

    /** A live-connect answer: the CachedRowSet the agent serialised, deflated and Base64 encoded under KEY0. */
    static List<String> rowsOf(JSONObject response, String key, String... columns) throws Exception {
        assertEquals("SUCCESS", response.getString("S"), response.toString());
        byte[] bytes = Base64.getDecoder().decode(response.getJSONObject("R").getString(key + "0"));
        List<String> rows = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes)))) {
            CachedRowSet set = (CachedRowSet) in.readObject();
            while (set.next()) {
                StringBuilder row = new StringBuilder();
                for (String column : columns) {
                    row.append(row.length() == 0 ? "" : "|").append(set.getString(column));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    void liveConnectReadsColumnsAndRunsTheQuery() throws Exception {
        DBDataSource meta = source("TABLE", TABLE);
        meta.setDbModules(List.of(new DBModule(new JSONObject().put("OBJID", "502").put("METATOBEFETCHED", new JSONObject()
                .put("FETCHTYPE", "COLUMN").put("CATALOG", "test").put("SCHEMAPATTERN", JSONObject.NULL).put("TABLENAMEPATTERN", TABLE)
                .put("COLUMNNAMEPATTERN", "%")))));
        assertEquals(List.of("id|INT", "name|VARCHAR", "amount|DECIMAL"),
                rowsOf(agent.run(new GetMetaForLiveConnectTask(1001L, meta)).get(0), "METARESULT", "COLUMN_NAME", "TYPE_NAME"));

        DBDataSource query = source("QUERY", TABLE);
        query.setDbModules(List.of(new DBModule(new JSONObject().put("OBJID", "503")
                .put("QUERYTOEXECUTE", "SELECT name, amount * 2 AS twice FROM " + TABLE + " WHERE id < 3 ORDER BY id"))));
        assertEquals(List.of("alpha|3.00", "beta, b|40.00"),
                rowsOf(agent.run(new GetResultForQueryTask(1001L, query)).get(0), "QUERYRESULT", "name", "twice"));
    }

    @Test
    void sampleThroughAnSshTunnel() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
        sshd.setPasswordAuthenticator((user, password, session) -> "tunnel".equals(user) && "secret".equals(password));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        try {
            List<String> logins = new ArrayList<>();
            sshd.addSessionListener(new SessionListener() {
                @Override
                public void sessionEvent(Session session, Event event) {
                    if (event == Event.Authenticated) {
                        logins.add(session.getUsername());
                    }
                }
            });
            SQLCredential sql = credential();
            sql.setCanUseTunnel(true);
            sql.setDBDetails(new DBConnectionDetails("127.0.0.1", 3306, "org.mariadb.jdbc.Driver", "jdbc:mariadb://<HOSTNAME>:<PORT>/test", 10));
            sql.setSSHTunnel(new TunnelDetails(false, "localhost", sshd.getPort(), "tunnel", 0, "secret", null, null, false));
            JSONObject sample = agent.run(new GetSampleCSVTask(1001L, source("TABLE", TABLE, sql))).get(0);
            assertEquals("SUCCESS", sample.getString("S"), sample.toString());
            assertTrue(sample.getJSONObject("R").getString("FILESTRING").contains("alpha"), sample.toString());
            assertEquals(List.of("tunnel"), logins);

            sql.setSSHTunnel(new TunnelDetails(false, "localhost", sshd.getPort(), "tunnel", 0, "wrong", null, null, false));
            JSONObject refused = agent.run(new GetSampleCSVTask(1001L, source("TABLE", TABLE, sql))).get(0);
            assertEquals("FAILURE", refused.getString("S"), refused.toString());
            assertEquals(ZRAgentErrorCodes.TUNNEL_ERROR.errorCode, refused.getInt("errCode"), refused.toString());
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    void wrongPasswordGivesTheConnectionError() throws Exception {
        SQLCredential sql = credential();
        sql.setPassword("not-the-password");
        JSONObject failed = agent.run(new TestConnectionTask(1001L, source(null, null, sql))).get(0);
        assertEquals("FAILURE", failed.getString("S"), failed.toString());
        assertEquals(LocalDatabaseErrorCodes.CONNECTION_ESTABLISH_ERROR.errorCode, failed.getInt("errCode"), failed.toString());
        assertTrue(failed.toString().contains("Access denied"), failed.toString());
    }
}
