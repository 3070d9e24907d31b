/*
 * Opens a URL through a connection built by a subclass and returns a readable response stream.
 * Along the way it refreshes an expired OAuth2 token, follows one redirect by hand, and retries
 * once after a Basic or Digest 401 challenge. Subclasses supply getURLConnection, which
 * getInputStream calls again for every retry, and downloadPage. getInputStream stores the status
 * code, the first response's headers, refreshed tokens and content sizes in instance fields. The
 * getters and checkAndGetCountingStream read those fields, so call them after getInputStream on
 * the same object.
 */
package com.zoho.web.connection;

import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.authentication.ZWebBasicAuth;
import com.zoho.web.authentication.ZWebDigestAuth;
import com.zoho.web.authentication.ZWebOAuth2Auth;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;

public abstract class ZWebURLConnection
{

  private static final Logger LOGGER = Logger.getLogger(ZWebURLConnection.class.getName());

  /**
   * Statuses that getInputStream accepts without a retry. The list includes 304 as well as the 2xx
   * codes listed below.
   */
  public static ArrayList<Integer> successCodes = new ArrayList<Integer>();

  static
  {
    successCodes.add(200);
    successCodes.add(201);
    successCodes.add(202);
    successCodes.add(203);
    successCodes.add(206);
    successCodes.add(207);
    successCodes.add(204);// success (No Content)
    successCodes.add(205);// success (Reset Content)
    successCodes.add(304);// success (Not Modified)

  }

  /**
   * When false, getInputStream turns off automatic redirect following, so that 301 and 302 reach
   * the manual redirect branch.
   */
  protected  Boolean useWrapper;
  protected ZWebURLParameter[] parameters;
  protected ZWebAuthentication authDetails;
  /**
   * Used as both connect and read timeout, in milliseconds as URLConnection expects.
   */
  protected int timeOut;
  protected String contentType;
  /**
   * Both size fields use -1 to mean unknown. They are set only from a Content-Length header in
   * checkAndThrowContentSizeException.
   */
  protected long totalDataSize;
  protected long allowedDataSize;
  protected long importTotalTime;
  protected Long lastSyncedTime;
  protected  ArrayList<String> jsonNodeList;
  private int code;
  private Map<String, List<String>> responseHeaders;
  private String accessToken;
  private String refreshToken;
  private Long expiryTime;
  private boolean isRefreshTokenExpired;
  protected String filePath = "./files/";
  
  /**
   * Tokens start as empty strings and expiryTime as 0, so callers can tell that no refresh has
   * happened yet.
   */
  public ZWebURLConnection(Boolean useWrapper, ZWebURLParameter[] parameters, int timeOut, ZWebAuthentication authDetails, long importTotalTime, Long lastSyncedTime)
  {
    this.useWrapper = useWrapper;
    this.parameters = parameters;
    this.authDetails = authDetails;
    this.timeOut = timeOut;
    this.totalDataSize = -1; //initialize with default value
    this.allowedDataSize = -1; //initialize with default value
    this.importTotalTime = importTotalTime;
    this.accessToken = "";
    this.refreshToken = "";
    this.expiryTime = 0L;
    this.lastSyncedTime = lastSyncedTime;
    this.isRefreshTokenExpired = false;
    this.jsonNodeList = new ArrayList<String>();
 
  }

  /**
   * Leaves every field except filePath at its Java default, so the -1 size markers and empty token
   * strings are not set.
   */
  public ZWebURLConnection()
  {
    
  }

  public static String getRedirectURL(String locationResponseHeader, String originalUrl) throws Exception
  {
    String newURL;
    if ((locationResponseHeader == null) || (locationResponseHeader.startsWith("http://")) || (locationResponseHeader.startsWith("https://")))
    {
      newURL = locationResponseHeader;
    }
    else
    {
      URI uri = new URI(originalUrl);
      newURL = uri.resolve(locationResponseHeader).toString();
    }
    
    return newURL;
  }

  /**
   * Returns the live list, so callers that add to it change this object's state.
   */
  public ArrayList<String> getJsonNodeList(){
      return this.jsonNodeList;
  }
  
  public String getAccessToken()
  {
    return this.accessToken;
  }
  
  
  public String getRefreshToken()
  {
    return this.refreshToken;
  }
  
