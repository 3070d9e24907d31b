package com.zoho.url.connection;

import com.zoho.url.parameter.ZAURLParameter;

import java.util.ArrayList;

/**
 * Class to make url connections
 */
public class ZADefaultURLConnection extends ZAURLConnection {

    /**
     * URL parameters in insertion order; handlUrlParams joins them in this order.
     */
    protected ArrayList<ZAURLParameter> urlParameters = new ArrayList<>();

    /**
     * Constructor for ZADefaultURLConnection
     *
     * @param useWrapper - whether to use the urlWrapper to handle external connection or not
     * @param isPublicUrl - whether the host is in the public domain or not
     * @param url - String - String url which will be used
     * @param dataTimeOut - int - timeout for both read and connection time out
     * @param method - String - type of http method
     */
    public ZADefaultURLConnection(boolean useWrapper, boolean isPublicUrl, String url, int dataTimeOut, String method) {
        super(useWrapper, isPublicUrl, url, dataTimeOut, method);
    }

    /**
     * Constructor for ZADefaultURLConnection
     *
     * @param useWrapper - whether to use the urlWrapper to handle external connection or not
     * @param isPublicUrl - whether the host is in the public domain or not
     * @param url - String - String url which will be used
     * @param readTimeOut - int - timeout for read time out
     * @param connectTimeOut - int - timeout for connection time out
     * @param method - String - type of http method
     */
    public ZADefaultURLConnection(boolean useWrapper, boolean isPublicUrl, String url, int readTimeOut, int connectTimeOut, String method) {
        super(useWrapper, isPublicUrl, url, readTimeOut, connectTimeOut, method);
    }

    /**
     * Method to add Url parameters
     *
     * @param paramName  - String - name of the param
     * @param paramValue - String - value of the param
     */
    public void addUrlParam(String paramName, String paramValue) {
        ZAURLConnectionUtil.addUrlParam(this, paramName, paramValue);
    }

    @Override
    protected String handlUrlParams() throws Exception {
        StringBuilder urlParams = new StringBuilder();
        for (ZAURLParameter parameter : urlParameters) {
            // The "&" goes only between entries, so two parameters give "p1&p2", where each is
            // that parameter's getURLParameter string. An empty list returns "", not null.
            urlParams.append((urlParams.length() == 0) ? "" : "&");
            urlParams.append(parameter.getURLParameter());
        }
        return urlParams.toString();
    }

    @Override
    protected String handleParams() throws Exception {
        // A plain connection sends no body, so this returns null; subclasses override it to supply
        // one.
        return null;
    }

    /**
     * Left empty because this class never sends multipart data.
     */
    @Override
    protected void handleMultipart() throws Exception {
        //Method Override Purpose only. Not used
    }
}
