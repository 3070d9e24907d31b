package com.zoho.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.web.connection.ZWebDefaultURLConnection;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.parameter.ZWebURLParameter;
import com.zoho.web.webimport.ZWebImport;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class ZWebImportTest {

    @TempDir
    Path dir;

    private ZWebImport webImport(String url, String method, String fileType, String payload, ZWebURLParameter[] params) {
        return new ZWebImport(url, method, "out", fileType, dir + "/", payload, 1L << 20,
                new ZWebDefaultURLConnection(false, params, 5000, null, 0, 0), 0, false, false, false);
    }

    @Test
    void csvJsonAndXmlFilesAreImportedFromUrl() throws Exception {
        try (WebTestServer server = new WebTestServer()) {
            server.route("/data.csv", (ex, p) -> "k1".equals(p.get("key")) && "t1".equals(ex.getRequestHeaders().getFirst("X-Token"))
                    ? new Object[]{200, "id,name\n1,a\n2,b\n"} : new Object[]{403, "no"});
            server.route("/data.json", (ex, p) -> "POST".equals(ex.getRequestMethod()) && p.containsKey("{\"q\":1}")
                    && "application/json".equals(ex.getRequestHeaders().getFirst("Content-Type"))
                    ? new Object[]{200, "{\"rows\":[{\"id\":1,\"tags\":[\"x\"]},{\"id\":2,\"tags\":[\"y\"]}]}"} : new Object[]{400, "bad"});
            server.route("/data.xml", (ex, p) -> new Object[]{200, "<list><row><id>7</id></row><row><id>8</id></row></list>"});

            ArrayList<Object[]> params = new ArrayList<>();
            params.add(new Object[]{"key", "k1", "QUERY", "0", "0"});
            params.add(new Object[]{"X-Token", "t1", "HEADER", "0", "0"});
            File csv = webImport(server.url("/data.csv"), "GET", "CSV", null, ZWebURLParameter.getURLParamListAsObjectArray(params, "GET")).downloadFile();
            assertEquals(List.of(List.of("id", "name"), List.of("1", "a"), List.of("2", "b")), WebTestServer.csv(csv));

            ZWebFileConversionMain conversion = new ZWebFileConversionMain(1L << 20, 1L << 20, 100, 1000L);
            ZWebImport jsonImport = webImport(server.url("/data.json"), "GET", "JSON", "{\"TYPE\":0,\"VALUE\":\"{\\\"q\\\":1}\"}", null);
            File json = jsonImport.convertFile(conversion, jsonImport.downloadFile(), false);
            assertEquals(List.of(List.of("rows.id", "rows.tags_0"), List.of("1", "x"), List.of("2", "y")), WebTestServer.csv(json));

            ZWebImport xmlImport = webImport(server.url("/data.xml"), "GET", "XML", null, null);
            File xml = xmlImport.convertFile(conversion, xmlImport.downloadFile(), true);
            assertEquals(List.of(List.of("id"), List.of("7"), List.of("8")), WebTestServer.csv(xml));
            assertEquals(200, xmlImport.getStatusCode());
        }
    }

    @Test
    void badStatusBadUrlAndEmptyFileGiveTheirErrorCodes() throws Exception {
        try (WebTestServer server = new WebTestServer()) {
            server.route("/fail", (ex, p) -> new Object[]{500, "down"});
            server.route("/empty", (ex, p) -> new Object[]{200, null});
            assertEquals(7218, assertThrows(ZWebConnectorException.class, () -> webImport(server.url("/fail"), "GET", "CSV", null, null).downloadFile()).getErrorCode());
            assertEquals(7212, assertThrows(ZWebConnectorException.class, () -> webImport("htp:/nowhere", "GET", "CSV", null, null).downloadFile()).getErrorCode());
            assertEquals(7204, assertThrows(ZWebConnectorException.class, () -> webImport(server.url("/empty"), "GET", "CSV", null, null).downloadFile()).getErrorCode());
        }
    }
}
