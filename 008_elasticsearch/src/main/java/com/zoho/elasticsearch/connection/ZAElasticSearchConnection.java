/*
 * Sends HTTP requests to a search cluster at hostUrl and returns the parsed JSON. getURLConnection
 * gathers query parameters and headers from parameters and authDetails, then picks one of three
 * requests: a POST with the payload as body, a POST with the query string as body, or a GET with
 * the parameters appended. getJsonResponseFromURL reads successful bodies under size and time
 * limits, and it turns failures into a JSONObject with an "error" member instead of throwing. The
 * public fetch methods build URLs from hostUrl, indexName and default path fragments that entries
 * in keys can replace. fetchConsecutiveResponseForIndexUsingScrollAPI needs setScrollId first, and
 * it leaves method and payload set, so every later request from the same object becomes that POST.
 */
package com.zoho.elasticsearch.connection;

import com.zoho.elasticsearch.util.ZAElasticSearchUtil;
import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.connection.ZImportCountingInputStream;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZAElasticSearchConnection {

    private static final Logger LOGGER = Logger.getLogger(ZAElasticSearchConnection.class.getName());
    private final String hostUrl;
    ZWebURLParameter[] parameters;
    ZWebAuthentication authDetails;
    JSONObject keys = new JSONObject();
    Long lastSyncedTime;
    String indexName;
    String scrollId;
    int sampleBatchSize;
    int singleBatchDocSize;
    int scrollTime;
    int scrollSize;
    private int method;
    private ZWebPayload payload;
    /**
     * The default is 100 MB, or 104,857,600 bytes. checkContentLengthAndReturnInputStream enforces
     * it.
     */
    private long maxContentSize = 100 * 1024 * 1024L;
    /**
     * The default is 25 minutes, or 1,500,000 ms. A value of 0 or less turns off the counting
     * stream wrapper.
     */
    private long maxImportTime = 25 * 60 * 1000L;

    public ZAElasticSearchConnection(String hostUrl, int method, ZWebPayload payload, ZWebURLParameter[] parameters, ZWebAuthentication authDetails) {
        this.hostUrl = hostUrl;
        this.method = method;
        this.payload = payload;
        this.parameters = parameters;
        this.authDetails = authDetails;
    }

    public void setPayload(ZWebPayload payload) {
        this.payload = payload;
    }

    public void setParameters(ZWebURLParameter[] parameters) {
        this.parameters = parameters;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public void setScrollId(String scrollId) {
        this.scrollId = scrollId;
    }

    public void setSampleBatchSize(int sampleBatchSize) {
        this.sampleBatchSize = sampleBatchSize;
    }

    public void setBatchSizeParamValues(int singleBatchDocSize, int scrollTime, int scrollSize) {
        this.singleBatchDocSize = singleBatchDocSize;
        this.scrollTime = scrollTime;
        this.scrollSize = scrollSize;
    }

    public void setKeys(JSONObject keys) {
        this.keys = keys;
    }

    public void setMaxSizeAndTime(long maxContentSize, long maxImportTime) {
        this.maxContentSize = maxContentSize;
        this.maxImportTime = maxImportTime;
    }

    private URLConnection getURLConnection(String url) throws Exception {
        StringBuilder queryParams = new StringBuilder();
        HashMap<String, String> headers = new HashMap<>();
        OutputStream iOut = null;
        if (this.payload != null) {
            // 1 = POST
            this.method = 1;
            headers.put("Content-Type", this.payload.contentType);
        }
        if (parameters != null) {
            for (ZWebURLParameter parameter : parameters) {
                // 0 = URL query parameter, 1 = header
                if (parameter.type == 0) {
                    // Every parameter after the first is preceded by "&", so a=1 and b=2 give
                    // "a=1&b=2".
                    queryParams.append(queryParams.length() == 0 ? "" : "&"); //$NON-NLS-1$ //$NON-NLS-2$
                    queryParams.append(parameter.getParameterAsString());
                } else if (parameter.type == 1) {
                    headers.put(parameter.parameterName, parameter.parameterValue);
                }
            }
        }
        if (this.authDetails != null) {
            // Authentication may add headers, query parameters, or both, before the request is
            // chosen.
            this.authDetails.setAuthInfo(headers, queryParams);
        }
        // url1 is only used by the GET branch, which appends the query string after "?" or "&"
        // depending on whether the URL already has a query.
        String url1 = url.contains("?") ?
                url.concat("&") : url.concat("?");//$NON-NLS-2$
        if (this.payload !=null) {
            // In this branch only the headers are applied, and the body is the payload text
            // encoded as UTF-8.
            URLConnection conn = new URL(url).openConnection();
            byte[] paramBytes = this.payload.payloadValue.getBytes(StandardCharsets.UTF_8);
            ((HttpURLConnection)conn).setRequestMethod("POST");
            ZWebURLParameter.setHeaders(conn, headers);
            try {
                conn.setDoOutput(true);
                // Opening the output stream with doOutput set sends the body before the caller
                // reads the response code.
                iOut = conn.getOutputStream();
                iOut.write(paramBytes);
                iOut.flush();
            } finally {
                if (iOut != null){
                    try {
                        iOut.close();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Stack Trace : ", e); //NO I18N
                    }
                }
            }
            return conn;
        } else if (this.method == 1 && queryParams.length() !=0) {
            URLConnection conn = new URL(url).openConnection();
            byte[] paramBytes = queryParams.toString().getBytes(StandardCharsets.UTF_8);
            ((HttpURLConnection)conn).setRequestMethod("POST");
            ZWebURLParameter.setHeaders(conn, headers);
            try {
                conn.setDoOutput(true);
                iOut = conn.getOutputStream();
                iOut.write(paramBytes);
                iOut.flush();
            } finally {
                if (iOut != null){
                    try {
                        iOut.close();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Stack Trace : ", e); //NO I18N
                    }
                }
            }
            return conn;
        } else {
            // 0 = GET
            if(this.method == 0 && queryParams.length() !=0){
                url = url1;
                url = url.concat(queryParams.toString());
            } 
            // This path covers GET and also method 1 with no parameters. Both open a connection
            // with the default GET method plus the headers.
            URLConnection conn = new URL(url).openConnection();
            ZWebURLParameter.setHeaders(conn, headers);
            return conn;
        }
    }

    private JSONObject getJsonResponseFromURL(String url) throws Exception {
        InputStream is = null;
        int code = 0;
        String responseString = null;
        try {
            URLConnection connection = getURLConnection(url);

            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
                code = ((HttpURLConnection) connection).getResponseCode();
                // Only a 200 response passes through the content-length and time checks. For other
                // codes the error body is parsed and returned as it is.
                if (code == 200) {
                    is = checkContentLengthAndReturnInputStream(connection);
                } else {
                    is = ((HttpURLConnection) connection).getErrorStream();
                }
            } 
            responseString = ZAElasticSearchUtil.getStringResponseFromInputStream(is);
            return new JSONObject(responseString);
        } catch (Exception e) {
            // Only the first 500 characters of the response are logged.
            LOGGER.log(Level.SEVERE, "Exception in Getting response {0} :: Response is :: {1} :: HTTP Error Code :: {2}", new Object[]{e.getMessage(), responseString != null ? responseString.substring(0, Math.min(500, responseString.length())) : "", code});
            // A size-limit failure gets its own message, whatever the HTTP code.
            if (e instanceof ZWebConnectorException && ((ZWebConnectorException) e).getErrorCode() == ZWebConnectorError.FILE_EXCEEDS_SIZE_WEB.errorCode) {
                return new JSONObject().put("error", "The URL entered exceeds the allowed content limit. Kindly check the URL");
            }
            // A code of 0 means no response code was read. Otherwise the code is added as
            // "status", for example 404 when its body is not valid JSON.
            if (code != 200 && code != 0) {
                return new JSONObject().put("error", "The URL entered is invalid. Kindly check the URL").put("status", code);
            } else {
                return new JSONObject().put("error", "The URL entered is invalid. Kindly check the URL");
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
    
    public Object getResponseObjectForIndicesList() throws Exception {
        InputStream is = null;
        int code = 0;
        // The host root is checked first, and an error object from it is returned to the caller
        // unchanged.
        JSONObject firstResponse = getJsonResponseFromURL(hostUrl);
        if (firstResponse.has("error")) {
            return firstResponse;
        }
        // The root response must carry cluster_name, cluster_uuid and version before the host
        // counts as a cluster. Otherwise an INVALID_URL exception object is returned rather than
        // thrown.
        if (firstResponse.has("cluster_name") && firstResponse.has("cluster_uuid") && firstResponse.has("version")) {
            String url = hostUrl.concat(this.keys.has("GET_INDICES_LIST_AS_JSON") ? this.keys.getString("GET_INDICES_LIST_AS_JSON") : "/_cat/indices?format=json");
            try {        
                URLConnection connection = getURLConnection(url);
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
                    code = ((HttpURLConnection) connection).getResponseCode();
                    if (code == 200) {
                        is = connection.getInputStream();
                        return new JSONArray(ZAElasticSearchUtil.getStringResponseFromInputStream(is));
                    } else {
                        is = ((HttpURLConnection) connection).getErrorStream();
                        return new JSONObject(ZAElasticSearchUtil.getStringResponseFromInputStream(is));
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in Getting response", e);
                // Failures are returned as a ZWebConnectorException object, so callers must check
                // the type of the result.
                return new ZWebConnectorException(ZWebConnectorError.NON_200_STATUS_CODE_ERROR, new Object[]{code}, null, new Object[]{e.getMessage()});
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } else {
            return new ZWebConnectorException(ZWebConnectorError.INVALID_URL);
        }
        // Reached only when the connection is not an HTTP one.
        return null;
    }
    
    public JSONObject getSampleResponseForSingleTable() throws Exception {
        // sampleBatchSize is appended even when a key replaces the path, so an override must end
        // where a number can follow. Example: size 10 gives
        // "/index/_search?filter_path=...&size=10".
        String url = hostUrl.concat("/").concat(indexName).concat(this.keys.has("GET_SAMPLE_FOR_SINGLE_INDEX") ? this.keys.getString("GET_SAMPLE_FOR_SINGLE_INDEX") : "/_search?filter_path=hits.hits._source,hits.hits._id&size=").concat(String.valueOf(sampleBatchSize));
        return getJsonResponseFromURL(url);
    }

    public JSONObject getSampleResponseForCustomQuery() throws Exception {
        // Here an override replaces the whole suffix, size included, and sampleBatchSize is
        // appended only in the default case.
        String url = hostUrl.concat("/").concat(indexName).concat(this.keys.has("SAMPLE_SIZE_FILTER_PATH_API") ? this.keys.getString("SAMPLE_SIZE_FILTER_PATH_API") : "?filter_path=hits.hits._source,hits.hits._id&size=".concat(String.valueOf(sampleBatchSize)));
        return getJsonResponseFromURL(url);
    }

    public int getCountOfDocsForIndex() throws Exception {
        String url = hostUrl.concat("/").concat(indexName).concat(this.keys.has("GET_COUNT_OF_DOCS_API") ? this.keys.getString("GET_COUNT_OF_DOCS_API") : "/_count");
        // getInt throws if the response is an error object with no "count".
        return getJsonResponseFromURL(url).getInt("count");
    }

    public JSONObject fetchResponseForSingleIndex(int docCount) throws Exception {
        // Offset paging: docCount 200 with singleBatchDocSize 100 yields "from=200&size=100".
        String url = hostUrl.concat("/").concat(indexName).concat(this.keys.has("GET_DATA_FOR_SINGLE_INDEX") ? this.keys.getString("GET_DATA_FOR_SINGLE_INDEX") : "/_search?filter_path=hits.hits._source,hits.hits._id&from=").concat(String.valueOf(docCount))
        .concat(this.keys.has("SIZE_QUERY_PARAM") ? this.keys.getString("SIZE_QUERY_PARAM") : "&size=").concat(String.valueOf(singleBatchDocSize));
        return getJsonResponseFromURL(url);
    }
    
    public JSONObject fetchResponseForSingleIndexUsingScrollAPI() throws Exception {
        // The scroll keep-alive is in minutes. scrollTime 5 and scrollSize 1000 give
        // "/_search?scroll=5m&size=1000&filter_path=...,_scroll_id".
        String url = hostUrl.concat("/").concat(indexName).concat(this.keys.has("GET_DATA_FOR_INDEX_SCROLL_API") ? this.keys.getString("GET_DATA_FOR_INDEX_SCROLL_API") :  "/_search?scroll=").concat(String.valueOf(scrollTime)).concat("m")
        .concat(this.keys.has("SIZE_QUERY_PARAM") ? this.keys.getString("SIZE_QUERY_PARAM") : "&size=").concat(String.valueOf(scrollSize))
        .concat(this.keys.has("FILTER_PATH_FOR_SCROLL") ? this.keys.getString("FILTER_PATH_FOR_SCROLL") : "&filter_path=hits.hits._source,hits.hits._id,_scroll_id");
        return getJsonResponseFromURL(url);
    }
    
    public JSONObject fetchConsecutiveResponseForIndexUsingScrollAPI() throws Exception {
        String url = hostUrl.concat(this.keys.has("GET_CONSECUTIVE_DATA_SCROLL_API") ? this.keys.getString("GET_CONSECUTIVE_DATA_SCROLL_API") : "/_search/scroll?filter_path=hits.hits._source,hits.hits._id,_scroll_id");
        this.method = 1;
        // The body is, for example, {"scroll":"5m","scroll_id":"<id set by setScrollId>"}. The
        // scroll id goes in the body, not in the URL.
        JSONObject payloadObj = new JSONObject()
        .put("scroll", String.valueOf(scrollTime).concat("m"))
        .put("scroll_id", scrollId);
        // This payload stays on the object, so every later request from this instance posts the
        // same body.
        this.payload = new ZWebPayload(0, payloadObj.toString());
        return getJsonResponseFromURL(url);
    }

    private InputStream checkContentLengthAndReturnInputStream(URLConnection conn) throws Exception {
        boolean sizeExceeds = false;
        long sizeMB = 0L; 
        long size = -1L; 
        try {
            // The header is looked up first in lower case and then in its usual capitalization.
            List<String> values = conn.getHeaderFields().containsKey("content-length") ? conn.getHeaderFields().get("content-length") : conn.getHeaderFields().get("Content-Length");//NO I18N 
            if (values != null && !values.isEmpty()) {
                String sLength = values.get(0);
                if (sLength != null) {
                    size = Long.parseLong(sLength);
                    if (size > maxContentSize) {
                        // sizeMB converts the limit back to megabytes for the message, for example
                        // 100 for the default limit.
                        sizeMB = maxContentSize / (1024L * 1024L);
                        sizeExceeds = true;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking content length {0} ", new Object[]{e});
            // An unreadable length, such as a non-numeric header, is treated as too large, with
            // sizeMB left at 0.
            sizeExceeds = true;
        }
        if (sizeExceeds) {
            throw new ZWebConnectorException(ZWebConnectorError.FILE_EXCEEDS_SIZE_WEB, new Object[]{sizeMB}, null, new Object[0]);
        }
        // The counting stream receives the declared size, or -1 when the header is absent, along
        // with both limits. Without a time limit, the raw stream is returned.
        return (maxImportTime > 0L) ? new ZImportCountingInputStream(conn.getInputStream(), size, maxContentSize, maxImportTime) : conn.getInputStream();
    }
}
