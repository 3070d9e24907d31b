package com.zoho.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.web.connection.ZWebPaginationURLConnection;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.webimport.ZWebImport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The three kinds of pagination, each across several pages, as the agent's pagination upload runs them. */
@Timeout(60)
class ZWebPaginationTest {

    @TempDir
    Path dir;

    private ZWebFileConversionMain conversion() {
        return new ZWebFileConversionMain(1L << 20, 1L << 20, 100, 1000L);
    }

    @Test
    void pageNumberPagesOfJsonBecomeOneCsv() throws Exception {
        try (WebTestServer server = new WebTestServer()) {
            server.route("/items", (ex, p) -> new Object[]{200, "{\"page\":" + p.get("page") + ",\"data\":[{\"id\":" + p.get("page") + "1},{\"id\":" + p.get("page") + "2}]}"});
            ZWebPaginationURLConnection conn = new ZWebPaginationURLConnection(false, 5000, null, null, 1, "page", 1, 3, 10, 0L, 0L);
            conn.setFilePath(dir + "/");
            // the table's column name for a known node is kept
            File csv = conn.downloadPage(server.url("/items"), 0, 1L << 20, null, conversion(), new JSONArray("[\"ID\"]"), new JSONArray("[\"[\\\"\\\",\\\"data\\\",\\\"id\\\"]\"]"), false);
            assertEquals(List.of("GET /items?page=1", "GET /items?page=2", "GET /items?page=3"), server.requests);
            assertEquals(List.of(List.of("page", "ID"), List.of("1", "11"), List.of("1", "12"), List.of("2", "21"), List.of("2", "22"), List.of("3", "31"), List.of("3", "32")),
                    WebTestServer.csv(csv));
            assertEquals(List.of("[\"\",\"page\"]", "[\"\",\"data\",\"id\"]"), conn.getJsonNodeList());
            // more requests than allowed
            assertEquals(7230, assertThrows(ZWebConnectorException.class,
                    () -> new ZWebPaginationURLConnection(false, 5000, null, null, 1, "page", 1, 11, 10, 0L, 0L).downloadPage(server.url("/items"), 0, 1L << 20, null, conversion(), null, null, false)).getErrorCode());
        }
    }

    @Test
    void offsetLimitPagesOfCsvAreAppendedUntilAnEmptyPage() throws Exception {
        String[] rows = {"1,a", "2,b", "3,c", "4,d", "5,e"};
        try (WebTestServer server = new WebTestServer()) {
            server.route("/rows", (ex, p) -> {
                int offset = Integer.parseInt(p.get("offset")), limit = Integer.parseInt(p.get("limit"));
                StringBuilder body = new StringBuilder();
                for (int i = offset; i < Math.min(offset + limit, rows.length); i++) {
                    body.append(rows[i]).append('\n');
                }
                return new Object[]{200, body.length() == 0 ? null : "id,name\n" + body};
            });
            ZWebPaginationURLConnection conn = new ZWebPaginationURLConnection(false, 5000, null, null, 0, "offset", "limit", 2, 0, 0, 10, 0L, 0L);
            conn.setFilePath(dir + "/");
            File csv = conn.downloadPage(server.url("/rows"), 0, 1L << 20, null, null, null, null, false);
            assertEquals(List.of("GET /rows?offset=0&limit=2", "GET /rows?offset=2&limit=2", "GET /rows?offset=4&limit=2", "GET /rows?offset=6&limit=2"), server.requests);
            assertEquals("id,name\n1,a\n2,b\n3,c\n4,d\n5,e\n", Files.readString(csv.toPath()));
        }
    }

    @Test
    void nextPageUrlIsFollowedUntilAbsent() throws Exception {
        try (WebTestServer server = new WebTestServer()) {
            server.route("/feed", (ex, p) -> {
                String cursor = p.getOrDefault("cursor", "1");
                String next = cursor.equals("3") ? "null" : "\"/feed?cursor=" + (Integer.parseInt(cursor) + 1) + "\"";
                return new Object[]{200, "<?xml version=\"1.0\"?><feed><entry><v>e" + cursor + "</v></entry><links><next>" + next.replace("\"", "") + "</next></links></feed>"};
            });
            ZWebPaginationURLConnection conn = new ZWebPaginationURLConnection(false, null, 5000, null, 2, "feed.links.next", 0, 10, 0L, 0L);
            conn.setFilePath(dir + "/");
            File csv = conn.downloadPage(server.url("/feed"), 0, 1L << 20, null, conversion(), null, null, true);
            assertEquals(List.of("GET /feed", "GET /feed?cursor=2", "GET /feed?cursor=3"), server.requests);
            List<List<String>> table = WebTestServer.csv(csv);
            assertEquals(List.of("e1", "e2", "e3"), table.subList(1, 4).stream().map(r -> r.get(table.get(0).indexOf("v"))).toList());

            // the sample task's check of the path on a downloaded page
            File page = dir.resolve("page.json").toFile();
            Files.writeString(page.toPath(), "{\"paging\":{\"next\":\"http://x/2\"}}");
            ZWebImport.checkNextPagePathForPagination(page, "[\"\",\"paging\",\"next\"]", "JSON");
            assertEquals(7211, assertThrows(ZWebConnectorException.class, () -> ZWebImport.checkNextPagePathForPagination(page, "paging.prev", "JSON")).getErrorCode());
        }
    }
}