  public Long getExpiryTime()
  {
    return this.expiryTime;
  }
  
 
  /**
   * Set to true only after getInputStream has refreshed an OAuth2 token.
   */
  public boolean isRefreshTokenExpired() {
    return this.isRefreshTokenExpired;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }
  
  public int getStatusCode() {
    return code;
  }
  
  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }
  
  /**
   * Called again for each retry in getInputStream, so each attempt gets a fresh connection for the
   * given query.
   */
  public abstract URLConnection getURLConnection(String query, int type, Long maxSize, ZWebPayload payload, boolean skipHostNameVerification) throws Exception;

    public abstract File downloadPage(String query, int type, Long maxSize, ZWebPayload payload, ZWebFileConversionMain zwebFilConversion, JSONArray idArray, JSONArray jweArray, boolean isSecure) throws Exception;
 
    public InputStream getInputStream(String query, int skipGzip, Long maxSize, ZWebPayload payload, boolean skipHostNameVerification, boolean isStatusCodeNeeded) throws Exception {
      
        // Keeps the caller's URL so retries after a token refresh or a 401 go back to it, even
        // though query may be replaced by a redirect target.
        String actualURL = query;
        URLConnection conn = getURLConnection(query, skipGzip, maxSize, payload, skipHostNameVerification);
        conn.setReadTimeout(timeOut);
        conn.setConnectTimeout(timeOut);

        if (conn instanceof HttpURLConnection) {
            // authType 3 is treated as OAuth2 through the cast below. An expiry of 0 skips the
            // expiry check entirely.
            if ((this.authDetails != null) && (this.authDetails.authType == 3)) { //OAuth2

                Date expTime = new Date(((ZWebOAuth2Auth) this.authDetails).getExpiryTime());
                Date curTime = new Date(System.currentTimeMillis());

                if ((((ZWebOAuth2Auth) this.authDetails).getExpiryTime() != 0)
                        && (curTime.after(expTime))) {
                    LOGGER.log(Level.INFO, "Access Token Expired :: {0}");
                    // Refreshes only when both a refresh URL and a refresh token are present.
                    // Otherwise the request goes ahead with the expired token.
                    if ((((ZWebOAuth2Auth) this.authDetails).getRefreshTokenURL().isEmpty())
                            || (((ZWebOAuth2Auth) this.authDetails).getRefreshToken().isEmpty())) {
                        LOGGER.log(Level.INFO, "No refresh token or/and refresh token url found :: {0}");
                    } else {
                        ((ZWebOAuth2Auth) this.authDetails).refreshToken();
                        query = actualURL;

                        // Reopens the connection so that it is built after the refresh rather than
                        // before it.
                        conn = getURLConnection(query, skipGzip, maxSize, payload, skipHostNameVerification);

                        conn.setReadTimeout(timeOut);
                        conn.setConnectTimeout(timeOut);

                        LOGGER.log(Level.INFO, "Access Token Refreshed :: {0}");
                        this.isRefreshTokenExpired = true;

                        // Copies the new token state into this object so callers can read and
                        // persist it through the getters.
                        this.accessToken = ((ZWebOAuth2Auth) this.authDetails).getAccessToken();
                        this.refreshToken = ((ZWebOAuth2Auth) this.authDetails).getRefreshToken();
                        this.expiryTime = ((ZWebOAuth2Auth) this.authDetails).getExpiryTime();
                    }
                }
            }
            
            if(!this.useWrapper){
                ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
            }
            
            if ((skipHostNameVerification) && ((conn instanceof HttpsURLConnection))) {
                ((HttpsURLConnection) conn).setHostnameVerifier(AllowAllHostNameVerifier.INSTANCE);

                TrustManager[] trustAllCerts = {new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }};

                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new SecureRandom());
                ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
            }

            // getResponseCode sends the request. The headers saved next come from this first
            // response only and are not updated by later retries.
            this.code = ((HttpURLConnection) conn).getResponseCode();
            this.responseHeaders = conn.getHeaderFields();
            // The retry and error handling runs only when the first status is not a success code
            // and the caller did not ask for the raw status. With isStatusCodeNeeded true, any
            // status passes through.
            if((!successCodes.contains(this.code))&&(!isStatusCodeNeeded))
            {
          
            // Only 301 and 302 are followed, and only one hop. Other 3xx codes fall into the final
            // else and throw.
            if ((this.code == 301) || (this.code == 302)) {
                query = getRedirectURL(conn.getHeaderField("Location"), query);
                
                conn = getURLConnection(query, skipGzip, maxSize, payload, skipHostNameVerification);
                
                ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
                
                setURLConnectionTimeout(conn);
                
                this.code = ((HttpURLConnection) conn).getResponseCode();

                // The redirected request must return exactly 200, not just any code in
                // successCodes.
                if (code != 200) {
                    throw new ZWebConnectorException(ZWebConnectorError.NON_200_STATUS_CODE_ERROR, new Object[]{Integer.valueOf(this.code)}, null, query);
                }
                
            } else if (this.code == 401) {

                // A 401 with no challenge header cannot be retried, so it fails at once.
                String authHeader = conn.getHeaderField("WWW-Authenticate");
                if (authHeader == null) {
                    throw new ZWebConnectorException(ZWebConnectorError.NON_200_STATUS_CODE_ERROR, new Object[]{Integer.valueOf(this.code)}, null, query);
                }

                // The challenge is recorded on the matching auth object before the retry: type 1
                // for Basic, type 4 for Digest.
                if ((this.authDetails != null) && (this.authDetails.authType == 1)) {
                    ((ZWebBasicAuth) this.authDetails).setWWWAuthenticate(authHeader);
                }

                if ((this.authDetails != null) && (this.authDetails.authType == 4)) {
                    ((ZWebDigestAuth) this.authDetails).setWWWAuthenticate(authHeader);
                }

                // The scheme match is case-sensitive on these two spellings. A challenge such as
                // "basic realm=x" falls to the final else and throws.
                if ((authHeader.startsWith("Basic")) || (authHeader.startsWith("BASIC"))) {
                    query = actualURL;
                    conn = getURLConnection(query, skipGzip, maxSize, payload, skipHostNameVerification);

                    conn.setReadTimeout(timeOut);
                    conn.setConnectTimeout(timeOut);

                    this.code = ((HttpURLConnection) conn).getResponseCode();

                    // A second 401 becomes a credential error when Basic auth was configured.
                    // Otherwise it is reported as unauthorized access.
                    if (this.code != 200) {
                        if (this.code == 401) {
                            if ((this.authDetails != null) && (this.authDetails.authType == 1)) {
                                throw new ZWebConnectorException(ZWebConnectorError.INVALID_CREDENTIAL, new Object[]{Integer.valueOf(this.code)}, null, query);
                            }

                            throw new ZWebConnectorException(ZWebConnectorError.UNAUTHORIZED_ACCESS, new Object[]{Integer.valueOf(this.code)}, null, query);
                        }

                        throw new ZWebConnectorException(ZWebConnectorError.NON_200_STATUS_CODE_ERROR, new Object[]{Integer.valueOf(this.code)}, null, query);
                    }
                } else if ((authHeader.startsWith("Digest")) || (authHeader.startsWith("DIGEST"))) {

                    query = actualURL;
                    conn = getURLConnection(query, skipGzip, maxSize, payload, skipHostNameVerification);

                    conn.setReadTimeout(timeOut);
                    conn.setConnectTimeout(timeOut);

                    this.code = ((HttpURLConnection) conn).getResponseCode();

                    if (this.code != 200) {
                        if (this.code == 401) {
                            // This mirrors the Basic branch, using the Digest-specific errors when
                            // authType 4 was configured.
                            if ((this.authDetails != null) && (this.authDetails.authType == 4)) {
                                throw new ZWebConnectorException(ZWebConnectorError.INVALID_CREDENTIAL_DIGEST, new Object[]{Integer.valueOf(this.code)}, null, query);
                            }

                            throw new ZWebConnectorException(ZWebConnectorError.UNAUTHORIZED_ACCESS_DIGEST, new Object[]{Integer.valueOf(this.code)}, null, query);
                        }

                        throw new ZWebConnectorException(ZWebConnectorError.NON_200_STATUS_CODE_ERROR, new Object[]{Integer.valueOf(this.code)}, null, query);
                    }
                } else {
                    throw new ZWebConnectorException(ZWebConnectorError.NON_200_STATUS_CODE_ERROR, new Object[]{Integer.valueOf(this.code)}, null, query);
                }
            } else {
                throw new ZWebConnectorException(ZWebConnectorError.NON_200_STATUS_CODE_ERROR, new Object[]{Integer.valueOf(this.code)}, null, query);
            }
            }
        }
        InputStream inputStream;

        // Runs on every path, including error statuses returned with isStatusCodeNeeded. It may
        // record sizes that enable the counting stream.
        checkAndThrowContentSizeException(conn, maxSize);

        setContentType(conn.getContentType());
        String contentEncoding = conn.getContentEncoding();
        // For a non-success status the caller asked to see, the error stream is returned so the
        // response body can be read. It can be null when the server sent no body.
        if(((!successCodes.contains(this.code))&&(isStatusCodeNeeded)) && (conn instanceof HttpURLConnection)){
            inputStream = (conn instanceof HttpsURLConnection) ? ((HttpsURLConnection) conn).getErrorStream() : ((HttpURLConnection) conn).getErrorStream();
        }else{
          // The body is decompressed only when Content-Encoding is gzip, in any letter case.
          inputStream =  ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("GZIP")) ? new GZIPInputStream(conn.getInputStream()) : conn.getInputStream();
        }
        
        return inputStream;
    }

    /**
     * Wraps the stream only when an import time limit is set and a Content-Length was recorded.
     * For example, importTotalTime 60000 with sizes 5000 and 10485760 gives a counting stream,
     * while any -1 size returns the stream unchanged. If creating the wrapper fails, the error is
     * logged and the original stream is returned.
     */
    public InputStream checkAndGetCountingStream(InputStream is) {
         try {
            if ((importTotalTime <= 0L) || (totalDataSize <= -1L) || (allowedDataSize <= -1L)) {
                LOGGER.log(Level.INFO, "Not using counting stream for web import");
                LOGGER.log(Level.INFO, "Counting stream used only web import. Skipping it");
                return is;
            }

            LOGGER.log(Level.INFO, "Getting counting stream, Allowed Time For Import: {0}", importTotalTime);
            return new ZImportCountingInputStream(is, totalDataSize, allowedDataSize, importTotalTime);
        } catch (Exception ex) {

            LOGGER.log(Level.INFO, ex.getLocalizedMessage(), ex);
        }
        return is;
    }

    private void checkAndThrowContentSizeException(URLConnection conn, Long maxSize) throws Exception {

        try {
            // Only the first Content-Length value is read. If the header is absent, the size
            // fields keep whatever values they already had.
            List<String> values = conn.getHeaderFields().get("Content-Length");

            if ((values != null) && (!values.isEmpty())) {
                String sLength = values.get(0);

                if (sLength != null) {
                    long size = Long.parseLong(sLength);

                    // For example, with maxSize 10485760 a Content-Length of 20971520 fails and
                    // the message reports 10 MB.
                    if (size > maxSize) {
                        long sizeMB = maxSize / 1048576L;
                        throw new ZWebConnectorException(ZWebConnectorError.FILE_EXCEEDS_SIZE_WEB, new Object[]{Long.valueOf(sizeMB)}, null, new Object[]{null});
                    }
                    LOGGER.log(Level.INFO, "TotalDataSize: {0}", size);
                    LOGGER.log(Level.INFO, "AllowedDataSize: {0}", maxSize);

                    this.totalDataSize = size;
                    this.allowedDataSize = maxSize;
                } else {
                    this.totalDataSize = -1;
                    this.allowedDataSize = -1;
                }
            }
        } catch (Exception ze) {
            // Every failure is rethrown wrapped in a plain Exception, including the size error
            // above and a NumberFormatException from a non-numeric header.
            throw new Exception(ze);
        }
    }

    /**
     * Same effect as the inline timeout calls in getInputStream.
     */
    private void setURLConnectionTimeout(URLConnection conn) {
        conn.setReadTimeout(this.timeOut);
        conn.setConnectTimeout(this.timeOut);
    }
    
    /**
     * Holds the headers of the first response in the last getInputStream call, or null if no HTTP
     * request has been made.
     */
    public Map<String, List<String>> getHeaderFields(){
        return this.responseHeaders;
    }

    private static class AllowAllHostNameVerifier implements HostnameVerifier {

        public static final HostnameVerifier INSTANCE = new AllowAllHostNameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

}
