package com.zoho.elasticsearch;

import com.zoho.elasticsearch.connection.ZAElasticSearchConnection;
import com.zoho.jsonparser.ZJSONManager;
import com.zoho.jsonparser.fetcher.ZJSONDataFetcher;
import com.zoho.jsonparser.json.components.ZJSONMetaData;
import com.zoho.jsonparser.json.components.ZJSONNormalizer;
import com.zoho.web.authentication.ZWebBasicAuth;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.parameter.ZWebPayload;
import elasticsearch.ElasticsearchStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The agent's Elastic jobs (index list, sample, full fetch to JSON and CSV) against the Elasticsearch stand-in. */
@Timeout(60)
class ZAElasticSearchTest {

    static ElasticsearchStandIn es;
    static String url;
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        es = new ElasticsearchStandIn(0, "elastic", "secret");
        url = "http://127.0.0.1:" + es.getPort();
        StringBuilder bulk = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            bulk.append("{\"index\":{\"_index\":\"orders\",\"_id\":\"").append(i).append("\"}}\n")
                .append(new JSONObject().put("customer", "C" + i).put("city", i % 2 == 1 ? "Pune" : "Oslo")
                        .put("items", new JSONArray().put(new JSONObject().put("sku", "S" + i).put("qty", i)))).append('\n');
        }
        bulk.append("{\"index\":{\"_index\":\"people\",\"_id\":\"p1\"}}\n{\"name\":\"Ann\"}\n");
        HttpURLConnection post = (HttpURLConnection) new URL(url + "/_bulk").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("elastic:secret".getBytes(StandardCharsets.UTF_8)));
        post.setRequestProperty("Content-Type", "application/x-ndjson");
        try (OutputStream out = post.getOutputStream()) {
            out.write(bulk.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }

    @AfterAll
    static void stop() {
        es.stop();
    }

    /** As ElasticModule.getAuthenticationObject builds it for AUTHTYPE 1. */
    static ZWebBasicAuth auth(String password) {
        ZWebBasicAuth auth = new ZWebBasicAuth(url, "GET", "elastic", password);
        auth.setWWWAuthenticate("Basic");
        return auth;
    }

    static ZAElasticSearchConnection connection(ZWebPayload payload, String index) {
        ZAElasticSearchConnection conn = new ZAElasticSearchConnection(url, payload == null ? 0 : 1, payload, null, auth("secret"));
        conn.setMaxSizeAndTime(262144000L, 2700000L);
        conn.setIndexName(index);
        return conn;
    }

    static ZAElasticSearchImport importer(JSONObject response, long maxFileSize) throws IOException {
        return new ZAElasticSearchImport(response, "orders", dir + "/", false, 500L, maxFileSize);
    }

    /** CSV rows as column-to-value maps (the column order follows org.json's key order). */
    static List<Map<String, String>> records(Path csv) throws IOException {
        List<String> lines = Files.readAllLines(csv);
        String[] header = lines.get(0).split(",");
        List<Map<String, String>> records = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            Map<String, String> record = new HashMap<>();
            String[] cells = line.split(",", -1);
            for (int i = 0; i < header.length; i++) {
                record.put(header[i], cells[i]);
            }
            records.add(record);
        }
        return records;
    }

    @Test
    void listsIndices() throws Exception {
        Object answer = connection(null, null).getResponseObjectForIndicesList();
        JSONArray indices = assertInstanceOf(JSONArray.class, answer, String.valueOf(answer));
        assertEquals("orders", indices.getJSONObject(0).getString("index"));
        assertEquals("people", indices.getJSONObject(1).getString("index"));
    }

    @Test
    void sampleOfChildTableToCsvWithMetadata() throws Exception {
        ZAElasticSearchConnection conn = connection(null, "orders");
        conn.setSampleBatchSize(2);
        ZAElasticSearchImport imp = importer(conn.getSampleResponseForSingleTable(), 10737418240L);
        imp.writeToFileFromSampleJSONResponse();
        imp.initializeJSONParserAndGetListOfTables(5L, 100L);
        assertEquals(Set.of("orders", "orders.items"), Set.copyOf(imp.getTablesListFromIndex()));

        imp.setIsNeedsChildTable(true);
        JSONObject meta = new JSONObject(imp.getJSONMetaData().toString());
        assertTrue(meta.getJSONObject("tables").has("orders.items"), meta.toString());
        imp.setTableToFetch("orders.items");
        imp.writeCSVFileForSampleSingleTable();
        assertEquals(List.of(Map.of("sku", "S1", "qty", "1", "_id", "1", "orders.items_Idx", "0"), Map.of("sku", "S2", "qty", "2", "_id", "2", "orders.items_Idx", "0")),
                records(imp.getCSVOutputFileObj().toPath()));
    }

    @Test
    void fullFetchByScrollToJsonThenCsv() throws Exception {
        // a table with a PAYLOAD query, as UploadCSVForElasticSearchTask fetches it
        ZAElasticSearchConnection conn = connection(new ZWebPayload(0, "{\"query\":{\"match\":{\"city\":\"pune\"}}}"), "orders");
        conn.setBatchSizeParamValues(1000, 1, 2);
        int total = conn.getCountOfDocsForIndex();
        assertEquals(3, total);
        JSONObject response = conn.fetchResponseForSingleIndexUsingScrollAPI();
        ZAElasticSearchImport imp = importer(response, 10737418240L);
        imp.setTotalDocCount(total);
        imp.writeToJSONFileForSingleIndex();
        conn.setScrollId(response.getString("_scroll_id"));
        for (int pages = 0; imp.getDocCount() != total && pages < 5; pages++) {
            response = conn.fetchConsecutiveResponseForIndexUsingScrollAPI();
            assertFalse(response.has("error"), response.toString());
            imp.setJsonResponse(response);
            imp.writeToJSONFileForSingleIndex();
        }
        imp.closeJSONWriter();
        String json = imp.getJsonTempFileObj().getPath();
        assertEquals(3, new JSONArray(Files.readString(Path.of(json))).length());

        ZJSONNormalizer normalizer = ZJSONManager.getJSONNormalizer(json, "_id", "orders", 5L);
        ZJSONMetaData metaData = normalizer.getMetaData(100L);
        ZJSONDataFetcher fetcher = normalizer.getJSONDataFetcher(metaData, json);
        Path csv = dir.resolve("orders-full.csv");
        try (OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(csv.toFile(), true), StandardCharsets.UTF_8)) {
            fetcher.addTableToFetch("orders", metaData.getTable("orders").getColumnsList(), os);
            fetcher.execute();
        }
        assertEquals(List.of(Map.of("customer", "C1", "city", "Pune", "_id", "1"), Map.of("customer", "C3", "city", "Pune", "_id", "3"),
                Map.of("customer", "C5", "city", "Pune", "_id", "5")), records(csv));
    }

    @Test
    void fullFetchBySearchPagesForSmallIndex() throws Exception {
        ZAElasticSearchConnection conn = connection(null, "orders");
        conn.setBatchSizeParamValues(2, 30, 2000);
        ZAElasticSearchImport imp = importer(null, 10737418240L);
        imp.setTotalDocCount(conn.getCountOfDocsForIndex());
        for (int pages = 0; imp.getDocCount() != 5 && pages < 5; pages++) {
            imp.setJsonResponse(conn.fetchResponseForSingleIndex(imp.getDocCount()));
            imp.writeToJSONFileForSingleIndex();
        }
        imp.closeJSONWriter();
        JSONArray docs = new JSONArray(Files.readString(imp.getJsonTempFileObj().toPath()));
        assertEquals(5, docs.length());
        assertEquals("5", docs.getJSONObject(4).getString("_id"));
    }

    @Test
    void connectionErrors() throws Exception {
        ZAElasticSearchConnection wrongPassword = new ZAElasticSearchConnection(url, 0, null, null, auth("wrong"));
        JSONObject denied = (JSONObject) wrongPassword.getResponseObjectForIndicesList();
        assertEquals(401, denied.getInt("status"), denied.toString());

        Object notElastic = new ZAElasticSearchConnection(url + "/people/_count", 0, null, null, auth("secret")).getResponseObjectForIndicesList();
        assertEquals(ZWebConnectorError.INVALID_URL.errorCode, ((ZWebConnectorException) notElastic).getErrorCode());

        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        JSONObject unreachable = (JSONObject) new ZAElasticSearchConnection("http://127.0.0.1:" + freePort, 0, null, null, null).getResponseObjectForIndicesList();
        assertTrue(unreachable.has("error") && !unreachable.has("status"), unreachable.toString());

        ZAElasticSearchConnection tooBig = connection(null, "orders");
        tooBig.setSampleBatchSize(5);
        tooBig.setMaxSizeAndTime(100L, 60000L);
        assertTrue(tooBig.getSampleResponseForSingleTable().getString("error").contains("content limit"));

        ZAElasticSearchConnection missing = connection(null, "nosuchindex");
        missing.setBatchSizeParamValues(2, 30, 2000);
        assertEquals(404, missing.fetchResponseForSingleIndex(0).getInt("status"));
        assertThrows(org.json.JSONException.class, missing::getCountOfDocsForIndex);
    }

    @Test
    void jsonFileOverMaxSizeStopsTheFetch() throws Exception {
        JSONArray hits = new JSONArray();
        for (int i = 0; i < 40; i++) {
            hits.put(new JSONObject().put("_id", String.valueOf(i)).put("_source", new JSONObject().put("text", "x".repeat(400))));
        }
        ZAElasticSearchImport imp = importer(new JSONObject().put("hits", new JSONObject().put("hits", hits)), 1000L);
        imp.setTotalDocCount(40);
        IOException e = assertThrows(IOException.class, imp::writeToJSONFileForSingleIndex);
        assertEquals("File size exceeded the limit.", e.getMessage());
        imp.closeJSONWriter();
    }
}
