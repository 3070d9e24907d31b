package com.zoho.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVParser;

/** In-process HTTP server on 127.0.0.1 (free port) standing for the web sources, plus CSV reading for the checks. */
final class WebTestServer implements AutoCloseable {

    interface Handler {
        /** @return {status, body}; a null body sends no content */
        Object[] handle(HttpExchange ex, Map<String, String> params) throws Exception;
    }

    final HttpServer server;
    final List<String> requests = new ArrayList<>();

    WebTestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    WebTestServer route(String path, Handler handler) {
        server.createContext(path, ex -> {
            try {
                Map<String, String> params = params(ex.getRequestURI().getRawQuery());
                if ("POST".equals(ex.getRequestMethod())) {
                    try (InputStream in = ex.getRequestBody()) {
                        params.putAll(params(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
                synchronized (requests) {
                    requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
                }
                Object[] res = handler.handle(ex, params);
                byte[] body = res[1] == null ? new byte[0] : res[1].toString().getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders((Integer) res[0], body.length == 0 ? -1 : body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int port() {
        return server.getAddress().getPort();
    }

    static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** the rows of a CSV file, header row first */
    static List<List<String>> csv(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        List<List<String>> rows = new ArrayList<>();
        String[][] values = new CSVParser(new StringReader(text)).getAllValues();
        if (values != null) {
            for (String[] row : values) {
                rows.add(Arrays.asList(row));
            }
        }
        return rows;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
