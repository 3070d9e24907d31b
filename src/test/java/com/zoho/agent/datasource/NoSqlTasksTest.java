package com.zoho.agent.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.task.ExecuteQueryAndUploadCSVTask;
import com.zoho.agent.datasource.sql.task.GetMultiSampleCSVTask;
import com.zoho.agent.datasource.sql.task.GetNormTableTask;
import com.zoho.agent.datasource.sql.task.GetSampleCSVTask;
import com.zoho.agent.datasource.sql.task.GetTableMetaTask;
import com.zoho.agent.datasource.sql.task.GetTablesTask;
import com.zoho.agent.datasource.sql.task.TestConnectionTask;
import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.database.nonjdbc.CassandraNoSqlTest;
import com.zoho.database.nonjdbc.CosmosNoSqlTest;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import org.bson.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent's NoSQL sources: Cosmos DB (@vercel/cosmosdb-server) and Cassandra (cassandra-all), each started once as in
 * the 007 tests with their database shop and table orders, and MongoDB in-process for the multi-table sample and the
 * norm tables.
 */
@Timeout(300)
class NoSqlTasksTest {

    @TempDir
    static Path dir;
    static AgentTaskRunner agent;
    static MongoServer mongo;

    @BeforeAll
    static void start() throws Exception {
        agent = new AgentTaskRunner(dir);
        AgentTaskExecutor.initialize(); // the task pools, as the agent's start makes them
        CosmosNoSqlTest.dir = Files.createDirectories(dir.resolve("cosmos"));
        CosmosNoSqlTest.start();
        // one trust store for the agent's server stand-in and the Cosmos DB server, as an agent home's cacerts holds both
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(agent.serverDir.resolve("agent-truststore.p12"))) {
            trust.load(in, "changeit".toCharArray());
        }
        KeyStore cosmos = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(CosmosNoSqlTest.dir.resolve("trust.p12"))) {
            cosmos.load(in, "changeit".toCharArray());
        }
        trust.setCertificateEntry("cosmos", cosmos.getCertificate("cosmos"));
        try (OutputStream out = Files.newOutputStream(dir.resolve("trust.p12"))) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        CassandraNoSqlTest.dir = Files.createDirectories(dir.resolve("cassandra"));
        CassandraNoSqlTest.start();
        mongo = new MongoServer(new MemoryBackend());
        mongo.bind("127.0.0.1", 0);
    }

    @AfterAll
    static void stop() throws Exception {
        agent.stop();
        CosmosNoSqlTest.stop();
        CassandraNoSqlTest.stop();
        mongo.shutdownNow();
    }

    static SQLCredential credential(String performTask) {
        SQLCredential sql = new SQLCredential();
        sql.setPerformTask(performTask);
        sql.setDbType(performTask);
        sql.setDbName("shop");
        sql.setProcessDocSize(100L);
        sql.setDocFetchSize(10L);
        sql.setSourceTableName("orders");
        return sql;
    }

    static DBDataSource source(SQLCredential sql, String workspace, JSONObject... modules) throws Exception {
        ZRCredential zr = new ZRCredential();
        zr.setDbOwnerEmailId("owner@example.com");
        zr.setDataBaseName(workspace);
        DBDataSource source = new DBDataSource(85L, sql, zr);
        if (modules.length > 0) {
            source.setDbModules(List.of(modules).stream().map(m -> {
                try {
                    return new DBModule(m);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).toList());
        }
        return source;
    }

    static JSONObject module(String objId, String table, String reportsTable, String query) throws Exception {
        JSONObject module = new JSONObject().put("OBJID", objId).put("MODTYPE", "JSONTABLE").put("SOURCETABLENAME", "orders")
                .put("CLOUDSOURCETABLENAME", table).put("REPORTSTABLENAME", reportsTable).put("SCHEDULEIMPORTTYPE", "APPEND")
                .put("ONIMPERROR", "1").put("DATEFORMAT", "yyyy-MM-dd");
        return query == null ? module : module.put("QUERYTOEXECUTE", query);
    }

    /** Test connection, tables, table meta, sample, then fetch and upload of one source; returns the table meta response. */
    static JSONObject runAll(SQLCredential sql, String workspace, String query, String sample, List<String> imported) throws Exception {
        JSONObject connected = agent.run(new TestConnectionTask(1001L, source(sql, workspace))).get(0);
        assertEquals("SUCCESS", connected.getString("S"), connected.toString());
        assertTrue(connected.getJSONObject("R").getBoolean("ISCONNECTIONSUCCESSFUL"));

        List<JSONObject> tables = agent.run(new GetTablesTask(1001L, source(sql, workspace)));
        assertEquals("SUCCESS", tables.get(tables.size() - 1).getString("S"), tables.toString());
        assertTrue(tables.toString().contains("\"shop\":[{\"TBL_NAME\":\"orders\"}]"), tables.toString());

        // only Cassandra has a table meta (CosmosOperations.getTableMeta gives none)
        JSONObject meta = sql.getPerformTask().equals("CASSANDRADB")
                ? agent.run(new GetTableMetaTask(1001L, source(sql, workspace, module("851", "orders", "Orders", query)))).get(0) : null;
        assertTrue(meta == null || "SUCCESS".equals(meta.getString("S")), String.valueOf(meta));

        // a sample comes before the import: its module has no OBJID yet
        JSONObject sampleModule = module("851", "orders", "Orders", query);
        sampleModule.remove("OBJID");
        JSONObject sampled = agent.run(new GetSampleCSVTask(1001L, source(sql, workspace, sampleModule))).get(0);
        assertEquals("SUCCESS", sampled.getString("S"), sampled.toString());
        assertEquals(sample, sampled.getJSONObject("R").getString("FILESTRING"));

        JSONObject done = agent.run(new ExecuteQueryAndUploadCSVTask(1001L, source(sql, workspace, module("851", "orders", "Orders", query)))).get(0);
        assertEquals("SUCCESS", done.getString("S"), done.toString());
        assertEquals(7, done.getJSONObject("R").getJSONArray("RESULT").getJSONObject(0).getInt("STATUS"), done.toString());
        assertEquals(imported, Files.readAllLines(agent.importedCsv(workspace, "Orders").get(0)));
        return meta;
    }

    @Test
    void cosmosDbThroughTheAgent() throws Exception {
        SQLCredential sql = credential("COSMOSDB");
        sql.setConnStr(CosmosNoSqlTest.endpoint);
        sql.setPassword(CosmosNoSqlTest.KEY);
        runAll(sql, "Cosmos", "SELECT c.id, c.item, c.qty FROM c", "id,item,qty\n1,pen,1\n2,ink,5\n3,pad,3",
                List.of("id,item,qty", "1,pen,1", "2,ink,5", "3,pad,3"));
    }

    @Test
    void cassandraThroughTheAgent() throws Exception {
        SQLCredential sql = credential("CASSANDRADB");
        sql.setHost("localhost");
        sql.setPort(String.valueOf(CassandraNoSqlTest.port));
        sql.setUserName("cassandra");
        sql.setPassword("cassandra");
        sql.setDatacenter("datacenter1");
        sql.setKeyspace("shop");
        JSONObject meta = runAll(sql, "Cassandra", "SELECT id, item, qty FROM orders WHERE store = 'main'", "id,item,qty\n1,pen,1\n2,ink,5\n3,pad,3",
                List.of("id,item,qty", "1,pen,1", "2,ink,5", "3,pad,3"));
        assertTrue(meta.toString().contains("\"item\":\"String\""), meta.toString());
    }

    @Test
    void mongoMultiTableSampleAndNormTables() throws Exception {
        String connStr = "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort();
        try (MongoClient client = MongoClients.create(connStr)) {
            client.getDatabase("shop").getCollection("orders").insertMany(List.of(
                    new Document("_id", 1).append("item", "pen").append("lines", List.of(new Document("sku", "A").append("n", 2))),
                    new Document("_id", 2).append("item", "ink").append("lines", List.of(new Document("sku", "B").append("n", 1), new Document("sku", "C").append("n", 4)))));
            client.getDatabase("shop").getCollection("stores").insertOne(new Document("_id", "s1").append("city", "Oslo"));
        }
        SQLCredential sql = credential("MONGODB");
        sql.setConnStr(connStr);

        List<JSONObject> norm = agent.run(new GetNormTableTask(1001L, "ZRAGENTNORMTASK", source(sql, "Mongo", module("861", "orders", "Orders", null))));
        JSONObject last = norm.get(norm.size() - 1);
        assertEquals("SUCCESS", last.getString("S"), norm.toString());
        assertTrue(norm.toString().contains("\"PARENT_TABLE\":\"orders\"") && norm.toString().contains("{\"TBL_NAME\":\"orders.lines\"}"), norm.toString());

        JSONObject orders = module("862", "orders", "Orders", null);
        JSONObject stores = module("863", "stores", "Stores", null).put("SOURCETABLENAME", "stores");
        orders.remove("OBJID");
        stores.remove("OBJID");
        List<JSONObject> samples = agent.run(new GetMultiSampleCSVTask(1001L, source(sql, "Mongo", orders, stores)));
        assertEquals(2, samples.size(), samples.toString());
        assertEquals("SUCCESS", samples.get(1).getString("S"), samples.toString());
        assertEquals("\"_id\",item\n1,pen\n2,ink", samples.get(0).getJSONObject("R").getString("FILESTRING"));
        assertEquals("\"_id\",city\ns1,Oslo", samples.get(1).getJSONObject("R").getString("FILESTRING"));
    }
}
