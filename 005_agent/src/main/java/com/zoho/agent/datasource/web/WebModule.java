/*
 * Wraps one data source's JSON settings and turns them into the objects a URL import needs:
 * parameter arrays, an authentication object, a payload, pagination settings, connections and a
 * file converter. Most getters read one key from the single wrapped JSONObject, log any JSON error
 * at SEVERE, and return null, false or 0 instead of throwing. The builders combine those getters
 * and read timeouts and size limits from the agent configuration. getConnectionObject uses
 * getParameters plus getAuthenticationObject, while getPaginationURLConnection uses
 * getParametersForPagination, the same authentication and the pagination details. Each call
 * re-reads the JSON and builds new objects, so callers may call these in any order.
 */
package com.zoho.agent.datasource.web;

import com.zoho.agent.utils.AgentConstants;
import com.zoho.web.authentication.ZWebAWSAuth;
import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.authentication.ZWebBasicAuth;
import com.zoho.web.authentication.ZWebDigestAuth;
import com.zoho.web.authentication.ZWebHawkAuth;
import com.zoho.web.authentication.ZWebOAuth1Auth;
import com.zoho.web.authentication.ZWebOAuth2Auth;
import com.zoho.web.connection.ZWebDefaultURLConnection;
import com.zoho.web.connection.ZWebPaginationURLConnection;
import com.zoho.web.connection.ZWebURLConnection;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.parameter.ZWebPaginationParameter;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;
import com.zoho.web.webimport.ZWebFileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the wrapped JSONObject, so its results reflect whatever that object
 * contains when each method is called.
 */
public class WebModule {

    private static final Logger LOGGER = Logger.getLogger(WebModule.class.getName());

    /**
     * Same prefix that getImportParams matches as a literal string when it selects keys.
     */
    public static final String ZOHO = "ZOHO_";

    /**
     * The constructor stores the caller's object as given without copying it, so later changes to
     * that object are visible through every getter.
     */
    private final JSONObject dataSourceJsonObject;

    public WebModule(JSONObject dataSourceJsonObject) {
        this.dataSourceJsonObject = dataSourceJsonObject;
    }

    /**
     * Returns the same reference as getDataSourceJsonObject, but only to code in this package.
     */
    JSONObject getJsonObject() {
        return dataSourceJsonObject;
    }

    public JSONObject getDataSourceJsonObject() {
        return dataSourceJsonObject;
    }

    /**
     * Appends the platform separator so callers can concatenate a file name directly; a data
     * folder "data" becomes "data/" on Unix.
     */
    public String getFilepath() {
        return AgentConstants.DATA_FOLDER_PATH + File.separator;
    }

    /**
     * Returns null and logs when the key is absent, so callers must handle a missing table name.
     */
    public String getTableNameInReports() {
        String reportsTableName = null;
        try {
            reportsTableName = dataSourceJsonObject.getString("REPORTSTABLENAME");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting REPORTSTABLENAME ::: ", e.getMessage());
        }
        return reportsTableName;
    }

