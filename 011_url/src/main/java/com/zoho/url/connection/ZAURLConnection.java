package com.zoho.url.connection;

import com.zoho.security.api.wrapper.URLWrapper;
import com.zoho.url.parameter.ZAURLParameter;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Abstract class for ZAURLConnection
 */
abstract class ZAURLConnection implements AutoCloseable {
    private static final Logger LOGGER = Logger.getLogger(ZAURLConnection.class.getName());


    /**
     * handleMultipart uses this when useWrapper is false and urlWrapper when it is true.
     */
    protected URLConnection urlConnection;
    protected URLWrapper urlWrapper;

    protected final boolean isExternalUrl;                 // whether it is an external Host or not
    protected final boolean useWrapper;               // whether to use the urlWrapper or not
    protected int readTimeout, connectTimeout;
    protected final String method;
    protected boolean skipHostNameVerification;
    protected boolean followRedirect = true;
    /**
     * Defaults to 0 when not set.
     */
    protected int redirectCount;
    protected String url;
    protected ArrayList<ZAURLParameter> headerParameters = new ArrayList<>();

    /**
     * Package-private, so it is set only through setConnectionSettings or from inside this
     * package.
     */
    ZAURLConnectionSettings connectionSettings;

    protected ZAURLConnection(boolean useWrapper, boolean isPublicUrl, String url, int dataTimeOut, String method) {
        this.useWrapper = useWrapper;
        this.isExternalUrl = isPublicUrl;
        this.url = url;
        this.readTimeout = dataTimeOut;
        // One value serves as both the read timeout and the connect timeout.
        this.connectTimeout = dataTimeOut;
        this.method = method;
    }

    /**
     * Same as the single-timeout constructor, but the read and connect timeouts are set
     * separately.
     */
    protected ZAURLConnection(boolean useWrapper, boolean isPublicUrl, String url, int readTimeOut, int connectTimeout, String method) {
        this.useWrapper = useWrapper;
        this.isExternalUrl = isPublicUrl;
        this.url = url;
        this.readTimeout = readTimeOut;
        this.connectTimeout = connectTimeout;
        this.method = method;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setConnectTimeout(int connecTimeOut) {
        this.connectTimeout = connecTimeOut;
    }

    public void setFollowRedirect(boolean followRedirect) {
        this.followRedirect = followRedirect;
    }

    public void setSkipHostNameVerification(boolean skipHostNameVerification) {
        this.skipHostNameVerification = skipHostNameVerification;
    }

    public void setRedirectCount(int redirectCount) {
        this.redirectCount = redirectCount;
    }

    public void setConnectionSettings(ZAURLConnectionSettings connectionSettings) {
        this.connectionSettings = connectionSettings;
    }

    /**
     * Method to invoke the particular Url
     *
     * @return ZAURLConnectionResponse - response of the invoked url
     * @throws Exception Exception
     */
    public ZAURLConnectionResponse invokeUrl() throws Exception {
        return ZAURLConnectionUtil.invokeUrl(this);
    }

    /**
     * Method to get the content length
     *
     * @return long - length of the response
     */
    public long getContentLength() {
        // This dereferences urlConnection, so it is valid only once urlConnection has been
        // assigned. The int length widens to long, and URLConnection reports -1 when the length is
        // unknown.
        return urlConnection.getContentLength();
    }

    /**
     * Method to add Header parameters
     *
     * @param paramName  - String - name of the param
     * @param paramValue - String - value of the param
     */
    public void addHeaderParam(String paramName, String paramValue) {
        ZAURLConnectionUtil.addHeaderParam(this, paramName, paramValue);
    }

    /**
     * Method to add url parameters to the url
     *
     * @return String - Url parameter String
     * @throws Exception Exception
     */
    protected abstract String handlUrlParams() throws Exception;

    /**
     * Method to add parameters to the url
     *
     * @return String - Url parameter String
     * @throws Exception Exception
     */
    protected abstract String handleParams() throws Exception;

    /**
     * Method to add multipart entity to the url
     *
     * @throws Exception Exception
     */
    protected abstract void handleMultipart() throws Exception;

    /**
     * Method to close url connections
     */
    @Override
    public void close() throws Exception {
        // Implementing AutoCloseable lets callers use try-with-resources so the connection is
        // always closed.
        ZAURLConnectionUtil.closeConnection(this);
    }
}
