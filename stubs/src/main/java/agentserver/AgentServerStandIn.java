// Stands in for the servers the data agent talks to: the Zoho analytics server (agent control at
// /servlets/ZRAgentServlet/<action> and the data import API at /api/...), the accounts OAuth server
// (/oauth/v2/token, /oauth/v2/token/revoke) and the DMS messaging server (websocket /wsconnect), all on one
// HTTPS port of this machine (Tomcat embedded; the same on 8443, see below). The agent hard-codes port 443 for the websocket, so the
// default port is 443 and HOST, ACCOUNTS_HOSTNAME and the DMS domain are all this stand-in's host name.
//
//   java -cp <classpath> agentserver.AgentServerStandIn <data folder> [port, default 443] [host name, default localhost]
//
// At its first start it makes a self-signed certificate for the host name (keytool of the running JDK) in
// <data folder>/server.p12 and the trust store for the agent, <data folder>/agent-truststore.p12 (password
// changeit). An operator queues tasks by dropping task JSON files into <data folder>/queue/ or by POST
// /standin/queue; what the stand-in keeps on disk is listed in AgentStore.
//
// It also hands out what the server's installer gives a new agent, for the grid CSEZ (the grid whose analytics
// host is a setting, DEVHOST): <data folder>/install.txt (AUTHTOKEN encrypted with the agent's AgentCryptoUtil,
// DEVHOST = this host, AGENTUID=DCAGENT), agent.key (the key of that encryption) and hosts (a hosts-format
// file naming this host and the grid's accounts host, for the agent's -Djdk.net.hosts.file). For that grid the
// agent calls the analytics server on port 8443, so the stand-in listens on 8443 as well.
package agentserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.websocket.server.WsSci;
import org.json.JSONObject;

import com.zoho.agent.utils.AccountsHost;
import com.zoho.agent.utils.AgentCryptoUtil;

public class AgentServerStandIn {

    static final String STORE_PASSWORD = "changeit";
    private static final String ALIAS = "agentserver";
    /** The grid of the installs this stand-in hands out, and the analytics port the agent uses for it. */
    static final String GRID = "CSEZ";
    static final int DEV_PORT = 8443;

    private final Tomcat tomcat = new Tomcat();
    private final AgentStore store;

