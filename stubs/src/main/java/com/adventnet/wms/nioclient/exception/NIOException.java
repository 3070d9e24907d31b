// Stands in for the maker's WMS NIO client library (com.adventnet.wms.nioclient): the error of a
// websocket request that cannot be carried out (e.g. a write on a connection that is not open).
package com.adventnet.wms.nioclient.exception;

public class NIOException extends Exception {

    public NIOException(String message) {
        super(message);
    }

    public NIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
