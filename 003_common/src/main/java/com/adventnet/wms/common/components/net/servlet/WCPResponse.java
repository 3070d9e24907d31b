/*
 * Holds a WCP reply: status code and text, headers and a string body, tied to a request id and a
 * response id. getResAsData serializes it to a string-keyed Hashtable via HttpDataWraper, and the
 * Hashtable constructor reads those keys back. sendResponse passes the serialized form and both
 * ids to WCPSessionManager. New responses default to code 200 with OK.
 */
package com.adventnet.wms.common.components.net.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.WCPSessionManager;

import java.util.Hashtable;

public class WCPResponse {

    private String reqId = null;
    private String resId = null;
    /**
     * Codes are kept as strings; WCPFuture compares them with "200" to choose the listener
     * callback.
     */
    private String response_code = "200",  response_str = "OK", response_data = null;
    private Hashtable<String, String> headers = null;
    private long time = 0;

    public WCPResponse(String reqId, String resId) {
        this.reqId = reqId;
        this.resId = resId;
        headers = new Hashtable<String, String>();
    }

    /**
     * The ids are not part of the serialized form, so a response rebuilt here has null request and
     * response ids.
     */
    public WCPResponse(Hashtable<String, String> ht) {
        response_code = ht.get("code");
        response_str = ht.get("res_str");
        headers = (Hashtable<String, String>) HttpDataWraper.getObject(ht.get("header"));
        response_data = (String) ht.get("data");
    }

    public void setResponseCode(int code) {
        // E.g. 404 is stored as "404", the same as passing the string.
        this.response_code = Integer.toString(code);
    }

    public void setResponseCode(String code) {
        this.response_code = code;
    }

    public void setResponseStr(String str) {
        this.response_str = str;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void setHeaders(Hashtable<String, String> ht) {
        headers = ht;
    }

    public void setResponseData(String res) {
        this.response_data = res;
    }

    public void setResponseTime(long time) {
        this.time = time;
    }

    public String getResponseCode() {
        return this.response_code;
    }

    public String getResponseStr() {
        return this.response_str;
    }

    public Hashtable<String, String> getResponseHeaders() {
        return this.headers;
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    public String getResponseData() {
        return this.response_data;
    }

    public String getResAsData() {
        Hashtable<String, String> ht = new Hashtable<String, String>();
        ht.put("code", response_code);
        // The optional fields are skipped when null because Hashtable does not accept null values.
        if (response_str != null) ht.put("res_str", response_str);
        if (headers != null) ht.put("header", HttpDataWraper.getString(headers));
        if (response_data != null) ht.put("data", response_data);

        return (String) HttpDataWraper.getString(ht);
    }

    public String getRequestId() {
        return reqId;
    }

    public String getResponseId() {
        return resId;
    }

    public long getResponseTime() {
        return time;
    }

    public void sendResponse() throws Exception {
        WCPSessionManager.sendCBResponsePacket(resId, reqId, getResAsData());
    }
}
