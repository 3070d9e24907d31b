package com.zoho.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.wms.common.HttpDataWraper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.datasource.sql.util.SQLUtil;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.system.dms.AgentMessageProcessor;
import com.zoho.agent.system.task.AgentSystemTask;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentCryptoUtil;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.PostInstallationAction;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The agent's tasks as the DMS channel hands them over, answered to an in-test HTTPS server on localhost. */
@Timeout(120)
class AgentTaskTest {

    @TempDir
    static Path home;
    static HttpsServer server;
    static final BlockingQueue<Map<String, String>> RESPONSES = new LinkedBlockingQueue<>();
    static final Map<String, String> SAVED_PROPS = new HashMap<>();

    @BeforeAll
    static void startServerAndAgentConfig() throws Exception {
        // a certificate for localhost, made with the JDK's keytool; the agent trusts it by the trust store setting
        Path keyStore = home.resolve("localhost.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0, "keytool");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/oauth/v2/token", exchange -> {
            Map<String, String> form = readForm(exchange);
            boolean known = "cid-1".equals(form.get("client_id")) && "secret-1".equals(form.get("client_secret"))
                    && "rt-1".equals(form.get("refresh_token"));
            answer(exchange, known ? 200 : 400, known ? "{\"access_token\":\"at-1\",\"expires_in\":3600}" : "{\"error\":\"invalid_client\"}");
        });
        server.createContext("/servlets/ZRAgentServlet/TaskResponseHandler", exchange -> {
            Map<String, String> form = readForm(exchange);
            form.put("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            RESPONSES.add(form);
            exchange.getResponseHeaders().add("status", "success");
            answer(exchange, 200, "");
        });
        server.start();

        setProperty("javax.net.ssl.trustStore", keyStore.toString());
        setProperty("javax.net.ssl.trustStorePassword", "changeit");
        setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        setProperty("agent.home", home.toString());
        setProperty("agent.crypto.key", null);
        Files.createDirectories(home.resolve("conf"));
        int port = server.getAddress().getPort();
        Files.writeString(home.resolve("conf/serveragent.config"), String.join("\n",
                "HOST=localhost", "PORT=" + port, "ACCOUNTS_HOSTNAME=localhost:" + port, "AGENTUID=5001",
                "ENABLE_DUCK_DB_META_FLOW=false", "HTTPSOCKETREADTIMEOUT=30000", "CONNECTIONTIMEOUT=30000",
                "CLIENTID=cid-1", "CLIENTSECRETID=secret-1", "CUSTOMERID=rt-1", ""));
        AgentConstants.initConfig();
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop(0);
        }
        SAVED_PROPS.forEach((key, value) -> {
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        });
    }

    @Test
    void testWmsTaskAnswersSuccess() throws Exception {
        // the secrets of serveragent.config are kept encrypted once the agent has read it
        assertFalse(Files.readString(home.resolve("conf/serveragent.config")).contains("rt-1"));

        AgentSystemTask task = new AgentSystemTask(5001L, AgentSystemTask.SystemTask.TESTWMS);
        Hashtable<String, Object> push = new Hashtable<>();
        push.put("mtype", 1);
        push.put("seq", 1);
        push.put("msg", new Hashtable<>(Map.of("data", AgentTaskMessage.getAsDMSMessage(task))));
        String frame = HttpDataWraper.getString(new ArrayList<>(List.of(push)));

        // as DMSClient and AgentTaskExecutor.handleWmsEvent read a pushed frame
        Hashtable<?, ?> received = (Hashtable<?, ?>) ((ArrayList<?>) HttpDataWraper.getObject(frame)).get(0);
        Hashtable<?, ?> data = (Hashtable<?, ?>) ((Hashtable<?, ?>) received.get("msg")).get("data");
        new AgentMessageProcessor(data).run();

        Map<String, String> posted = RESPONSES.poll(60, TimeUnit.SECONDS);
        assertNotNull(posted, "no task response posted");
        assertEquals("Zoho-oauthtoken at-1", posted.get("Authorization"));
        assertEquals("5001", posted.get("agentUniqueID"));
        JSONObject response = new JSONObject(URLDecoder.decode(posted.get("result"), StandardCharsets.UTF_8));
        assertEquals("SUCCESS", response.getJSONObject("R").getString("TESTWMS"));
        assertEquals(task.getTaskId(), response.getString("TASK_ID"));
    }

    @Test
    void installerWritesSettingsFromInstallTxtWithSecretsEncrypted() throws Exception {
        String authToken = AgentCryptoUtil.encrypt(new JSONObject().put("token", "rt-9").put("grid", "CSEZ")
                .put("accountKey", "cid-9").put("accountId", "secret-9").put("PRDID", "ES")
                .put("OWNERZUID", "77").put("ORGANIZATIONID", "88").toString());
        Files.writeString(home.resolve("conf/install.txt"), "AUTHTOKEN=\"" + authToken + "\"\nDEVHOST=localhost\n");
        PostInstallationAction.handle();

        Properties written = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve("conf/serveragent.config"))) {
            written.load(in);
        }
        assertEquals("localhost", written.getProperty("HOST"));
        assertEquals("8443", written.getProperty("PORT"));
        assertEquals("77", written.getProperty("OWNERZUID"));
        assertEquals("cid-9", AgentCryptoUtil.decrypt(written.getProperty("ACCOUNTKEY")));
        assertEquals("rt-9", AgentCryptoUtil.decrypt(written.getProperty("CUSTOMERID")));
        assertFalse(Files.readString(home.resolve("conf/config.txt")).contains("rt-9"));
        assertEquals("secret-9", AgentCryptoUtil.decrypt(AgentUtils.getUserConfig().getJSONObject("77").getString("ACCOUNTID")));
        // a changed encrypted value is refused, not read as another secret
        String tampered = authToken.substring(0, 20) + (authToken.charAt(20) == 'A' ? 'B' : 'A') + authToken.substring(21);
        assertThrows(IllegalStateException.class, () -> AgentCryptoUtil.decrypt(tampered));
    }

    @Test
    void selectQueryCheckAllowsOnlyReadingQueries() {
        SQLUtil.validateSelectQuery("SELECT a, b FROM t WHERE a > 1;", "PostgreSQL");
        SQLUtil.validateSelectQuery("WITH c AS (SELECT a FROM t) SELECT a FROM c UNION SELECT a FROM u", "PostgreSQL");
        SQLUtil.validateSelectQuery("SELECT 1", "Cubrid");

        for (String notAllowed : new String[]{"SELECT a INTO t2 FROM t", "SELECT a FROM t FOR UPDATE", "SELECT 1",
                "WITH c AS (SELECT 1) SELECT a FROM c"}) {
            assertEquals(LocalDatabaseErrorCodes.INVALID_SQL_NOT_ALLOWED, assertThrows(ZRAgentException.class,
                    () -> SQLUtil.validateSelectQuery(notAllowed, "PostgreSQL"), notAllowed).getZrAgentErrorCode());
        }
        assertEquals(LocalDatabaseErrorCodes.INVALID_SQL, assertThrows(ZRAgentException.class,
                () -> SQLUtil.validateSelectQuery("DELETE FROM t", "PostgreSQL")).getZrAgentErrorCode());
        assertEquals(LocalDatabaseErrorCodes.PARSE_FAILURE, assertThrows(ZRAgentException.class,
                () -> SQLUtil.validateSelectQuery("SELECT a FROM WHERE", "PostgreSQL")).getZrAgentErrorCode());
    }

    private static void setProperty(String key, String value) {
        SAVED_PROPS.putIfAbsent(key, System.getProperty(key));
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
