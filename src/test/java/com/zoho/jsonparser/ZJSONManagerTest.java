package com.zoho.jsonparser;

import com.zoho.jsonparser.fetcher.ZJSONDataFetcher;
import com.zoho.jsonparser.json.components.ZJSONMetaData;
import com.zoho.jsonparser.json.components.ZJSONNormalizer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ZJSONManagerTest {

    @Test
    void normalisesNestedJsonIntoTables(@TempDir Path dir) throws Exception {
        Path json = dir.resolve("orders.json");
        Files.writeString(json, "[{\"id\":1,\"customer\":{\"name\":\"Ann\",\"city\":\"Pune\"},\"items\":[{\"sku\":\"A\",\"qty\":2},{\"sku\":\"B\",\"qty\":1}]},"
                + "{\"id\":2,\"customer\":{\"name\":\"Bob\",\"city\":\"Oslo\"},\"items\":[{\"sku\":\"C\",\"qty\":5}]}]");

        ZJSONNormalizer normalizer = ZJSONManager.getJSONNormalizer(json.toString(), "id", "orders", 100);
        ZJSONMetaData metaData = normalizer.getMetaData(500);
        assertTrue(metaData.toString().startsWith("{"), metaData.toString());
        ZJSONDataFetcher fetcher = normalizer.getJSONDataFetcher(metaData, json.toString());
        Map<String, Path> files = new HashMap<>();
        for (String table : metaData.getTablesList()) {
            Path csv = dir.resolve(table + ".csv");
            files.put(table, csv);
            fetcher.addTableToFetch(table, metaData.getTable(table).getColumnsList(), new OutputStreamWriter(new FileOutputStream(csv.toFile()), StandardCharsets.UTF_8));
        }
        fetcher.execute();

        assertEquals(2, files.size(), files.keySet().toString());
        String parent = Files.readString(files.get("orders"));
        assertTrue(parent.contains("Ann") && parent.contains("Oslo"), parent);
        String items = Files.readString(files.entrySet().stream().filter(e -> !e.getKey().equals("orders")).findFirst().get().getValue());
        assertEquals(4, items.strip().split("\r?\n").length, items);
        assertTrue(items.contains("C") && items.contains("5"), items);
    }

    @Test
    void objectFileWithNestedArraysWritesEachTableOnce(@TempDir Path dir) throws Exception {
        Path json = dir.resolve("order.json");
        Files.writeString(json, "{\"id\":1,\"grid\":[[1,2],[3,4]],\"items\":[{\"sku\":\"A\"}]}");

        ZJSONNormalizer normalizer = ZJSONManager.getJSONNormalizer(json.toString(), "id", "orders", 100);
        ZJSONMetaData metaData = normalizer.getMetaData(500);
        ZJSONDataFetcher fetcher = normalizer.getJSONDataFetcher(metaData, json.toString());
        Map<String, Path> files = new HashMap<>();
        for (String table : metaData.getTablesList()) {
            files.put(table, dir.resolve(table + ".csv"));
            fetcher.addTableToFetch(table, metaData.getTable(table).getColumnsList(), new OutputStreamWriter(new FileOutputStream(files.get(table).toFile()), StandardCharsets.UTF_8));
        }
        fetcher.execute();

        assertEquals(List.of("id", "1"), Files.readAllLines(files.get("orders")));
        assertEquals(List.of("sku,orders.items_Idx,id", "A,4,1"), Files.readAllLines(files.get("orders.items")));
    }

    @Test
    void objectFromAStreamIsReadTwiceLikeAFile() throws Exception {
        byte[] json = "{\"id\":1,\"items\":[{\"sku\":\"A\"}]}".getBytes(StandardCharsets.UTF_8);
        ZJSONMetaData metaData = ZJSONManager.getJSONNormalizer(new ByteArrayInputStream(json), "id", "orders", 100).getMetaData(500);
        assertTrue(metaData.getTablesList().contains("orders.items"), metaData.toString());
    }
}
