package com.zoho.agent.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.elasticsearch.ElasticDataSource;
import com.zoho.agent.datasource.elasticsearch.ElasticModule;
import com.zoho.agent.datasource.elasticsearch.task.UploadCSVForElasticSearchTask;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.system.duckdb.AgentConfigCache;

import elasticsearch.ElasticsearchStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The agent's Elasticsearch import (ELASTICDATASOURCE) from the in-process Elasticsearch stand-in. */
@Timeout(120)
class ElasticTasksTest {

    @TempDir
    static Path dir;
    static AgentTaskRunner agent;
    static ElasticsearchStandIn elastic;

    @BeforeAll
    static void start() throws Exception {
        elastic = new ElasticsearchStandIn(0, null, null);
        String bulk = "{\"index\":{\"_id\":\"1\"}}\n{\"host\":\"web-1\",\"hits\":12}\n{\"index\":{\"_id\":\"2\"}}\n{\"host\":\"web-2\",\"hits\":30}\n";
        HttpResponse<String> loaded = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url() + "/logs/_bulk"))
                .header("Content-Type", "application/x-ndjson").POST(HttpRequest.BodyPublishers.ofString(bulk)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, loaded.statusCode(), loaded.body());
        agent = new AgentTaskRunner(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        agent.stop();
        elastic.stop();
    }

    static String url() {
        return "http://127.0.0.1:" + elastic.getPort();
    }

    static UploadCSVForElasticSearchTask task() throws Exception {
        ZRCredential zr = new ZRCredential();
        zr.setDbOwnerEmailId("owner@example.com");
        zr.setDataBaseName("Elastic");
        ElasticDataSource source = new ElasticDataSource(95L, zr);
        source.setElasticModules(List.of(new ElasticModule(new JSONObject().put("URL", url()).put("AUTHTYPE", "0")
                .put("TABLEDETAILS", new JSONArray().put(new JSONObject().put("TABLENAME", "logs").put("OBJID", "951").put("PAYLOAD", "")
                        .put("REPORTSTABLENAME", "Logs").put("ZOHO_IMPORT_TYPE", "APPEND").put("ZOHO_ON_IMPORT_ERROR", "1"))))));
        return new UploadCSVForElasticSearchTask(1001L, source);
    }

    @Test
    void indexIsImportedToTheServer() throws Exception {
        JSONObject done = agent.run(task()).get(0);
        assertEquals("SUCCESS", done.getString("S"), done.toString());
        JSONObject result = done.getJSONObject("R").getJSONArray("RESULT").getJSONObject(0);
        assertEquals(7, result.getInt("STATUS"), result.toString());
        List<String> lines = Files.readAllLines(agent.importedCsv("Elastic", "Logs").get(0));
        assertEquals(3, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("host") && lines.get(1).contains("12,web-1") && lines.get(2).contains("30,web-2"), lines.toString());
    }

    @Test
    void searchErrorOfElasticsearchIsReportedForTheTable() throws Exception {
        // a batch size beyond Elasticsearch's result window: the count answers, the search answers an error object
        AgentConfigCache.updateConfigCache("ELASTICSEARCHAPISINGLEBATCHDOCCOUNT", "20000");
        try {
            JSONObject result = agent.run(task()).get(0).getJSONObject("R").getJSONArray("RESULT").getJSONObject(0);
            assertEquals(2, result.getInt("STATUS"), result.toString());
            assertEquals(ZRAgentErrorCodes.GET_JSON_RESPONSE_ERROR.errorMsgKey, result.getString("REASON"));
        } finally {
            AgentConfigCache.updateConfigCache("ELASTICSEARCHAPISINGLEBATCHDOCCOUNT", "1000");
        }
    }
}
