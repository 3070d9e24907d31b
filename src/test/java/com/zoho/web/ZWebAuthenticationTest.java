package com.zoho.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.zoho.web.authentication.ZWebAWSAuth;
import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.authentication.ZWebBasicAuth;
import com.zoho.web.authentication.ZWebDigestAuth;
import com.zoho.web.authentication.ZWebHawkAuth;
import com.zoho.web.authentication.ZWebOAuth1Auth;
import com.zoho.web.authentication.ZWebOAuth2Auth;
import com.zoho.web.connection.ZWebDefaultURLConnection;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.webimport.ZWebImport;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Each kind of authentication, checked the way the server side of that scheme checks it. */
@Timeout(60)
class ZWebAuthenticationTest {

    private static final Object[] OK = {200, "auth\nok\n"};
    private static WebTestServer server;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        server = new WebTestServer();
        server.route("/basic", (ex, p) -> ("Basic " + b64("ann:pw".getBytes())).equals(auth(ex)) ? OK : challenge(ex, "Basic realm=\"web\""));
        server.route("/digest", (ex, p) -> {
            Map<String, String> f = fields(auth(ex), "Digest ");
            String ha1 = md5("dave:web:secret"), ha2 = md5("GET:" + f.get("uri"));
            String expected = md5(ha1 + ":n0nce:" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2);
            return "/digest".equals(f.get("uri")) && expected.equals(f.get("response")) && "op".equals(f.get("opaque")) ? OK
                    : challenge(ex, "Digest realm=\"web\", qop=\"auth\", nonce=\"n0nce\", opaque=\"op\"");
        });
        server.route("/digest2", (ex, p) -> {
            Map<String, String> f = fields(auth(ex), "Digest ");
            String ha1 = md5("dave:web:secret"), ha2 = md5("GET:" + f.get("uri"));
            String expected = md5(ha1 + ":n0nce:" + f.get("nc") + ":" + f.get("cnonce") + ":auth:" + ha2);
            return "auth".equals(f.get("qop")) && expected.equals(f.get("response")) ? OK
                    : challenge(ex, "Digest realm=\"web\", qop=\"auth,auth-int\", nonce=\"n0nce\", opaque=\"op\"");
        });
        server.route("/oauth1", (ex, p) -> {
            TreeMap<String, String> f = new TreeMap<>(fields(auth(ex), "OAuth "));
            String signature = URLDecoder.decode(f.remove("oauth_signature"), StandardCharsets.UTF_8);
            StringBuilder params = new StringBuilder();
            f.forEach((k, v) -> params.append(params.length() == 0 ? "" : "&").append(k).append('=').append(enc(v)));
            String base = ex.getRequestMethod() + "&" + enc(server.url("/oauth1")) + "&" + enc(params.toString());
            boolean ok = "ck".equals(f.get("oauth_consumer_key")) && "at".equals(f.get("oauth_token"))
                    && b64(hmac("HmacSHA1", "cs&ts".getBytes(), base)).equals(signature);
            return ok ? OK : new Object[]{401, null};
        });
        server.route("/token", (ex, p) -> {
            boolean client = ("cid".equals(p.get("client_id")) && "csecret".equals(p.get("client_secret")))
                    || ("Basic " + b64("cid:csecret".getBytes())).equals(auth(ex));
            return client && "refresh_token".equals(p.get("grant_type")) && "RT".equals(p.get("refresh_token"))
                    ? new Object[]{200, "{\"access_token\":\"NEW\",\"expires_in\":3600}"} : new Object[]{200, "{\"error\":\"invalid client\"}"};
        });
        server.route("/oauth2", (ex, p) -> "Bearer NEW".equals(auth(ex)) ? OK : new Object[]{401, null});
        server.route("/hawk", (ex, p) -> {
            Map<String, String> f = fields(auth(ex), "Hawk ");
            String resource = ex.getRequestURI().getRawQuery() == null ? "/hawk" : "/hawk?" + ex.getRequestURI().getRawQuery();
            String normalized = "hawk.1.header\n" + f.get("ts") + "\n" + f.get("nonce") + "\nGET\n" + resource + "\n127.0.0.1\n" + server.port() + "\n\n\n";
            return "hid".equals(f.get("id")) && b64(hmac("HmacSHA256", "hkey".getBytes(), normalized)).equals(f.get("mac")) ? OK : new Object[]{401, null};
        });
        server.route("/aws", (ex, p) -> {
            Map<String, String> f = fields(auth(ex).replace("AWS4-HMAC-SHA256 ", "AWS4 ").replace(", ", ","), "AWS4 ");
            String[] scope = f.get("Credential").split("/");
            String[] query = ex.getRequestURI().getRawQuery().split("&");
            Arrays.sort(query);
            StringBuilder canonical = new StringBuilder("GET\n/aws\n" + String.join("&", query) + "\n");
            for (String h : f.get("SignedHeaders").split(";")) {
                // signed host is the host name: on the standard port the Host header carries no port
                canonical.append(h).append(':').append(h.equals("host") ? "127.0.0.1" : ex.getRequestHeaders().getFirst(h)).append('\n');
            }
            String payloadHash = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
            canonical.append('\n').append(f.get("SignedHeaders")).append('\n').append(payloadHash);
            String toSign = "AWS4-HMAC-SHA256\n" + ex.getRequestHeaders().getFirst("x-amz-date") + "\n" + scope[1] + "/" + scope[2] + "/" + scope[3] + "/aws4_request\n" + sha256(canonical.toString());
            byte[] key = ("AWS4" + "sk").getBytes();
            for (String part : new String[]{scope[1], scope[2], scope[3], "aws4_request"}) {
                key = hmac("HmacSHA256", key, part);
            }
            boolean ok = "AK".equals(scope[0]) && "eu-west-1".equals(scope[2]) && "s3".equals(scope[3]) && sha256("").equals(payloadHash)
                    && "tok".equals(ex.getRequestHeaders().getFirst("x-amz-security-token"))
                    && HexFormat.of().formatHex(hmac("HmacSHA256", key, toSign)).equals(f.get("Signature"));
            return ok ? OK : new Object[]{403, null};
        });
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private String fetch(ZWebDefaultURLConnection conn, String path) throws Exception {
        File file = new ZWebImport(server.url(path), "GET", "auth", "CSV", dir + "/", null, 1L << 20, conn, 0, false, false, false).downloadFile();
        return Files.readString(file.toPath());
    }

