package com.zoho.agent.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.file.credential.FileCredential;
import com.zoho.agent.datasource.web.WebDataSource;
import com.zoho.agent.datasource.web.WebModule;
import com.zoho.agent.datasource.web.task.UploadWebFileTask;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The agent's web source import (WEBDATASOURCE) from a local HTTP server serving JSON. */
@Timeout(120)
class WebTasksTest {

    @TempDir
    static Path dir;

    @Test
    void jsonFromUrlIsConvertedAndImported() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = "[{\"city\":\"Oslo\",\"temp\":4},{\"city\":\"Rome\",\"temp\":18}]".getBytes(StandardCharsets.UTF_8);
        web.createContext("/weather.json", exchange -> {
            // the module's additional parameters must arrive: one in the url, one as a header
            boolean asked = "units=metric".equals(exchange.getRequestURI().getRawQuery()) && "k1".equals(exchange.getRequestHeaders().getFirst("X-Key"));
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(asked ? 200 : 400, asked ? body.length : -1);
            if (asked) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        web.start();
        AgentTaskRunner agent = new AgentTaskRunner(dir);
        try {
            ZRCredential zr = new ZRCredential();
            zr.setDbOwnerEmailId("owner@example.com");
            zr.setDataBaseName("Web");
            WebDataSource source = new WebDataSource(90L, new FileCredential(), zr);
            source.setWebModules(List.of(new WebModule(new JSONObject().put("OBJID", "901").put("FILETYPE", "JSON")
                    .put("URL", "http://127.0.0.1:" + web.getAddress().getPort() + "/weather.json").put("URLMETHOD", "GET")
                    .put("AUTHTYPE", "0")
                    .put("ADDITIONALPARAMS", new JSONArray().put(new JSONArray(List.of("units", "metric", "PARAM", "GET", "0")))
                            .put(new JSONArray(List.of("X-Key", "k1", "HEADER", "GET", "0")))).put("REPORTSTABLENAME", "Weather").put("ZOHO_IMPORT_TYPE", "APPEND")
                    .put("ZOHO_ON_IMPORT_ERROR", "1"))));

            JSONObject done = agent.run(new UploadWebFileTask(1001L, source)).get(0);
            assertEquals("SUCCESS", done.getString("S"), done.toString());
            JSONObject status = done.getJSONObject("R").getJSONArray("RESULT").getJSONObject(0).getJSONObject("FILESTATUS");
            assertEquals(7, status.getInt("STATUS"), status.toString());
            assertEquals(List.of("city,temp", "Oslo,4", "Rome,18"), Files.readAllLines(agent.importedCsv("Web", "Weather").get(0)));
        } finally {
            agent.stop();
            web.stop(0);
        }
    }
}