    /**
     * Three outcomes: an absent key gives false, a stored boolean (or a "true"/"false" string,
     * which org.json accepts) gives that value, and any other value gives null.
     */
    public Boolean getIsSchedule() {
        Boolean isSchedule;
        try {
            if (dataSourceJsonObject.has("ISSCHEDULE")) {
                isSchedule = dataSourceJsonObject.getBoolean("ISSCHEDULE");
            } else {
                isSchedule = false;
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting IS_SCHEDULE ::: ", e.getMessage());
            isSchedule = null;
        }
        return isSchedule;
    }

    /**
     * Unlike getIsSchedule, this returns a primitive, so an absent key and an unreadable value
     * both become false.
     */
    public boolean getCanAddNewColumn() {
        try {
            if (!dataSourceJsonObject.has("CANADDNEWCOLUMN")) {
                return false;
            } else {
                return dataSourceJsonObject.getBoolean("CANADDNEWCOLUMN");
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting CANADDNEWCOLUMN ::: ", e.getMessage());
            return false;
        }
    }

    /**
     * Reads the value that getImportParams also copies, because the key starts with "ZOHO_".
     */
    public String getImportType() {
        String importType;
        try {
            importType = dataSourceJsonObject.getString("ZOHO_IMPORT_TYPE");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Import Type ::: ", e.getMessage());
            importType = null;
        }
        return importType;
    }

    /**
     * Copies every top-level key starting with "ZOHO_" as a string. It then adds three derived
     * entries, which overwrite any same-named key copied by the loop because they are written
     * afterwards. Any JSONException while doing this makes the whole result null, never a partial
     * map.
     */
    public Map<String, String> getImportParams() {
        Map<String, String> importParams = new HashMap<>();
        Iterator<String> it = dataSourceJsonObject.keys();
        try {
            while (it.hasNext()) {
                String key = it.next();
                // optString turns non-string values into their text form, so a number 5 under
                // "ZOHO_SKIPTOP" is copied as "5".
                String value = dataSourceJsonObject.optString(key);
                if (value != null && key.startsWith("ZOHO_")) {
                    importParams.put(key, value);
                }
            }
            // An empty MATCHINGCOLS string is left out rather than sent as an empty
            // matching-column list.
            if (dataSourceJsonObject.has("MATCHINGCOLS") && dataSourceJsonObject.get("MATCHINGCOLS") != null && !"".equals(dataSourceJsonObject.get("MATCHINGCOLS"))) {
                importParams.put("ZOHO_MATCHING_COLUMNS", dataSourceJsonObject.getString("MATCHINGCOLS"));
            }
            // The two local flags are renamed with a "ZOHO_LOCAL_" prefix, which keeps them apart
            // from keys the loop copied.
            if (dataSourceJsonObject.has("CANADDNEWCOLUMN") && dataSourceJsonObject.get("CANADDNEWCOLUMN") != null) {
                importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN", dataSourceJsonObject.getString("CANADDNEWCOLUMN"));
            }
            if (dataSourceJsonObject.has("FIRSTROWISFIELDS") && dataSourceJsonObject.get("FIRSTROWISFIELDS") != null) {
                importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS", dataSourceJsonObject.getString("FIRSTROWISFIELDS"));
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting ImportParams ::: ", e.getMessage());
            importParams = null;
        }
        return importParams;
    }

    /**
     * Returns a boxed Long so a missing or non-numeric OBJID can be reported as null instead of 0.
     */
    public Long getObjId() {
        Long objId;
        try {
            objId = dataSourceJsonObject.getLong("OBJID");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OBJID ::: ", e.getMessage());
            objId = null;
        }
        return objId;
    }

    public String getURL() {
        String url;
        try {
            url = dataSourceJsonObject.getString("URL");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting URL ::: ", e.getMessage());
            url = null;
        }
        return url;
    }

    public String getUrlMethod() {
        String urlMethod;
        try {
            urlMethod = dataSourceJsonObject.getString("URLMETHOD");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting URL Method ::: ", e.getMessage());
            urlMethod = null;
        }
        return urlMethod;
    }

    public String getFileType() {
        String fileType;
        try {
            fileType = dataSourceJsonObject.getString("FILETYPE");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting FileType ::: ", e.getMessage());
            fileType = null;
        }
        return fileType;
    }

    /**
     * Builds the parameters for the first request. If pagination is configured, the list from
     * getAdditionalParams is passed to setFirstPageParameter before the size check, so anything
     * that call leaves in the list is included. An empty list is created when there are no
     * additional params so the pagination object has somewhere to write.
     */
    public ZWebURLParameter[] getParameters() {
        ZWebURLParameter[] urlParams;
        try {
            ArrayList<Object[]> params = getAdditionalParams();
            ZWebPaginationParameter paginationObject = getWebPaginationObject();
            if (paginationObject != null) {
                if (params == null) {
                    params = new ArrayList();
                }
                paginationObject.setFirstPageParameter(params);
            }
            // An empty list yields null, not an empty array, matching the no-parameter case.
            if (params == null || params.size() == 0) {
                urlParams = null;
            } else {
                urlParams = ZWebURLParameter.getURLParamListAsObjectArray(params, getUrlMethod());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while getting URL Parameters ::: ", e.getMessage());
            urlParams = null;
        }
        return urlParams;
    }

    /**
     * Unlike getParameters, this never adds the first-page pagination parameter. This leaves the
     * paging values to the pagination connection that receives this array. The list may be null
     * when ADDITIONALPARAMS is absent or empty.
     */
    public ZWebURLParameter[] getParametersForPagination() {
        ZWebURLParameter[] urlParams = null;
        try {
            ArrayList<Object[]> params = getAdditionalParams();
            urlParams = ZWebURLParameter.getURLParamListAsObjectArray(params, getUrlMethod());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while getting Pagination Parameters ::: ", e.getMessage());
        }
        return urlParams;
    }

    /**
     * Converts ADDITIONALPARAMS, an array of arrays, into a list of fixed five-slot rows. An
     * absent key and an empty array both give null, so callers cannot tell these cases apart.
     */
    public ArrayList<Object[]> getAdditionalParams() {
        ArrayList<Object[]> additionalParams;
        try {
            if (!dataSourceJsonObject.has("ADDITIONALPARAMS")) {
                additionalParams = null;
            } else {
                JSONArray params = dataSourceJsonObject.getJSONArray("ADDITIONALPARAMS");
                additionalParams = new ArrayList();
                if (params == null || params.length() == 0) {
                    additionalParams = null;
                } else {
                    for (int i = 0; i < params.length(); i++) {
                        // Each element must itself be a JSONArray. Any other element throws
                        // ClassCastException, which this catch block does not handle, so the
                        // caller's handler deals with it.
                        JSONArray paramsJSONArray = (JSONArray) params.get(i);
                        // Always five slots, whatever the row length. A row ["page","1"] becomes
                        // {"page","1",null,null,null}, and a row longer than five throws
                        // ArrayIndexOutOfBoundsException.
                        Object[] addParams = new Object[5];
                        for (int j = 0; j < paramsJSONArray.length(); j++) {
                            addParams[j] = paramsJSONArray.get(j).toString();
                        }
                        additionalParams.add(addParams);
                    }
                }
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting AdditionalParams ::: ", e.getMessage());
            additionalParams = null;
        }
        return additionalParams;
    }

    /**
     * AUTHTYPE is required: without it getInt throws and the method returns null. A type of 0, or
     * a missing AUTHENTICATION object, means no authentication. Values outside 1 to 6 fall through
     * the switch and also give null. Within each case every credential key is read with a strict
     * getter, so one missing key aborts the whole object and logs a JSON error.
     */
    public ZWebAuthentication getAuthenticationObject() {
        try {
            int authType = dataSourceJsonObject.getInt("AUTHTYPE");
            if (authType == 0 || !dataSourceJsonObject.has("AUTHENTICATION")) {
                return null;
            } else {
                // URL and method come from the top level of the data source, not from the nested
                // AUTHENTICATION object, so every scheme signs the same URL the connection calls.
                String url = dataSourceJsonObject.getString("URL");
                String urlMethod = dataSourceJsonObject.getString("URLMETHOD");
                ZWebAuthentication authObject = null;
                JSONObject authentication = dataSourceJsonObject.getJSONObject("AUTHENTICATION");
                switch (authType) {
                    case 1:
                    	authObject = (authentication.getString("USERNAME") != null && authentication.getString("PASSWORD") != null) ? new ZWebBasicAuth(url, urlMethod, authentication.getString("USERNAME"), authentication.getString("PASSWORD")) : null;
                        break;
                    case 2:
                        authObject = new ZWebOAuth1Auth(url, urlMethod, authentication.getString("CONSUMERKEY"), authentication.getString("CONSUMERSECRET"), authentication.getString("TOKENPREFIX"), authentication.getInt("APPENDTOKENIN"), authentication.getString("ACCESSTOKEN"), authentication.getString("TOKENSECRET"));
                        break;
                    case 3:
                        // Splits on bare commas without trimming. "a.com,b.com" gives
                        // ["a.com","b.com"], while "a.com, b.com" keeps the space before "b.com",
                        // and trailing empty pieces are dropped by String.split.
                        String oauthDomain = authentication.getString("OAUTHDOMAINS");
                        String[] OAuthDomain = oauthDomain.split(",");
                        // Reads every OAuth 2 field from the AUTHENTICATION object. The top-level
                        // getters such as getClientId and getScope read differently placed keys
                        // and are not used here.
                        authObject = new ZWebOAuth2Auth(url, urlMethod, authentication.getString("CLIENTID"), authentication.getString("CLIENTSECRET"), authentication.getInt("GRANTTYPE"), authentication.getString("ACCESSTOKENURL"), authentication.getString("REFRESHTOKENURL"), authentication.getString("SCOPE"), authentication.getString("TOKENPREFIX"), authentication.getInt("APPENDTOKENIN"), authentication.getInt("CLIENTCREDENTIALS"), authentication.getString("ACCESSTOKEN"), authentication.getString("TOKENSECRET"), authentication.getString("USERNAME"), authentication.getString("PASSWORD"), authentication.getLong("EXPIRYTIME"), authentication.getBoolean("EXTRAPARAMINBODY"), OAuthDomain);
                        break;
                    case 4:
                    	authObject = (authentication.getString("DIGESTUSERNAME") != null && authentication.getString("DIGESTPASSWORD") != null) ?
                              new ZWebDigestAuth(url, urlMethod, authentication.getString("DIGESTUSERNAME"), authentication.getString("DIGESTPASSWORD"))
                        : null;
                        break;
                    case 5:
                        authObject = new ZWebHawkAuth(url, urlMethod, authentication.getString("HAWKID"), authentication.getString("HAWKKEY"), authentication.getInt("HAWKALGORITHM"));
                        break;
                    case 6:
                        authObject = new ZWebAWSAuth(url, urlMethod, authentication.getString("AWSACCESSKEY"), authentication.getString("AWSSECRETKEY"), authentication.getString("SERVICENAME"), authentication.getString("AWSREGION"), authentication.getString("AWSSESSIONTOKEN"));
                        break;
                }
                return authObject;
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Authentication ::: ", e.getMessage());
            return null;
        }
    }

    /**
     * Reads CLIENTID from the top level of the data source, not from AUTHENTICATION where the
     * OAuth 2 case of getAuthenticationObject looks.
     */
    public String getClientId() {
        String clientId;
        try {
            clientId = dataSourceJsonObject.getString("CLIENTID");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAUth Client ID ::: ", e.getMessage());
            clientId = null;
        }
        return clientId;
    }

    public String getClientSecret() {
        String clientSecret;
        try {
            clientSecret = dataSourceJsonObject.getString("CLIENTSECRET");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAUth Client Secret ::: ", e.getMessage());
            clientSecret = null;
        }
        return clientSecret;
    }

    /**
     * A missing or non-numeric value returns 0, which callers cannot tell apart from a stored 0.
     */
    public int getClientAuthType() {
        int clientAuthType;
        try {
            clientAuthType = dataSourceJsonObject.getInt("CLIENTAUTHTYPE");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth client auth type ::: ", e.getMessage());
            clientAuthType = 0;
        }
        return clientAuthType;
    }

    /**
     * Reads the top-level EXTRAPARAM key; the OAuth 2 authentication object instead uses
     * EXTRAPARAMINBODY from AUTHENTICATION. Returns null when the key is absent or not a boolean.
     */
    public Boolean getExtraPramInBody() {
        Boolean extraParamInBody;
        try {
            extraParamInBody = dataSourceJsonObject.getBoolean("EXTRAPARAM");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth extra param in body ::: ", e.getMessage());
            extraParamInBody = null;
        }
        return extraParamInBody;
    }

    public String getScope() {
        String scope;
        try {
            scope = dataSourceJsonObject.getString("SCOPE");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth scope ::: ", e.getMessage());
            scope = null;
        }
        return scope;
    }

    public String getRefreshToken() {
        String refreshToken;
        try {
            refreshToken = dataSourceJsonObject.getString("REFRESHTOKEN");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth Refresh Token ::: ", e.getMessage());
            refreshToken = null;
        }
        return refreshToken;
    }

    public String getRefreshTokenURL() {
        String refreshTokenURL;
        try {
            refreshTokenURL = dataSourceJsonObject.getString("REFRESHTOKENURL");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth Refresh Token URL ::: ", e.getMessage());
            refreshTokenURL = null;
        }
        return refreshTokenURL;
    }

    /**
     * Returns the raw comma-separated string; only getAuthenticationObject splits it into an
     * array.
     */
    public String getOauthDomains() {
        String oauthDomains;
        try {
            oauthDomains = dataSourceJsonObject.getString("OAUTHDOMAINS");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth Domains ::: ", e.getMessage());
            oauthDomains = null;
        }
        return oauthDomains;
    }

    /**
     * An absent PAYLOAD gives null without logging; only a value that cannot be read as a string
     * is logged.
     */
    public String getPayloadDetails() {
        String payload;
        try {
            if (!dataSourceJsonObject.has("PAYLOAD")) {
                payload = null;
            } else {
                payload = dataSourceJsonObject.getString("PAYLOAD");
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Payload ::: ", e.getMessage());
            payload = null;
        }
        return payload;
    }

    /**
     * PAYLOAD holds JSON text, not a nested object, and it is parsed here. The text
     * {"TYPE":1,"VALUE":"x"} yields a ZWebPayload of type 1 and value "x". Text without TYPE or
     * VALUE, or text that is not valid JSON, logs an error and gives null.
     */
    public ZWebPayload getPayloadObject() {
        ZWebPayload zPayload;
        try {
            String payload = getPayloadDetails();
            if (payload == null || payload.isEmpty()) {
                zPayload = null;
            } else {
                JSONObject payloadJson = new JSONObject(payload);
                zPayload = new ZWebPayload(payloadJson.getInt("TYPE"), payloadJson.getString("VALUE"));
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while Constructing Payload Object ::: ", e.getMessage());
            zPayload = null;
        }
        return zPayload;
    }

    /**
     * A TYPE of -1 inside PAGINATIONDETAILS disables pagination. Otherwise
     * GETMAXREQCOUNTFORPAGINATION and NEXTPAGEPATH must be present at the top level, not inside
     * PAGINATIONDETAILS. If either is missing the result is null, which getParameters treats the
     * same as no pagination.
     */
    public ZWebPaginationParameter getWebPaginationObject() {
        ZWebPaginationParameter paginationParameter;
        try {
            if (!dataSourceJsonObject.has("PAGINATIONDETAILS")) {
                paginationParameter = null;
            } else {
                JSONObject paginationDetails = dataSourceJsonObject.getJSONObject("PAGINATIONDETAILS");
                if (paginationDetails.getInt("TYPE") == -1) {
                    paginationParameter = null;
                } else {
                    int getMaxReqCountForPagination = dataSourceJsonObject.getInt("GETMAXREQCOUNTFORPAGINATION");
                    String nextPagePath = dataSourceJsonObject.getString("NEXTPAGEPATH");
                    paginationParameter = new ZWebPaginationParameter(paginationDetails, getMaxReqCountForPagination, nextPagePath);
                }
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Pagination Details ::: ", e.getMessage());
            paginationParameter = null;
        }
        return paginationParameter;
    }

    /**
     * Only pagination TYPE 2 has a next-page path, read here from URLPROPERTYPATH inside
     * PAGINATIONDETAILS. Every other type, or no details at all, gives null.
     */
    public String getNextPagePathForPagination() {
        String nextPagePath;
        try {
            if (!dataSourceJsonObject.has("PAGINATIONDETAILS")) {
                return null;
            } else {
                JSONObject paginationDetails = dataSourceJsonObject.getJSONObject("PAGINATIONDETAILS");
                if (paginationDetails.getInt("TYPE") != 2) {
                    nextPagePath = null;
                } else {
                    nextPagePath = paginationDetails.getString("URLPROPERTYPATH");
                }
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Next Page Details ::: ", e.getMessage());
            nextPagePath = null;
        }
        return nextPagePath;
    }

    public JSONArray getRowHeadersForJSON() {
        JSONArray displayHeaders;
        try {
            if (!dataSourceJsonObject.has("DISPLAYHEADERS")) {
                displayHeaders = null;
            } else {
                displayHeaders = dataSourceJsonObject.getJSONArray("DISPLAYHEADERS");
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting JSON headers ::: ", e.getMessage());
            displayHeaders = null;
        }
        return displayHeaders;
    }

    public JSONArray getRowNodesForJSON() {
        JSONArray jsonNodes;
        try {
            if (!dataSourceJsonObject.has("JSONNODES")) {
                jsonNodes = null;
            } else {
                jsonNodes = dataSourceJsonObject.getJSONArray("JSONNODES");
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting JSON nodes ::: ", e.getMessage());
            jsonNodes = null;
        }
        return jsonNodes;
    }

    /**
     * Unlike getWebPaginationObject, this does not check that PAGINATIONDETAILS exists, so a data
     * source without it logs a JSON error and returns null. Each case reads the timeout and
     * import-time limits from the agent configuration. A missing or non-numeric property throws
     * NumberFormatException, which the second catch turns into null.
     */
    public ZWebURLConnection getPaginationURLConnection() {
        ZWebURLConnection paginationURLConnection;
        try {
            ZWebURLConnection connection;
            JSONObject paginationDetails = dataSourceJsonObject.getJSONObject("PAGINATIONDETAILS");
            switch (paginationDetails.getInt("TYPE")) {
                // Page-number paging: PAGEPARAMETERNAME, INITIALVALUE and NUMBEROFREQUEST come
                // from PAGINATIONDETAILS, and the request cap comes from the top level.
                // LASTSYNCTIME defaults to 0 when absent.
                case 0:
                    connection = new ZWebPaginationURLConnection(false, Integer.parseInt(AgentConstants.getAgentConfig().getProperty("URLTIMEOUT")), getParametersForPagination(), getAuthenticationObject(), ZWebFileUtil.FILE_TYPE_MAP.get(getFileType()), paginationDetails.getString("PAGEPARAMETERNAME"), paginationDetails.getInt("INITIALVALUE"), paginationDetails.getInt("NUMBEROFREQUEST"), dataSourceJsonObject.getInt("GETMAXREQCOUNTFORPAGINATION"), Long.parseLong(AgentConstants.getAgentConfig().getProperty("URLIMPORTTIME")), dataSourceJsonObject.has("LASTSYNCTIME") ? dataSourceJsonObject.getLong("LASTSYNCTIME") : 0L);
                    break;
                // Offset/limit paging needs both parameter names plus LIMITPARAMETERVALUE, along
                // with the same initial value and request count as type 0.
                case 1:
                    connection = new ZWebPaginationURLConnection(false, Integer.parseInt(AgentConstants.getAgentConfig().getProperty("URLTIMEOUT")), getParametersForPagination(), getAuthenticationObject(), ZWebFileUtil.FILE_TYPE_MAP.get(getFileType()), paginationDetails.getString("OFFSETPARAMETERNAME"), paginationDetails.getString("LIMITPARAMETERNAME"), paginationDetails.getInt("LIMITPARAMETERVALUE"), paginationDetails.getInt("INITIALVALUE"), paginationDetails.getInt("NUMBEROFREQUEST"), dataSourceJsonObject.getInt("GETMAXREQCOUNTFORPAGINATION"), Long.parseLong(AgentConstants.getAgentConfig().getProperty("URLIMPORTTIME")), dataSourceJsonObject.has("LASTSYNCTIME") ? dataSourceJsonObject.getLong("LASTSYNCTIME") : 0L);
                    break;
                // Next-URL paging uses a constructor whose first arguments are ordered
                // differently, with the parameters before the timeout, and it passes 0 where the
                // other types pass counts from the details.
                case 2:
                    connection = new ZWebPaginationURLConnection(false, getParametersForPagination(), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("URLTIMEOUT")), getAuthenticationObject(), ZWebFileUtil.FILE_TYPE_MAP.get(getFileType()), paginationDetails.getString("URLPROPERTYPATH"), 0, dataSourceJsonObject.getInt("GETMAXREQCOUNTFORPAGINATION"), Long.parseLong(AgentConstants.getAgentConfig().getProperty("URLIMPORTTIME")), dataSourceJsonObject.has("LASTSYNCTIME") ? dataSourceJsonObject.getLong("LASTSYNCTIME") : 0L);
                    break;
                // Any TYPE other than 0, 1 or 2, including -1, leaves the connection null without
                // logging.
                default:
                    connection = null;
                    break;
            }
            paginationURLConnection = connection;
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Pagination URL Connection Details ::: ", e.getMessage());
            paginationURLConnection = null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while Constructing Pagination URL Connection Object ::: ", e.getMessage());
            paginationURLConnection = null;
        }
        return paginationURLConnection;
    }

    /**
     * Non-paged connection built from getParameters, so it includes the first-page pagination
     * parameter when pagination is configured. Any failure, such as a missing timeout property or
     * a non-numeric LASTSYNCTIME, logs and returns null.
     */
    public ZWebURLConnection getConnectionObject() {
        ZWebURLConnection connection;
        try {
            connection = new ZWebDefaultURLConnection(false, getParameters(), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("URLTIMEOUT")), getAuthenticationObject(), Long.parseLong(AgentConstants.getAgentConfig().getProperty("URLIMPORTTIME")), dataSourceJsonObject.has("LASTSYNCTIME") ? dataSourceJsonObject.getLong("LASTSYNCTIME") : 0L);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while Constructing Default URL Connection Object ::: ", e.getMessage());
            connection = null;
        }
        return connection;
    }

    /**
     * Follows the same three-way rule as getIsSchedule: absent gives false, a readable boolean
     * gives its value, and anything else gives null.
     */
    public Boolean getRetainColumns() {
        Boolean retainColumns;
        try {
            if (dataSourceJsonObject.has("RETAIN_COLNAMES")) {
                retainColumns = dataSourceJsonObject.getBoolean("RETAIN_COLNAMES");
            } else {
                retainColumns = false;
            }
        } catch (JSONException je) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting RetainColumns ::: ", je.getMessage());
            retainColumns = null;
        }
        return retainColumns;
    }

    /**
     * Only "JSON" and "XML" file types get a converter, and the comparison is case-sensitive, so
     * "json" gives null. When FILETYPE is missing, getFileType returns null and the equals call
     * throws NullPointerException. The broad catch turns that into a logged null.
     */
    public ZWebFileConversionMain getFileConversionObject() {
        ZWebFileConversionMain fileConversionMain;
        try {
            if (getFileType().equals("JSON") || getFileType().equals("XML")) {
                fileConversionMain = new ZWebFileConversionMain(Long.parseLong(AgentConstants.getAgentConfig().getProperty("ALLOWEDSIZEFORCSVFILE")), Long.parseLong(AgentConstants.getAgentConfig().getProperty("MAXSIZEFORJSONFILE")), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("MAXCOLUMNCOUNTFORJSON")), Long.parseLong(AgentConstants.getAgentConfig().getProperty("MAXALLOWEDLINESFORJSON")));
            } else {
                fileConversionMain = null;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while Constructing File Conversion Object ::: ", e.getMessage());
            fileConversionMain = null;
        }
        return fileConversionMain;
    }

    /**
     * Checks only that the key is present and ignores its value, so {"ISFROMSCHEDULE": false}
     * still yields true.
     */
    public boolean getIsFromScheduleCheck() {
        boolean isFromSchedule;
        try {
            if (!dataSourceJsonObject.has("ISFROMSCHEDULE")) {
                isFromSchedule = false;
            } else {
                isFromSchedule = true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while getting ISFROMSCHEDULE check ::: ", e.getMessage());
            isFromSchedule = false;
        }
        return isFromSchedule;
    }

    /**
     * The initial 0 is what remains when getInt fails, so a non-numeric ZOHO_SKIPTOP logs an error
     * and is treated as skipping no rows.
     */
    public int getZohoSkipTopRows() {
        int zohoSkipTopRows = 0;
        try {
            if (!dataSourceJsonObject.has("ZOHO_SKIPTOP")) {
                zohoSkipTopRows = 0;
            } else {
                zohoSkipTopRows = dataSourceJsonObject.getInt("ZOHO_SKIPTOP");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while getting ZOHO_SKIPTOP Value ::: ", e.getMessage());
        }
        return zohoSkipTopRows;
    }
}
