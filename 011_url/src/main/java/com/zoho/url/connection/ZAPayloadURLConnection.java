/*
 * Sends a preset payload as the request body: handleParams returns the payload's value and adds a
 * Content-Type header from it, while URL parameters still come from the inherited handling.
 */
package com.zoho.url.connection;

import com.zoho.url.parameter.ZAURLPayload;

public class ZAPayloadURLConnection extends ZADefaultURLConnection {

    protected ZAURLPayload payload;

    public ZAPayloadURLConnection(boolean useWrapper, boolean isPublicUrl, String url, int timeOut, String method) {
        super(useWrapper, isPublicUrl, url, timeOut, method);
    }

    public void setPayLoad(ZAURLPayload payLoad) {
        this.payload = payLoad;
    }

    @Override
    protected String handleParams() throws Exception {
        // With no payload set, null is returned and no Content-Type header is added.
        if (payload == null) return null;
        this.addHeaderParam("Content-Type", payload.contentType);
        return payload.payloadValue;
    }

    @Override
    protected void handleMultipart() throws Exception {//not supported for url payload forwarding. Not used
    }
}
