package com.zoho.web.connection;

import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.constants.ZWebConstants;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.ZWebFileConversion;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;
import com.zoho.web.webimport.ZWebFileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

/**
 * Downloads all the pages of a paginated URL (by page number, by offset and limit, or by the
 * next page URL found in each response) into one CSV file.
 */
public class ZWebPaginationURLConnection extends ZWebURLConnection
{
    private static final Logger LOGGER = Logger.getLogger(ZWebPaginationURLConnection.class.getName());

    private int paginationType;
    private final int fileType;
    private String pageParameterName;
    private String offsetParameterName;
    private String limitParameterName;
    private int limitValue;
    private int initialValue;
    private int numberOfRequests;
    private int maxRequestCount;
    private final String nextPagePath;
    private int pageIndex;

    // only to read the next page URL of a response
    public ZWebPaginationURLConnection(int fileType, String nextPagePath)
    {
        this.fileType = fileType;
        this.nextPagePath = nextPagePath;
    }

    // page number
    public ZWebPaginationURLConnection(Boolean useWrapper, int timeOut, ZWebURLParameter[] parameters, ZWebAuthentication authDetails, int fileType, String pageParameterName, int initialValue, int numberOfRequests, int maxRequestCount, long importTotalTime, long lastSyncedTime)
    {
        super(useWrapper, parameters, timeOut, authDetails, importTotalTime, lastSyncedTime);
        this.paginationType = ZWebConstants.PAGE_NUMBER;
        this.fileType = fileType;
        this.pageParameterName = pageParameterName;
        this.initialValue = initialValue;
        this.numberOfRequests = numberOfRequests;
        this.maxRequestCount = maxRequestCount;
        this.nextPagePath = null;
    }

    // offset and limit
    public ZWebPaginationURLConnection(Boolean useWrapper, int timeOut, ZWebURLParameter[] parameters, ZWebAuthentication authDetails, int fileType, String offsetParameterName, String limitParameterName, int limitValue, int initialValue, int numberOfRequests, int maxRequestCount, long importTotalTime, long lastSyncedTime)
    {
        super(useWrapper, parameters, timeOut, authDetails, importTotalTime, lastSyncedTime);
        this.paginationType = ZWebConstants.OFFSET_LIMIT;
        this.fileType = fileType;
        this.offsetParameterName = offsetParameterName;
        this.limitParameterName = limitParameterName;
        this.limitValue = limitValue;
        this.initialValue = initialValue;
        this.numberOfRequests = numberOfRequests;
        this.maxRequestCount = maxRequestCount;
        this.nextPagePath = null;
    }

    // next page URL at a path of the response (0 requests: until no next page URL is found)
    public ZWebPaginationURLConnection(Boolean useWrapper, ZWebURLParameter[] parameters, int timeOut, ZWebAuthentication authDetails, int fileType, String nextPagePath, int numberOfRequests, int maxRequestCount, long importTotalTime, long lastSyncedTime)
    {
        super(useWrapper, parameters, timeOut, authDetails, importTotalTime, lastSyncedTime);
        this.paginationType = ZWebConstants.NEXT_PAGE_LINK;
        this.fileType = fileType;
        this.nextPagePath = nextPagePath;
        this.numberOfRequests = numberOfRequests;
        this.maxRequestCount = maxRequestCount;
    }