    private String fetch(String path, ZWebAuthentication auth) throws Exception {
        return fetch(new ZWebDefaultURLConnection(false, null, 5000, auth, 0, 0), path);
    }

    @Test
    void basicAnswersTheChallengeAndRejectsWrongPassword() throws Exception {
        assertEquals("auth\nok\n", fetch("/basic", new ZWebBasicAuth(server.url("/basic"), "GET", "ann", "pw")));
        assertEquals(7219, assertThrows(ZWebConnectorException.class, () -> fetch("/basic", new ZWebBasicAuth(server.url("/basic"), "GET", "ann", "bad"))).getErrorCode());
    }

    @Test
    void digestAnswersTheChallenge() throws Exception {
        assertEquals("auth\nok\n", fetch("/digest", new ZWebDigestAuth(server.url("/digest"), "GET", "dave", "secret")));
        // a challenge that offers both auth and auth-int
        assertEquals("auth\nok\n", fetch("/digest2", new ZWebDigestAuth(server.url("/digest2"), "GET", "dave", "secret")));
    }

    @Test
    void oauth1SignsTheRequest() throws Exception {
        assertEquals("auth\nok\n", fetch("/oauth1", new ZWebOAuth1Auth(server.url("/oauth1"), "GET", "ck", "cs", "", 0, "at", "ts")));
        // a POST is signed as a POST
        File post = new ZWebImport(server.url("/oauth1"), "POST", "auth", "CSV", dir + "/", "{\"TYPE\":0,\"VALUE\":\"{}\"}", 1L << 20,
                new ZWebDefaultURLConnection(false, null, 5000, new ZWebOAuth1Auth(server.url("/oauth1"), "POST", "ck", "cs", "", 0, "at", "ts"), 0, 0), 0, false, false, false).downloadFile();
        assertEquals("auth\nok\n", Files.readString(post.toPath()));
    }

    @Test
    void oauth2RefreshesAnExpiredToken() throws Exception {
        String[] domains = {"127.0.0.1"};
        ZWebOAuth2Auth auth = new ZWebOAuth2Auth(server.url("/oauth2"), "GET", "cid", "csecret", 0, server.url("/token"), server.url("/token"), "", "", 0, 0, "OLD", "RT", null, null, 1L, false, domains);
        ZWebDefaultURLConnection conn = new ZWebDefaultURLConnection(false, null, 5000, auth, 0, 0);
        assertEquals("auth\nok\n", fetch(conn, "/oauth2"));
        assertTrue(conn.isRefreshTokenExpired());
        assertEquals("NEW", conn.getAccessToken());
        assertTrue(conn.getExpiryTime() > System.currentTimeMillis() + 3000_000L, "expiry in seconds for the listed domain");

        // the agent's refresh task: client credentials in the basic header
        JSONObject refreshed = new ZWebOAuth2Auth("cid", "csecret", server.url("/token"), "GET", "", null, null, 4, 1, false, "RT", domains, null).generateRefreshToken();
        assertEquals("NEW", refreshed.getString("access_token"));
        assertEquals(7226, assertThrows(ZWebConnectorException.class,
                () -> new ZWebOAuth2Auth("cid", "wrong", server.url("/token"), "GET", "", null, null, 4, 0, false, "RT", domains, null).generateRefreshToken()).getErrorCode());
    }

    @Test
    void hawkSignsTheRequest() throws Exception {
        assertEquals("auth\nok\n", fetch("/hawk", new ZWebHawkAuth(server.url("/hawk"), "GET", "hid", "hkey", 0)));
        assertEquals("auth\nok\n", fetch("/hawk?page=2", new ZWebHawkAuth(server.url("/hawk?page=2"), "GET", "hid", "hkey", 0)));
    }

    @Test
    void awsSignatureV4SignsTheRequest() throws Exception {
        assertEquals("auth\nok\n", fetch("/aws?list=1&a=b", new ZWebAWSAuth(server.url("/aws?list=1&a=b"), "GET", "AK", "sk", "s3", "eu-west-1", "tok")));
    }

    private static String auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header == null ? "" : header;
    }

    private static Object[] challenge(HttpExchange ex, String challenge) {
        ex.getResponseHeaders().add("WWW-Authenticate", challenge);
        return new Object[]{401, null};
    }

    // name=value or name="value" fields of an authorization header after its scheme
    private static Map<String, String> fields(String header, String scheme) {
        Map<String, String> fields = new HashMap<>();
        if (header.startsWith(scheme)) {
            for (String part : header.substring(scheme.length()).split(",")) {
                String[] kv = part.trim().split("=", 2);
                fields.put(kv[0], kv.length > 1 ? kv[1].replaceAll("^\"|\"$", "") : "");
            }
        }
        return fields;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static String md5(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes()));
    }

    private static String sha256(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] hmac(String alg, byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key, alg));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }
}
