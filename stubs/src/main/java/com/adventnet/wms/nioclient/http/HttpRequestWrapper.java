// Stands in for the maker's WMS NIO client library (com.adventnet.wms.nioclient): what a listener callback
// receives: the request and, for onResponse, the message received.
package com.adventnet.wms.nioclient.http;

public class HttpRequestWrapper {

    private final Object request;
    private final HttpResponse response;

    public HttpRequestWrapper(Object request, HttpResponse response) {
        this.request = request;
        this.response = response;
    }

    public HttpResponse getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return String.valueOf(request);
    }
}
