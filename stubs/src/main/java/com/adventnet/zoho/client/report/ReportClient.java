// Stands in for the maker's Zoho Analytics Java client (com.adventnet.zoho.client.report.ReportClient, the
// fork with the agent's hooks), over Apache HttpClient 4. It gets an OAuth access token from the accounts
// server named by the system property zoho.iam.ticket.url (POST /oauth/v2/token, grant_type=refresh_token),
// sends it as "Authorization: Zoho-oauthtoken <token>", and imports files into a table of the report server
// (multipart POST to the table URI, ZOHO_ACTION=IMPORT, the file as ZOHO_FILE, answer in JSON).
package com.adventnet.zoho.client.report;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportClient {

    private static final String IAM_URL_PROP = "zoho.iam.ticket.url";

    private final String clientId;
    private final String clientSecret;
    private final String refreshToken;
    private String accessToken;
    private long accessTokenExpiry;
    private String reportServerURL;
    private int readTimeout = -1;
    private int connectionTimeout = -1;
    private HttpHost proxy;
    private CredentialsProvider proxyCredentials;

    public ReportClient(String clientId, String clientSecret, String refreshToken) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setConnectionTimeOut(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setReportServerURL(String reportServerURL) {
        this.reportServerURL = reportServerURL;
    }

    /** proxyType: HTTP, HTTPS or BOTH; one proxy serves every request of this client. */
    public void setProxy(String host, int port, String userName, String password, String proxyType) {
        proxy = new HttpHost(host, port);
        proxyCredentials = null;
        if (userName != null && !userName.isEmpty()) {
            proxyCredentials = new BasicCredentialsProvider();
            proxyCredentials.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(userName, password));
        }
    }

    /** The builder of the client a request to the given URI is sent with (timeouts and proxy set). */
    public HttpClientBuilder getClientBuilder(String uri) {
        RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(connectionTimeout).setSocketTimeout(readTimeout);
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (proxy != null) {
            config.setProxy(proxy);
            builder.setProxy(proxy);
            if (proxyCredentials != null) {
                builder.setDefaultCredentialsProvider(proxyCredentials);
            }
        }
        return builder.setDefaultRequestConfig(config.build());
    }

    /** The URI of a table of a workspace of the given owner. */
    public String getURI(String email, String dbName, String tableName) {
        return reportServerURL + "/api/" + encode(email) + "/" + encode(dbName) + "/" + encode(tableName);
    }

    /**
     * Imports a file (a zip of one CSV when isZip) into the table; the config map goes as form fields
     * (ZOHO_IMPIDSTR, ZOHO_CANCOMMIT and the other import settings).
     */
    public ImportResult importData(String tableURI, String importType, File file, Map<?, ?> config, boolean isZip) throws IOException, ServerException, ParseException {
        HttpPost post = new HttpPost(tableURI + (tableURI.contains("?") ? "&" : "?")
                + "ZOHO_ACTION=IMPORT&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0");
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("ZOHO_IMPORT_TYPE", importType, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
        if (config != null) {
            for (Map.Entry<?, ?> entry : config.entrySet()) {
                builder.addTextBody(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
            }
        }
        builder.addBinaryBody("ZOHO_FILE", file, isZip ? ContentType.create("application/zip") : ContentType.create("text/csv", StandardCharsets.UTF_8), file.getName());
        post.setEntity(builder.build());
        return (ImportResult) execute(getClientBuilder(tableURI), post, "IMPORT", null, false);
    }

    /** Sends an agent request; a 200 answer is handed to handleResponseForAgent. */
    public Object sendRequestForAgent(HttpClientBuilder clientBuilder, HttpPost request, String action, Object callBackData) throws IOException, ServerException, ParseException {
        return execute(clientBuilder, request, action, callBackData, true);
    }

    /** Agent clients override this to read the answer (headers and body) of their actions. */
    protected Object handleResponseForAgent(HttpRequestBase request, Header[] headers, InputStream responseAsStream, String action, Object callBackData) throws IOException, ParseException {
        return handleResponse(request, responseAsStream, action, callBackData);
    }

    /** Reads a JSON answer: an ImportResult for IMPORT, else the JSON object of the answer. */
    protected Object handleResponse(HttpRequestBase request, InputStream responseAsStream, String action, Object callBackData) throws IOException, ParseException {
        String body = ReportClientHelper.getStringResponse(responseAsStream);
        try {
            JSONObject json = new JSONObject(body);
            if ("IMPORT".equals(action)) {
                return new ImportResult(json.getJSONObject("response").getJSONObject("result"));
            }
            return json;
        } catch (JSONException e) {
            throw new ParseException(200, body, e);
        }
    }

    private Object execute(HttpClientBuilder clientBuilder, HttpPost request, String action, Object callBackData, boolean forAgent) throws IOException, ServerException, ParseException {
        request.setHeader("Authorization", "Zoho-oauthtoken " + getAccessToken());
        try (CloseableHttpClient client = clientBuilder.build(); CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (status != 200) {
                if (status == 401) {
                    invalidateAccessToken();
                }
                throw new ServerException(status, entity == null ? "" : ReportClientHelper.getStringResponse(entity.getContent()));
            }
            InputStream in = entity == null ? InputStream.nullInputStream() : entity.getContent();
            return forAgent ? handleResponseForAgent(request, response.getAllHeaders(), in, action, callBackData)
                    : handleResponse(request, in, action, callBackData);
        }
    }

    private synchronized void invalidateAccessToken() {
        accessToken = null;
    }

    /** The access token, refreshed from the accounts server when missing or expired. */
    private synchronized String getAccessToken() throws IOException, ServerException, ParseException {
        if (accessToken != null && System.currentTimeMillis() < accessTokenExpiry) {
            return accessToken;
        }
        String tokenURL = System.getProperty(IAM_URL_PROP) + "/oauth/v2/token";
        HttpPost post = new HttpPost(tokenURL);
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", "refresh_token"));
        form.add(new BasicNameValuePair("client_id", clientId));
        form.add(new BasicNameValuePair("client_secret", clientSecret));
        form.add(new BasicNameValuePair("refresh_token", refreshToken));
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        try (CloseableHttpClient client = getClientBuilder(tokenURL).build(); CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : ReportClientHelper.getStringResponse(response.getEntity().getContent());
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                throw new ParseException(status, body, e);
            }
            if (status != 200 || !json.has("access_token")) {
                throw new ServerException(status, body);
            }
            accessToken = json.getString("access_token");
            // renew a minute before the server's expiry
            accessTokenExpiry = System.currentTimeMillis() + (json.optLong("expires_in", 3600) - 60) * 1000L;
            return accessToken;
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