    /**
     * @param body the response of a page (JSON or XML)
     * @return the value found at the next page path (keys separated by '.', or a JSON node like ["","links","next"]), else null
     */
    public String getNextPageLink(StringBuilder body) throws Exception
    {
        Object value;
        if (fileType == ZWebConstants.JSON) {
            value = new JSONTokener(body.toString().trim()).nextValue();
        } else if (fileType == ZWebConstants.XML) {
            value = XML.toJSONObject(body.toString().trim());
        } else {
            return null;
        }
        List<String> keys = new ArrayList<>();
        if (nextPagePath.trim().startsWith("[")) {
            JSONArray nodeKeys = new JSONArray(nextPagePath.trim());
            for (int i = 0; i < nodeKeys.length(); i++) {
                keys.add(nodeKeys.getString(i));
            }
        } else {
            keys.addAll(Arrays.asList(nextPagePath.trim().split("\\.")));
        }
        for (String key : keys) {
            if (key.isEmpty()) {
                continue;
            }
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).opt(key);
        }
        return (value == null || value == JSONObject.NULL || value instanceof JSONObject || value instanceof JSONArray) ? null : value.toString();
    }

    private ZWebURLParameter[] getPageParameters()
    {
        List<ZWebURLParameter> pageParams = new ArrayList<>();
        if (parameters != null) {
            pageParams.addAll(Arrays.asList(parameters));
        }
        if (paginationType == ZWebConstants.PAGE_NUMBER) {
            pageParams.add(getQueryParameter(pageParameterName, initialValue + pageIndex));
        } else if (paginationType == ZWebConstants.OFFSET_LIMIT) {
            pageParams.add(getQueryParameter(offsetParameterName, initialValue + (pageIndex * limitValue)));
            pageParams.add(getQueryParameter(limitParameterName, limitValue));
        }
        return pageParams.toArray(new ZWebURLParameter[0]);
    }

    private static ZWebURLParameter getQueryParameter(String name, int value)
    {
        ZWebURLParameter param = new ZWebURLParameter();
        param.setParameterName(name);
        param.setParameterValue(Integer.toString(value));
        param.setType(ZWebURLParameter.PARAMETER);
        return param;
    }

    @Override
    public URLConnection getURLConnection(String url, int method, Long maxSize, ZWebPayload payload, boolean skipHostNameVerification) throws Exception
    {
        ZWebDefaultURLConnection pageConnection = new ZWebDefaultURLConnection(useWrapper, getPageParameters(), timeOut, authDetails, importTotalTime, lastSyncedTime == null ? 0 : lastSyncedTime);
        return pageConnection.getURLConnection(url, method, maxSize, payload, skipHostNameVerification);
    }

    /**
     * Downloads the pages one after another (an empty page ends it) and gives one CSV file of all of them:
     * CSV pages are appended (the header once), JSON and XML pages are gathered into one JSON array and converted.
     */
    @Override
    public File downloadPage(String url, int urlMethod, Long maxSize, ZWebPayload payload, ZWebFileConversionMain fileConvertObj, JSONArray rowJsonHeadersFromDB, JSONArray rowJsonNodesFromDB, boolean retainColNames) throws Exception
    {
        if (numberOfRequests > maxRequestCount) {
            throw new ZWebConnectorException(ZWebConnectorError.PAGINATION_REQ_COUNT_EXCEED, new Object[]{numberOfRequests}, null, new Object[]{null});
        }
        int requestCount = numberOfRequests > 0 ? numberOfRequests : maxRequestCount;
        boolean isCSV = fileType == ZWebConstants.CSV;
        String fileTypeName = ZWebConstants.FILE_TYPE[fileType];
        String prefix = "Pagination_" + ZWebFileUtil.getCounter() + "_" + System.currentTimeMillis();
        File allPages = ZWebFileUtil.createTempFile(prefix, isCSV ? ZWebConstants.FILE_EXT_CSV : ZWebConstants.FILE_EXT_JSON, filePath);
        String pageURL = url;
        boolean firstPage = true;
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(allPages), StandardCharsets.UTF_8))) {
            if (!isCSV) {
                writer.write("[");
            }
            for (pageIndex = 0; pageIndex < requestCount && pageURL != null; pageIndex++) {
                File pageFile;
                try (InputStream is = checkAndGetCountingStream(getInputStream(pageURL, urlMethod, maxSize, payload, false, false))) {
                    pageFile = ZWebFileUtil.getFileName(pageURL, is, prefix + "_page", fileTypeName, filePath, 0, false);
                }
                try {
                    if (pageFile.length() < 5) {
                        LOGGER.log(Level.INFO, "Pagination ended at an empty page :: {0}", pageIndex);
                        break;
                    }
                    String body = new String(Files.readAllBytes(pageFile.toPath()), StandardCharsets.UTF_8);
                    if (isCSV) {
                        writer.write(firstPage ? body : body.substring(body.indexOf('\n') + 1));
                        firstPage = false;
                    } else {
                        String pageJSON = (fileType == ZWebConstants.XML) ? ZWebFileConversion.getJSONObjFromXMLFile(pageFile).toString() : body.trim();
                        if (pageJSON.startsWith("[")) {
                            // the records of an array page join the records of the other pages
                            pageJSON = pageJSON.substring(1, pageJSON.lastIndexOf(']')).trim();
                        }
                        if (!pageJSON.isEmpty()) {
                            writer.write(firstPage ? pageJSON : "," + pageJSON);
                            firstPage = false;
                        }
                    }
                    if (paginationType == ZWebConstants.NEXT_PAGE_LINK) {
                        String nextPageLink = getNextPageLink(new StringBuilder(body));
                        pageURL = (nextPageLink == null || nextPageLink.isEmpty()) ? null : getRedirectURL(nextPageLink, pageURL);
                    }
                } finally {
                    pageFile.delete();
                }
            }
            if (!isCSV) {
                writer.write("]");
            }
        }
        if (isCSV) {
            return allPages;
        }
        // the table's column names for its JSON nodes, when the columns are fixed
        HashMap<String, String> nodeDispNameMap = null;
        if (rowJsonHeadersFromDB != null && rowJsonNodesFromDB != null) {
            nodeDispNameMap = new HashMap<>();
            for (int i = 0; i < rowJsonNodesFromDB.length() && i < rowJsonHeadersFromDB.length(); i++) {
                nodeDispNameMap.put(rowJsonNodesFromDB.getString(i), rowJsonHeadersFromDB.getString(i));
            }
        }
        File csvFile = fileConvertObj.convertJSONToCSV(filePath, allPages.getName(), retainColNames, nodeDispNameMap, prefix);
        if (fileConvertObj.getAllowedNodesList() != null) {
            this.jsonNodeList = new ArrayList<>(fileConvertObj.getAllowedNodesList());
        }
        return csvFile;
    }
}
