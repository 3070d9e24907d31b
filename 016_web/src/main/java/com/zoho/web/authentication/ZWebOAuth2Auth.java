/*
 * Obtains OAuth 2.0 access tokens for outgoing web connector requests and attaches them to each
 * request. getAccessToken and the private refreshToken POST form parameters to a token endpoint
 * through commons-httpclient, sharing httpClientExecutePost, convertToJSON and getExpiryTime; both
 * turn the returned lifetime into an absolute epoch-millisecond deadline. Instances keep the
 * current access token, refresh token and expiry, and refreshToken() updates all three.
 * setAuthInfo picks whether to fetch, refresh or reuse a token by grant type, then writes it into
 * a header or the query string. Every constructor also overwrites the static oauthDomain array,
 * which the public seven-argument refreshToken reads.
 */
package com.zoho.web.authentication;

import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.url.connection.ZAURLConnectionSettings;

import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class ZWebOAuth2Auth extends ZWebAuthentication {

    // Possibilities of apending of token in custom domains
    private static final int HEADER = 0;

    // Grant type
    private static final int AUTHORIZATION_CODE = 0;
    /**
     * Grant type codes; code 1 has no entry in GRANT_TYPE, so a lookup for it yields null as the
     * grant_type value.
     */
    private static final int PASSWORD_CREDENTIAL = 2;
    private static final int CLIENT_CREDENTIAL = 3;
    private static final int REFRESH_TOKEN = 4;

    /**
     * Maps each grant code to the grant_type form value sent to the token endpoint.
     */
    private static final HashMap<Integer, String> GRANT_TYPE = new HashMap<>();

    static {
        GRANT_TYPE.put(AUTHORIZATION_CODE, "authorization_code");
        GRANT_TYPE.put(PASSWORD_CREDENTIAL, "password");
        GRANT_TYPE.put(CLIENT_CREDENTIAL, "client_credentials");
        GRANT_TYPE.put(REFRESH_TOKEN, "refresh_token");
    }

    // Possibilities of sending client credentials
    private static final int CLIENT_CREDENTIAL_BODY = 0;
    private static final Logger LOGGER = Logger.getLogger(ZWebOAuth2Auth.class.getName());

    /**
     * Decides in setAuthInfo whether a new token is fetched on every call (password, client
     * credentials) or the stored one is reused and refreshed only when empty.
     */
    private final int grantType;
    private final String userName;
    private final String password;
    private final String clientID;
    private final String clientSecret;
    private final String scope;
    /**
     * 0 (CLIENT_CREDENTIAL_BODY) sends client_id and client_secret as form parameters; any other
     * value sends them as a Basic Authorization header.
     */
    private final int clientCredentialsIn;
    private final String accessTokenURL;
    private final String tokenPrefix;
    /**
     * 0 (HEADER) puts the token in the Authorization header; any other value appends it to the
     * query string.
     */
    private final int appendTokenIn;
    private final boolean extraParamInBody; // added for extra params support in url, if it present to send in corresponding url part
    /**
     * These four fields are the mutable token state that refreshToken() rewrites; expiryTime holds
     * the absolute epoch milliseconds from getExpiryTime, or 0 when no lifetime was returned.
     */
    String refreshTokenURL;
    String accessToken;
    String refreshToken;
    Long expiryTime;

    /**
     * Static and shared by all instances: each constructor replaces it, and the public
     * seven-argument refreshToken reads it, so it reflects the most recently built instance.
     */
    public static String[] oauthDomain;
    private final String[] oauthDomains;
    /**
     * Set only by the constructors that take settings; when null, generateRefreshToken skips URL
     * validation.
     */
    private ZAURLConnectionSettings urlConnectionSettings;

    public ZWebOAuth2Auth(String url, String urlMethod, String clientID, String clientSecret, int grantType, String accessTokenURL, String refreshTokenURL, String scope, String tokenPrefix, int appendTokenIn, int clientCredentialsIn, String accessToken, String refreshToken, String userName, String password, Long expiryTime, Boolean extraParamInBody, String[] oauthDomain) {

        super(3, url, urlMethod);

        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.grantType = grantType;
        this.userName = userName;
        this.password = password;
        this.accessTokenURL = accessTokenURL;
        this.refreshTokenURL = refreshTokenURL;
        this.scope = scope;
        this.tokenPrefix = tokenPrefix;
        this.appendTokenIn = appendTokenIn;
        this.clientCredentialsIn = clientCredentialsIn;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiryTime = expiryTime;
        // Unboxing the Boolean means a null extraParamInBody throws NullPointerException here.
        this.extraParamInBody = extraParamInBody;
        ZWebOAuth2Auth.oauthDomain = oauthDomain;
        this.oauthDomains = oauthDomain;
    }

    public ZWebOAuth2Auth(String url, String urlMethod, String clientID, String clientSecret, int grantType, String accessTokenURL, String refreshTokenURL, String scope, String tokenPrefix, int appendTokenIn, int clientCredentialsIn, String accessToken, String refreshToken, String userName, String password, Long expiryTime, Boolean extraParamInBody, String[] oauthDomain, ZAURLConnectionSettings urlConnectionSettings) {
        this(url, urlMethod, clientID, clientSecret, grantType, accessTokenURL, refreshTokenURL, scope, tokenPrefix, appendTokenIn, clientCredentialsIn, accessToken, refreshToken, userName, password, expiryTime, extraParamInBody, oauthDomain);
        this.urlConnectionSettings = urlConnectionSettings;
    }

    // used only to generate a new access token from the refresh token
    public ZWebOAuth2Auth(String clientID, String clientSecret, String refreshTokenURL, String urlMethod, String scope, String userName, String password, int grantType, int clientCredentialsIn, Boolean extraParamInBody, String refreshToken, String[] oauthDomain, ZAURLConnectionSettings urlConnectionSettings) {
        // Uses refreshTokenURL as request, access-token and refresh-token URL, with an empty
        // prefix, header placement, an empty access token and expiry 0; the empty token makes
        // setAuthInfo refresh first for grants other than password and client credentials.
        this(refreshTokenURL, urlMethod, clientID, clientSecret, grantType, refreshTokenURL, refreshTokenURL, scope, "", HEADER, clientCredentialsIn, "", refreshToken, userName, password, 0L, extraParamInBody, oauthDomain, urlConnectionSettings);
    }

    /**
     * Returns the raw refresh response with expires_in already made absolute, but does not copy
     * any value into this instance's fields.
     */
    public JSONObject generateRefreshToken() throws Exception {
        if (urlConnectionSettings != null && urlConnectionSettings.needPrivateIpCheck()) {
            urlConnectionSettings.validateUrl(refreshTokenURL);
        }
        return ZWebOAuth2Auth.refreshToken(clientID, clientSecret, scope, refreshToken, refreshTokenURL, clientCredentialsIn, extraParamInBody, oauthDomains);
    }

    /**
     * Builds the token request in a TreeMap, so parameters are added in key order, posts it and
     * checks the reply; returns null when the response body is null.
     */
    public static JSONObject getAccessToken(String clientId, String clientSecret, String accessTokenURL, String scope, String username, String password, int grantType, int clientAuthType, boolean extraParamInBody, String refreshToken, String[] oauthDomain) throws Exception {
        JSONObject accessTokenJson = null;
        Map<Object, Object> requestParameters = new TreeMap<>();

        requestParameters.put("grant_type", GRANT_TYPE.get(grantType));

        // Grant type case analysis
        if (grantType == AUTHORIZATION_CODE) {
            // For the authorization-code grant both entries are given null values.
            requestParameters.put("code", null);
            requestParameters.put("redirect_uri", null);
        } else if (grantType == PASSWORD_CREDENTIAL) {
            requestParameters.put("username", username);
            requestParameters.put("password", password);
        } else if (grantType == REFRESH_TOKEN) {
            requestParameters.put("refresh_token", refreshToken);
        }

        // If scope is available and not null
        if (scope != null && !scope.isEmpty()) {
            requestParameters.put("scope", scope);
        }

        if(extraParamInBody) {
            // Extracting extra param and url
            accessTokenURL = getURLAndParam(accessTokenURL, requestParameters);
        }

        PostMethod requestMethod = null;

        try {
            requestMethod = new PostMethod(accessTokenURL);
            if (clientAuthType == CLIENT_CREDENTIAL_BODY) {

                // If not add them in body
                requestParameters.put("client_id", clientId);
                requestParameters.put("client_secret", clientSecret);
            } else {

                // Add them in basic Auth header
                byte[] encodedBytes = Base64.encodeBase64((clientId + ":" + clientSecret).getBytes()); //NO I18N
                String encodedString = new String(encodedBytes);
                String authorizationHeader = "Basic " + encodedString; //NO i18N
                requestMethod.addRequestHeader("Authorization", authorizationHeader); //NO I18N
            }

            // A non-200 status is only logged, so an error body still reaches the JSON checks
            // below.
            String accessTokenResponse = httpClientExecutePost(requestMethod, requestParameters);

            if (accessTokenResponse != null) {
                accessTokenJson = convertToJSON(accessTokenResponse);
            }

            // Check if response is error or not
            if (accessTokenJson != null && accessTokenJson.has("error")) {
                LOGGER.log(Level.INFO, "Problem in getting Access Token :: {0}", accessTokenJson.toString()); // No i18n 
                if ("invalid_code".equals(accessTokenJson.getString("error"))) { // No i18n
                    throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CODE);
                } else {
                    throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CREDENTIALS);
                }
            }

            // A reply with no error but also no access_token is reported as an invalid code.
            if (accessTokenJson != null && !accessTokenJson.has("access_token")) { // No i18n
                throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CODE);
            }

        } catch (UnknownHostException | IllegalArgumentException ex) {
            throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_ACCESSTOKEN_URL);
        } catch (ZWebConnectorException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure is wrapped in a plain Exception with the original as cause.
            throw new Exception(e);
        } finally {
            // Releases the connection whether the request succeeded or threw.
            if (requestMethod != null) {
                requestMethod.releaseConnection();
            }
        }

     
        // Rewrites expires_in as an absolute deadline: expires_in_sec is always seconds;
        // expires_in counts as seconds only if the token URL's host is in oauthDomain, otherwise
        // milliseconds; with neither key it becomes 0. With extraParamInBody the host check sees
        // the stripped URL.
        if (accessTokenJson != null) {
            if (accessTokenJson.has("expires_in_sec")) { // No i18n
                accessTokenJson.put("expires_in", getExpiryTime(accessTokenJson.get("expires_in_sec"), true)); // No i18n
            } else if(accessTokenJson.has("expires_in")) {
                boolean inSec = ZWebOAuth2Auth.canConsiderExpiryTimeInSeconds(oauthDomain, accessTokenURL);
                accessTokenJson.put("expires_in", getExpiryTime(accessTokenJson.get("expires_in"), inSec)); // No i18n
            }else {
                accessTokenJson.put("expires_in", 0L);
            }
        }

        return accessTokenJson;
    }

    //Added to construct expiry time for access token based on current time
    private static Long getExpiryTime(Object expObj, boolean inSeconds) {
        // Null, empty or "0" give 0; otherwise now plus the duration, less a 5000 ms margin.
        // Example: 3600 in seconds gives now + 3595000; 3600 read as milliseconds gives now -
        // 1400, already past. A non-numeric value throws NumberFormatException.
        long expiry = 0;
        if (expObj != null && !expObj.toString().isEmpty() && !expObj.toString().equals("0")) { // No i18n
            long duration = Long.parseLong(expObj.toString());
            expiry = System.currentTimeMillis() + ((inSeconds ? (1000 * duration) : duration) - 5000);//If time in sec then converting to milli secs
        }

        return expiry;
    }

    /**
     * JSON replies are parsed directly; any reply not starting with "{" is read as form-encoded
     * pairs without URL-decoding. "access_token=x&expires_in=3600" gives {access_token:"x",
     * expires_in:"3600"}, while any element lacking exactly one "=", such as "a=b=c" or an empty
     * body, sets error to unknown_oauth_error.
     */
    private static JSONObject convertToJSON(String accessTokenResponse) throws JSONException {

        JSONObject accessTokenJson = new JSONObject();

        // If response is not json
        if (!accessTokenResponse.startsWith("{")) {

            // Get separate tokens
            String[] responseElements = accessTokenResponse.split("&"); // NO i18n
            for (String responseElement : responseElements) {
                String[] currentElements = responseElement.split("="); // NO i18n
                if (currentElements.length == 2) {
                    accessTokenJson.put(currentElements[0], currentElements[1]);
                } else {
                    accessTokenJson.put("error", "unknown_oauth_error"); // No i18n
                }
            }
        } else {
            accessTokenJson = new JSONObject(accessTokenResponse);
        }
        return accessTokenJson;
    }

    /*
     To split base url and url paramter to support extra parameter
     */
    private static String getURLAndParam(String url, Map<Object, Object> requestParameters) {
        
        // If url contains extra params
        if (url.contains("?")) {

            // Extract base url
            String[] urlInfo = url.split("\\?"); // No i18n

            // If there is no param, do nothing
            if(urlInfo.length == 2) {

                // If exists, split
                String params[] = urlInfo[1].split("&"); // No i18n

                // Add params into request parameter
                for(String param : params) {
                    // Pairs that do not split into exactly two parts, such as "flag" or "a=b=c",
                    // are dropped, and values are not decoded; a URL with more than one "?"
                    // contributes no parameters and keeps only the part before the first "?".
                    String keyValuePair[] = param.split("="); // No i18n
                    if(keyValuePair.length == 2) {
                        requestParameters.put(keyValuePair[0], keyValuePair[1]);
                    }
                }
            }
            
            // return url
            return urlInfo[0];
        }
        
        // else return the same url
        return url;
    }

    /**
     * Matches the host exactly and case-sensitively, so "accounts.example.com" does not match an
     * entry "example.com"; a malformed URL or a null array is caught and yields false.
     */
    private static boolean canConsiderExpiryTimeInSeconds(String[] value,String url) {

        try {
            URL u = new URL(url);
            String domain = u.getHost();
            
            for(String s : value) {
                // If the domain exists in the value, then consider expiry time is in seconds
                if(domain.equals(s)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred when deciding oauth2 domain based expiry time selection :: {0}", ex);
            return false;
        }
    }

    /**
     * Common to and from getting accesstoken
     * @param requestMethod
     * @param requestParameters
     * @return
     * @throws Exception 
     */
    private static String httpClientExecutePost(PostMethod requestMethod, Map<Object, Object> requestParameters) throws Exception {

        // Casts every key and value to String, so callers must put only String or null entries in
        // the map.
        requestMethod.setRequestHeader("Accept", "application/json"); // No i18n
        requestMethod.setRequestHeader("User-Agent", "Zoho Reports App"); // No i18n
        if (requestParameters != null) {
            for (Map.Entry<Object, Object> entry : requestParameters.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                requestMethod.addParameter(key, value);
            }
        }
        try {
            HttpClient httpclient = new HttpClient();
            // A new client per call; the 30000 ms limit covers opening the connection only.
            httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
            httpclient.executeMethod(requestMethod);
            // Only logs a non-200 status and never throws, so callers decide failure from the
            // body.
            checkStatus(requestMethod);
        } catch (ConnectTimeoutException ex) {
            // A connect timeout becomes a connector error; other I/O errors propagate to the
            // caller.
            throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_CONNECTION_TIMEOUT);
        }

        // The body is read while the connection is still held; callers release it in their finally
        // blocks.
        return requestMethod.getResponseBodyAsString();
    }

    private static void checkStatus(HttpMethod urlMeth) throws Exception {

        int status = urlMeth.getStatusCode();
        if (status != 200) {
            // Decodes only "%20" to a space to make the logged body readable.
            String resp = urlMeth.getResponseBodyAsString().replace("%20", " ");
            String messageToLog = "#Response#" + resp + "#Status#" + status;
            LOGGER.log(Level.INFO, "OAuth Error :: {0}", messageToLog); // NO I18N
        }
    }

    /**
     * Uses the static oauthDomain for the seconds-versus-milliseconds decision; if it is null,
     * that check falls back to milliseconds.
     */
    public static JSONObject refreshToken(String clientId, String clientSecret, String scope, String refreshToken, String refreshTokenURL, int clientAuthType, boolean extraParamInBody) throws Exception {
        return refreshToken(clientId, clientSecret, scope, refreshToken, refreshTokenURL, clientAuthType, extraParamInBody, oauthDomain);
    }

    /**
     * URL parameters are extracted before the fixed refresh parameters are put, so grant_type,
     * refresh_token, oauth_signature_method, scope and client credentials replace any same-named
     * URL pairs.
     */
    private static JSONObject refreshToken(String clientId, String clientSecret, String scope, String refreshToken, String refreshTokenURL, int clientAuthType, boolean extraParamInBody, String[] domains) throws Exception {

        JSONObject accessTokenJson;
        Map<Object, Object> requestParameters = new TreeMap<>();

        // Extract url and param
        if (extraParamInBody) {
            refreshTokenURL = getURLAndParam(refreshTokenURL, requestParameters);
        }

        PostMethod requestMethod = new PostMethod(refreshTokenURL);
  
        requestParameters.put("grant_type", "refresh_token");
        requestParameters.put("refresh_token", refreshToken);
        requestParameters.put("oauth_signature_method", "HMAC-SHA1");

        // If scope is available and not null
        if (scope != null && !scope.isEmpty()) {
            requestParameters.put("scope", scope);
        }
        
        try {
            if (clientAuthType == CLIENT_CREDENTIAL_BODY) {

                // If not add them in body
                requestParameters.put("client_id", clientId);
                requestParameters.put("client_secret", clientSecret);
            } else {

                // Add them in basic Auth header
                byte[] encodedBytes = Base64.encodeBase64((clientId + ":" + clientSecret).getBytes()); // NO i18n
                String encodedString = new String(encodedBytes);
                String authorizationHeader = "Basic " + encodedString; //NO i18N
                requestMethod.addRequestHeader("Authorization", authorizationHeader); //NO I18N
            }

            String responseString = httpClientExecutePost(requestMethod, requestParameters);
            // Unlike getAccessToken, there is no null-body guard and no check that access_token is
            // present.
            accessTokenJson = convertToJSON(responseString);

            // Check if response is error or not
            if (accessTokenJson.has("error")) { // NO i18n
                LOGGER.log(Level.INFO, "Problem in getting Access Token :: {0}", accessTokenJson.toString()); // No i18n 
                // Error values are matched exactly; anything not listed is reported as invalid
                // credentials.
                switch (accessTokenJson.getString("error")) { // No i18n
                    case "invalid_code": // No i18n
                        throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CODE);
                    case "invalid client": // No i18n
                        throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_CLIENT_INVALID);
                    default:
                        throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CREDENTIALS);
                }
            }
        } catch (UnknownHostException ex) {
            throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_REFRESHTOKEN_URL);
        } catch (Exception e) {
            // Rethrown unchanged, so connector errors and other exceptions reach the caller as
            // they are.
            throw e;
        } finally {
            // Releases the connection on success and on every failure path.
            requestMethod.releaseConnection();
        }

        // Same absolute-expiry conversion as getAccessToken, but when neither key exists
        // expires_in stays absent, and refreshToken() then stores 0.
        if (accessTokenJson.has("expires_in_sec")) { // No i18n
            accessTokenJson.put("expires_in", getExpiryTime(accessTokenJson.get("expires_in_sec"), true)); // No i18n
        } else if(accessTokenJson.has("expires_in")) {
            boolean inSec = ZWebOAuth2Auth.canConsiderExpiryTimeInSeconds(domains, refreshTokenURL);
            accessTokenJson.put("expires_in", getExpiryTime(accessTokenJson.get("expires_in"), inSec)); // No i18n
        }
        
        return accessTokenJson;
    }

    /**
     * Password and client-credential grants fetch a new token on every call; other grants reuse
     * the stored token and refresh only when it is empty, without consulting expiryTime. A null
     * stored token throws NullPointerException at isEmpty.
     */
    @Override
    public void setAuthInfo(HashMap<String, String> headers, StringBuilder queryParams) throws Exception {

        // If access token cannot be retried, then regenerate access token
        if (grantType == PASSWORD_CREDENTIAL) {

            JSONObject responseJson = getAccessToken(clientID, clientSecret, accessTokenURL, scope, userName, password, grantType, clientCredentialsIn, extraParamInBody, null, oauthDomains);
            accessToken = responseJson.getString("access_token");
        } else if (grantType == CLIENT_CREDENTIAL) {

            JSONObject responseJson = getAccessToken(clientID, clientSecret, accessTokenURL, scope, null, null, grantType, clientCredentialsIn, extraParamInBody, null, oauthDomains);
            accessToken = responseJson.getString("access_token");
        } else {
            if(accessToken.isEmpty()) {
                refreshToken();
            }
        }

        // Appending token
        if (appendTokenIn == HEADER) {
            // An empty prefix gives "Bearer <token>"; prefix "Token" gives "Token <token>".
            headers.put("Authorization", (tokenPrefix.isEmpty() ? "Bearer " : tokenPrefix + " ") + accessToken);
        } else {
            // Here the prefix becomes the parameter name, defaulting to access_token; both name
            // and token are UTF-8 URL-encoded, giving for example "access_token=abc&".
            queryParams.append(URLEncoder.encode(tokenPrefix.isEmpty() ? "access_token" : tokenPrefix, "UTF-8")).append("=").append(URLEncoder.encode(accessToken, "UTF-8"));
            // The trailing "&" is left for the caller to join further parameters or trim.
            queryParams.append("&");
        }
    }

    /**
     * Uses this instance's domain list; keeps the old refresh token when the reply has none, and
     * stores expires_in, already an absolute deadline, as expiryTime.
     */
    public void refreshToken() throws Exception {
        JSONObject newTokenJson = ZWebOAuth2Auth.refreshToken(clientID, clientSecret, scope, refreshToken, refreshTokenURL, clientCredentialsIn, extraParamInBody, oauthDomains);
        this.accessToken = newTokenJson.getString("access_token");
        this.refreshToken = newTokenJson.has("refresh_token") ? newTokenJson.getString("refresh_token") : this.refreshToken;
        this.expiryTime = newTokenJson.optString("expires_in").isEmpty() ? 0 :  Long.parseLong(newTokenJson.optString("expires_in"));
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }
    
    public String getRefreshTokenURL() {
        return this.refreshTokenURL;
    }
    
    /**
     * Absolute epoch milliseconds at which the token is treated as expired, or 0 when unknown.
     */
    public Long getExpiryTime() {
        return this.expiryTime;
    }
}
