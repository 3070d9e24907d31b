// Stands in for the maker's WMS NIO client library (com.adventnet.wms.nioclient): one received message of
// a request (the text of a websocket message) with the headers of the upgrade answer.
package com.adventnet.wms.nioclient.http;

import java.util.List;
import java.util.Map;

public class HttpResponse {

    private final String responseString;
    private final Map<String, List<String>> responseHeaders;

    public HttpResponse(String responseString, Map<String, List<String>> responseHeaders) {
        this.responseString = responseString;
        this.responseHeaders = responseHeaders;
    }

    public String getResponseString() {
        return responseString;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }
}
