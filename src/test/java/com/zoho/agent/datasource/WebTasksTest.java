package com.zoho.agent.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.file.credential.FileCredential;
import com.zoho.agent.datasource.web.WebDataSource;
import com.zoho.agent.datasource.web.WebModule;
import com.zoho.agent.datasource.web.task.GetSampleWebFileTask;
import com.zoho.agent.datasource.web.task.RefreshTokenForWebOAuthTask;
import com.zoho.agent.datasource.web.task.UploadWebFilePaginationTask;
import com.zoho.agent.datasource.web.task.UploadWebFileTask;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The agent's web source import (WEBDATASOURCE) from a local HTTP server serving JSON. */
@Timeout(120)
class WebTasksTest {

    @TempDir
    static Path dir;
    static AgentTaskRunner agent;

    @BeforeAll
    static void start() throws Exception {
        agent = new AgentTaskRunner(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        agent.stop();
    }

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
            web.stop(0);
        }
    }

    static WebDataSource webSource(JSONObject module) throws Exception {
        ZRCredential zr = new ZRCredential();
        zr.setDbOwnerEmailId("owner@example.com");
        zr.setDataBaseName("Web");
        WebDataSource source = new WebDataSource(91L, new FileCredential(), zr);
        source.setWebModules(List.of(new WebModule(module.put("OBJID", "911").put("URLMETHOD", "GET").put("AUTHTYPE", "0")
                .put("REPORTSTABLENAME", "Pages").put("ZOHO_IMPORT_TYPE", "APPEND").put("ZOHO_ON_IMPORT_ERROR", "1"))));
        return source;
    }

    @Test
    void sampleOfTwoUrlsGivesEachItsOwnPreview() throws Exception {
        HttpServer web = csvServer();
        try {
            String base = "http://127.0.0.1:" + web.getAddress().getPort();
            JSONObject done = agent.run(new GetSampleWebFileTask(1001L, csvSource(base + "/a.csv", "Cities", base + "/b.csv", "Items"))).get(0);
            assertEquals("SUCCESS", done.getString("S"), done.toString());
            JSONArray preview = done.getJSONObject("R").getJSONArray("PREVIEW");
            assertEquals(2, preview.length(), preview.toString());
            assertEquals("city,temp\nOslo,4", preview.getJSONObject(0).getString("FILESTRING").strip());
            assertEquals("item,qty\npen,1", preview.getJSONObject(1).getString("FILESTRING").strip());
        } finally {
            web.stop(0);
        }
    }

    @Test
    void connectorSampleOfTwoModulesAnswersBoth() throws Exception {
        HttpServer web = csvServer();
        try {
            String base = "http://127.0.0.1:" + web.getAddress().getPort();
            WebDataSource source = csvSource(base + "/a.csv", "Cities", base + "/b.csv", "Items");
            for (WebModule module : source.getWebModules()) {
                module.getDataSourceJsonObject().put("OPCONNECTORNAME", "CUSTOM_CONNECTOR").put("isStatusCodeNeeded", false);
            }
            String answered = agent.run(new GetSampleWebFileTask(1001L, source)).toString();
            assertTrue(answered.contains("Oslo") && answered.contains("pen"), answered);
        } finally {
            web.stop(0);
        }
    }

    @Test
    void uploadKeepsTheStatusOfAnImportedModuleWhenALaterOneFails() throws Exception {
        HttpServer web = csvServer();
        try {
            String base = "http://127.0.0.1:" + web.getAddress().getPort();
            JSONObject done = agent.run(new UploadWebFileTask(1001L, csvSource(base + "/a.csv", "Cities", base + "/missing.csv", "Missing"))).get(0);
            assertEquals("SUCCESS", done.getString("S"), done.toString());
            JSONArray result = done.getJSONObject("R").getJSONArray("RESULT");
            assertEquals(2, result.length(), result.toString());
            assertEquals(7, result.getJSONObject(0).getJSONObject("FILESTATUS").getInt("STATUS"), result.toString());
            assertEquals(2, result.getJSONObject(1).getJSONObject("FILESTATUS").getInt("STATUS"), result.toString());
            assertEquals(922L, result.getJSONObject(1).getJSONObject("FILESTATUS").getLong("OBJID"), result.toString());
        } finally {
            web.stop(0);
        }
    }

    /** Serves /a.csv and /b.csv; any other path is a 404. */
    static HttpServer csvServer() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String[] file : List.of(new String[] {"/a.csv", "city,temp\nOslo,4\n"}, new String[] {"/b.csv", "item,qty\npen,1\n"})) {
            byte[] body = file[1].getBytes(StandardCharsets.UTF_8);
            web.createContext(file[0], exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "text/csv");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        web.start();
        return web;
    }

    /** A web source of two CSV modules (OBJID 921 and 922), each into its own table. */
    static WebDataSource csvSource(String url1, String table1, String url2, String table2) throws Exception {
        ZRCredential zr = new ZRCredential();
        zr.setDbOwnerEmailId("owner@example.com");
        zr.setDataBaseName("Web");
        WebDataSource source = new WebDataSource(92L, new FileCredential(), zr);
        List<WebModule> modules = new ArrayList<>();
        for (String[] m : List.of(new String[] {"921", url1, table1}, new String[] {"922", url2, table2})) {
            modules.add(new WebModule(new JSONObject().put("OBJID", m[0]).put("FILETYPE", "CSV").put("URL", m[1]).put("URLMETHOD", "GET")
                    .put("AUTHTYPE", "0").put("REPORTSTABLENAME", m[2]).put("ZOHO_IMPORT_TYPE", "APPEND").put("ZOHO_ON_IMPORT_ERROR", "1")));
        }
        source.setWebModules(modules);
        return source;
    }

    @Test
    void sampleOfCsvFromAServerThatSendsAStatusLine() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = "city,temp\nOslo,4\nRome,18\n".getBytes(StandardCharsets.UTF_8);
        web.createContext("/weather.csv", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/csv");
            exchange.getResponseHeaders().add("X-Source", "station-1");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try {
            JSONObject done = agent.run(new GetSampleWebFileTask(1001L, webSource(new JSONObject().put("FILETYPE", "CSV")
                    .put("URL", "http://127.0.0.1:" + web.getAddress().getPort() + "/weather.csv")))).get(0);
            assertEquals("SUCCESS", done.getString("S"), done.toString());
            JSONObject preview = done.getJSONObject("R").getJSONArray("PREVIEW").getJSONObject(0);
            assertEquals("city,temp\nOslo,4\nRome,18", preview.getString("FILESTRING").strip());
            assertEquals("station-1", preview.getJSONObject("RESPONSEHEADERS").getJSONArray("X-source").getString(0), preview.toString());
        } finally {
            web.stop(0);
        }
    }

    @Test
    void pagesByNumberAreImportedAsOneTable() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> asked = new ArrayList<>();
        web.createContext("/items", exchange -> {
            asked.add(exchange.getRequestURI().getRawQuery());
            String page = exchange.getRequestURI().getRawQuery().replace("page=", "");
            byte[] body = ("{\"data\":[{\"id\":" + page + "1},{\"id\":" + page + "2}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try {
            JSONObject done = agent.run(new UploadWebFilePaginationTask(1001L, webSource(new JSONObject().put("FILETYPE", "JSON")
                    .put("URL", "http://127.0.0.1:" + web.getAddress().getPort() + "/items").put("GETMAXREQCOUNTFORPAGINATION", 10)
                    .put("PAGINATIONDETAILS", new JSONObject().put("TYPE", 0).put("PAGEPARAMETERNAME", "page").put("INITIALVALUE", 1)
                            .put("NUMBEROFREQUEST", 3))))).get(0);
            assertEquals("SUCCESS", done.getString("S"), done.toString());
            JSONObject status = done.getJSONObject("R").getJSONArray("RESULT").getJSONObject(0).getJSONObject("FILESTATUS");
            assertEquals(7, status.getInt("STATUS"), status.toString());
            assertEquals(List.of("page=1", "page=2", "page=3"), asked);
            assertEquals(List.of("data.id", "11", "12", "21", "22", "31", "32"), Files.readAllLines(agent.importedCsv("Web", "Pages").get(0)));
        } finally {
            web.stop(0);
        }
    }

    @Test
    void oauthRefreshTokenIsExchangedForAnAccessToken() throws Exception {
        HttpServer accounts = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> forms = new ArrayList<>();
        accounts.createContext("/oauth/token", exchange -> {
            forms.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean known = forms.get(0).contains("refresh_token=rt-web") && forms.get(0).contains("client_id=web-client");
            byte[] body = (known ? "{\"access_token\":\"at-new\",\"expires_in\":3600}" : "{\"error\":\"invalid_grant\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        accounts.start();
        try {
            long before = System.currentTimeMillis();
            JSONObject done = agent.run(new RefreshTokenForWebOAuthTask(1001L, webSource(new JSONObject().put("FILETYPE", "JSON")
                    .put("URL", "http://127.0.0.1/data").put("CLIENTID", "web-client").put("CLIENTSECRET", "s3cret").put("SCOPE", "read")
                    .put("REFRESHTOKEN", "rt-web").put("REFRESHTOKENURL", "http://127.0.0.1:" + accounts.getAddress().getPort() + "/oauth/token")
                    .put("CLIENTAUTHTYPE", 0).put("EXTRAPARAM", false).put("OAUTHDOMAINS", "127.0.0.1")))).get(0);
            assertEquals("SUCCESS", done.getString("S"), done.toString());
            JSONObject token = done.getJSONObject("R").getJSONArray("PREVIEW").getJSONObject(0).getJSONObject("REFRESHTOKEN");
            assertEquals("at-new", token.getString("access_token"), token.toString());
            assertTrue(token.getLong("expires_in") >= before + 3_595_000L, token.toString());
            assertTrue(forms.get(0).contains("grant_type=refresh_token") && forms.get(0).contains("scope=read"), forms.toString());
        } finally {
            accounts.stop(0);
        }
    }
}
