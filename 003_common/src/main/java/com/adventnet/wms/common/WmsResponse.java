package com.adventnet.wms.common;

/**
 * The HTTP status and the decoded body of a WMS call.
 */
public class WmsResponse {

    protected final int statuscode;
    protected final Object response;

    public WmsResponse(int statuscode, Object response) {
        this.statuscode = statuscode;
        this.response = response;
    }
}