    public AgentServerStandIn(Path dir, int port, String host) throws Exception {
        Files.createDirectories(dir);
        Path keyStore = makeCertificate(dir, host);
        store = new AgentStore(dir, host);
        DmsEndpoint.Sessions sessions = new DmsEndpoint.Sessions();

        tomcat.setBaseDir(dir.resolve("tomcat").toString());
        tomcat.setConnector(connector(port, host, keyStore));
        if (port != DEV_PORT) {
            tomcat.getService().addConnector(connector(DEV_PORT, host, keyStore));
        }

        Context context = tomcat.addContext("", dir.resolve("tomcat").toAbsolutePath().toString());
        MultipartConfigElement multipart = new MultipartConfigElement(dir.resolve("tomcat").toAbsolutePath().toString());
        add(context, "agent", new ZRAgentServlet(store, sessions), "/servlets/ZRAgentServlet/*", multipart);
        add(context, "import", new ImportServlet(store), "/api/*", multipart);
        add(context, "accounts", new AccountsServlet(store), "/oauth/v2/token/*", null);
        add(context, "queue", new QueueServlet(store), "/standin/queue", null);
        // the update files of updates/ (UpdateAgent's headerurl; the DOWNLOAD_URL of a driver download)
        add(context, "updates", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                Path file = dir.resolve("updates/" + AgentStore.safe(req.getPathInfo() == null ? "" : req.getPathInfo().substring(1)));
                if (!Files.isRegularFile(file)) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                resp.setContentType("application/zip");
                Files.copy(file, resp.getOutputStream());
            }
        }, "/standin/updates/*", null);
        // every other path (the websocket upgrade of /wsconnect is made by Tomcat's filter in front of it)
        add(context, "none", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }, "/", null);
        context.addServletContainerInitializer(new WsSci(), null);
        context.addServletContainerInitializer((classes, servletContext) -> {
            ServerContainer container = (ServerContainer) servletContext.getAttribute(ServerContainer.class.getName());
            try {
                container.addEndpoint(ServerEndpointConfig.Builder.create(DmsEndpoint.class, "/wsconnect")
                    .configurator(new ServerEndpointConfig.Configurator() {
                        @Override
                        public <T> T getEndpointInstance(Class<T> endpointClass) {
                            return endpointClass.cast(new DmsEndpoint(store, sessions));
                        }
                    }).build());
            } catch (DeploymentException e) {
                throw new ServletException(e);
            }
        }, null);
        sessions.startPushing(store);
    }

    private static Connector connector(int port, String host, Path keyStore) {
        Connector connector = new Connector("HTTP/1.1");
        connector.setPort(port);
        connector.setProperty("address", host);
        connector.setScheme("https");
        connector.setSecure(true);
        connector.setProperty("SSLEnabled", "true");
        connector.setMaxPartCount(1000); // an import carries each setting as a part
        SSLHostConfig ssl = new SSLHostConfig();
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.RSA);
        certificate.setCertificateKeystoreFile(keyStore.toAbsolutePath().toString());
        certificate.setCertificateKeystorePassword(STORE_PASSWORD);
        certificate.setCertificateKeyAlias(ALIAS);
        certificate.setCertificateKeystoreType("PKCS12");
        ssl.addCertificate(certificate);
        connector.addSslHostConfig(ssl);
        return connector;
    }

    public void start() throws Exception {
        tomcat.start();
    }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static void add(Context context, String name, javax.servlet.Servlet servlet, String mapping, MultipartConfigElement multipart) {
        Wrapper wrapper = Tomcat.addServlet(context, name, servlet);
        if (multipart != null) {
            wrapper.setMultipartConfigElement(multipart);
        }
        context.addServletMappingDecoded(mapping, name);
    }

    /**
     * The installer's files for a new agent, made once: agent.key, install.txt (its AUTHTOKEN, encrypted with that
     * key, holds a new refresh token and client id/secret) and hosts (this host and the grid's accounts host at
     * the address this host has). Uses the agent's own AgentCryptoUtil, so run it in a JVM of its own.
     */
    static void writeInstallFiles(Path dir, String host, AgentStore store) throws IOException {
        Path keyFile = dir.resolve("agent.key");
        if (!Files.exists(keyFile)) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.writeString(keyFile, Base64.getEncoder().encodeToString(key));
        }
        Path install = dir.resolve("install.txt");
        if (!Files.exists(install)) {
            System.setProperty(AgentCryptoUtil.KEY_PROP, Files.readString(keyFile).trim());
            String authToken = AgentCryptoUtil.encrypt(new JSONObject().put("token", store.newSecret()).put("grid", GRID)
                    .put("accountKey", "1000." + store.newSessionId()).put("accountId", store.newSecret())
                    .put("PRDID", "ES").put("OWNERZUID", store.newSessionId()).put("ORGANIZATIONID", store.newSessionId()).toString());
            Files.write(install, List.of("AUTHTOKEN=\"" + authToken + "\"", "DEVHOST=" + host, "AGENTUID=DCAGENT"));
        }
        Files.write(dir.resolve("hosts"), List.of(InetAddress.getByName(host).getHostAddress() + " " + host + " "
                + AccountsHost.getAccountsHost(GRID).getHost()));
    }

    /** server.p12 (key and self-signed certificate for the host) and agent-truststore.p12 (the certificate only), made once. */
    static Path makeCertificate(Path dir, String host) throws Exception {
        Path keyStore = dir.resolve("server.p12");
        Path trustStore = dir.resolve("agent-truststore.p12");
        if (!Files.exists(keyStore)) {
            Set<String> names = new LinkedHashSet<>();
            names.add("dns:" + host);
            names.add("dns:" + AccountsHost.getAccountsHost(GRID).getHost());
            names.add("dns:localhost");
            names.add("ip:127.0.0.1");
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + host, "-ext", "SAN=" + String.join(",", names),
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool could not make the certificate " + keyStore);
            }
            Files.deleteIfExists(trustStore);
        }
        if (!Files.exists(trustStore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore)) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry(ALIAS, keys.getCertificate(ALIAS));
            try (OutputStream out = Files.newOutputStream(trustStore)) {
                trust.store(out, STORE_PASSWORD.toCharArray());
            }
        }
        return keyStore;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: AgentServerStandIn <data folder> [port, default 443] [host name, default localhost]");
            System.exit(2);
        }
        Path dir = new File(args[0]).toPath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        String host = args.length > 2 ? args[2] : "localhost";
        AgentServerStandIn server = new AgentServerStandIn(dir, port, host);
        writeInstallFiles(dir, host, server.store);
        server.start();
        System.out.println("[agentserver] serving https://" + host + ":" + port + " and :" + DEV_PORT + " (agent trust store "
                + dir.resolve("agent-truststore.p12").toAbsolutePath() + ", installer files install.txt, agent.key, hosts)");
        server.tomcat.getServer().await();
    }
}
