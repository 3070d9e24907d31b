// Stands in for the maker's WMS NIO client library (com.adventnet.wms.nioclient): the callbacks of a
// request's life (connect, websocket upgrade, each received message, pings and pongs, disconnect).
package com.adventnet.wms.nioclient.http;

public interface HttpRequestEventListener {

    void onConnect(HttpRequestWrapper req);

    void onConnectError(HttpRequestWrapper req);

    void onSubmit(HttpRequestWrapper req);

    void onSubmitError(HttpRequestWrapper req);

    void onWSUpgrade(HttpRequestWrapper req);

    void onResponse(HttpRequestWrapper req);

    void onResponseError(HttpRequestWrapper req);

    void onReadTimeout(HttpRequestWrapper req);

    void onWriteRefill(HttpRequestWrapper req);

    void onPingSent(HttpRequestWrapper req);

    void onPongReceived(HttpRequestWrapper req, byte[] data);

    void onDisconnect(HttpRequestWrapper req, int errorType);
}
