package com.adventnet.wms.common.exception;

import java.io.InputStream;

/**
 * The server could not be reached or answered with an error; keeps the HTTP status and the error body.
 */
public class WMSCommunicationException extends WMSException {

    private int statusCode = -1;
    private InputStream errorStream;

    public WMSCommunicationException(String message) {
        super(message);
    }

    public WMSCommunicationException(int statusCode, InputStream errorStream, String message) {
        super(message);
        this.statusCode = statusCode;
        this.errorStream = errorStream;
    }
}
