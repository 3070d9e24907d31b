package com.zoho.url.connection;

import java.io.InputStream;
import java.util.Map;

/**
 * Class to get response for ZAURLConnection
 */
public class ZAURLConnectionResponse {
    /**
     * Starts at -1 until a response code is stored.
     */
    int code = -1;
    /**
     * Every accessor below reads through this connection, so they depend on its state.
     */
    ZAURLConnection connection;
    String responseString;

    /**
     * Constructor for ZAURLConnectionResponse
     * @param connection ZAURLConnection
     */
    ZAURLConnectionResponse(ZAURLConnection connection) {
        this.connection = connection;
    }

    /**
     * Method to get the responseCode
     * @return int
     * @throws Exception Exception
     */
    public int getResponseCode() throws Exception {
        return ZAURLConnectionUtil.getResponseCode(this);
    }

    /**
     * Method to get the response input stream
     * @return InputStream
     * @throws Exception Exception
     */
    public InputStream getInputStream() throws Exception {
        return ZAURLConnectionUtil.getInputStream(this);
    }

    /**
     * Method to get the response string
     * @return String
     * @throws Exception Exception
     */
    public String getResponseAsString() throws Exception {
        return ZAURLConnectionUtil.getResponseAsString(this);
    }

    /**
     * Method to get all header fields
     * @return Map
     * @throws Exception Exception
     */
    public Map getAllResponseHeaders() throws Exception {
        // Returns a raw Map; callers must cast keys and values themselves.
        return ZAURLConnectionUtil.getAllResponseHeaders(this);
    }

    /**
     * Method to get response header for the particular headerName
     * @param headerName String
     * @return String
     * @throws Exception Exception
     */
    public String getResponseHeader(String headerName) throws Exception {
        return ZAURLConnectionUtil.getResponseHeader(this, headerName);
    }

}
