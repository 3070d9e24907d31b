/*
 * Carries one WCP request: URI, headers, parameters, body and request id, plus timing fields that
 * bound how long it may wait. getReqAsData flattens it into a string-keyed Hashtable serialized by
 * HttpDataWraper. On the receiving side the Hashtable constructor rebuilds it from the same keys,
 * taking timing defaults from WCPConfManager when keys are absent. Expiry is origin time plus
 * timeout, set eagerly in setOriginTime or lazily in getExpiryTime.
 */
package com.adventnet.wms.common.components.net.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.WCPConfManager;
import com.adventnet.wms.common.components.net.util.WCPUtil;

import java.util.Hashtable;

public class WCPRequest {

    private String uri = "";
    private String reqId = "-1";
    private String rkey = null;
    private long time = 0;
    /**
     * -1 means unset for both originTime and expiryTimeInMillis; getExpiryTime replaces an unset
     * expiry on first use.
     */
    private long originTime = -1;
    private long expiryTimeInMillis = -1;
    private long timeOutInMillis = WCPConfManager.getWCPRequestTimeOut();
    private String data = null;
    private Hashtable<String, String> header = null;
    private Hashtable<String, String> params = null;
    /**
     * Defaults to the four-character string "null", not a null reference.
     */
    private String remoteIp = "null";

    public WCPRequest(String uri) {
        this.uri = uri;
        // This constructor starts with an empty body, while the four-argument one keeps whatever
        // data it is given, null included.
        data = "";
        header = new Hashtable<String, String>();
        params = new Hashtable<String, String>();
    }

    public WCPRequest(String uri, Hashtable<String, String> header, Hashtable<String, String> params, String data) {
        this.uri = uri;
        this.header = header;
        this.params = params;
        this.data = data;
        if (header == null) {
            this.header = new Hashtable<String, String>();
        }
        if (params == null) {
            this.params = new Hashtable<String, String>();
        }
    }

    /**
     * Rebuilds a request from the table made by getReqAsData; "header" and "param" hold nested
     * tables that HttpDataWraper decodes.
     */
    public WCPRequest(Hashtable<String, String> ht) {
        this.uri = ht.get("uri");
        header = ht.get("header") != null ? (Hashtable<String, String>) HttpDataWraper.getObject(ht.get("header")) : new Hashtable<String, String>();
        params = ht.get("param") != null ? (Hashtable<String, String>) HttpDataWraper.getObject(ht.get("param")) : new Hashtable<String, String>();
        data = ht.get("data");
        if (ht.containsKey("reqid")) {
            this.reqId = ht.get("reqid");
        }
        // Order matters: setOriginTime derives expiry from the timeout current at that moment,
        // which is the configured default. The next two calls then replace timeout and expiry with
        // the table's values, so the received expirytimeinmillis wins, or now plus the default
        // timeout when it is missing.
        setOriginTime(WCPUtil.parseLong(ht.get("reqorigintimeinmillis"), System.currentTimeMillis()));
        setTimeOutInMillis(WCPUtil.parseLong(ht.get("timeoutinmillis"), WCPConfManager.getWCPRequestTimeOut()));
        setExpiryTimeInMillis(WCPUtil.parseLong(ht.get("expirytimeinmillis"), WCPConfManager.getWCPRequestTimeOut() + System.currentTimeMillis()));
    }

    private void setTimeOutInMillis(long timeInMillis) {
        timeOutInMillis = timeInMillis;
    }

    public void addHeader(String key, String value) {
        header.put(key, value);
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public void setRKey(String rkey) {
        this.rkey = rkey;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public void setRemoteIp(String ip) {
        this.remoteIp = ip;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setOriginTime(long time) {
        originTime = time;
        // Expiry follows origin plus the timeout set so far, e.g. origin 10000 with timeout 5000
        // gives 15000; a later setTimeOut does not move it.
        setExpiryTimeInMillis(time + timeOutInMillis);
    }

    public String getData() {
        return data;
    }

    public Hashtable<String, String> getHeaders() {
        return header;
    }

    public Hashtable<String, String> getParameters() {
        return params;
    }

    public String getURI() {
        return uri;
    }

    public String getRKey() {
        return rkey;
    }

    public String getReqId() {
        return reqId;
    }

    public String getParam(String key) {
        return params.get(key);
    }

    public String getHeader(String key) {
        return header.get(key);
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public long getTime() {
        return time;
    }

    public String getReqAsData() {
        // Hashtable rejects null values, hence the guards on optional fields; rkey, remoteIp and
        // time are not carried.
        Hashtable<String, String> ht = new Hashtable<String, String>();
        ht.put("uri", uri);
        ht.put("timeoutinmillis", Long.toString(timeOutInMillis));
        ht.put("reqorigintimeinmillis", Long.toString(getOriginTime()));
        // Serializing can fix an unset expiry at now plus timeout as a side effect.
        ht.put("expirytimeinmillis", Long.toString(getExpiryTime()));
        if (header != null) {
            ht.put("header", HttpDataWraper.getString(header));
        }
        if (params != null) {
            ht.put("param", HttpDataWraper.getString(params));
        }
        if (data != null) {
            ht.put("data", data);
        }
        if (this.reqId != null) {
            ht.put("reqid", this.reqId);
        }

        return HttpDataWraper.getString(ht);
    }

    public long getOriginTime() {
        return originTime;
    }

    public void setTimeOut(int timeInSeconds) {
        // Seconds are multiplied by 1000 in int arithmetic before widening, e.g. 30 becomes 30000.
        this.timeOutInMillis = timeInSeconds * 1000;
    }

    public long getTimeOutInMillis() {
        return timeOutInMillis;
    }

    public void setExpiryTimeInMillis(long timeInMillis) {
        expiryTimeInMillis = timeInMillis;
    }

    public long getExpiryTime() {
        // The first call on an unset expiry fixes it at now plus the current timeout, and later
        // calls return that same value.
        if (expiryTimeInMillis == -1) {
            expiryTimeInMillis = System.currentTimeMillis() + timeOutInMillis;
        }
        return expiryTimeInMillis;
    }
}
