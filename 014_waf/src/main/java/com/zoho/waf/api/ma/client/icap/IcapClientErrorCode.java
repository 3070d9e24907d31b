/*
 * Defines the ICAP client's failure kinds as ErrorCode values, each answering with HTTP status 400
 * and its own constant name as message text.
 */
package com.zoho.waf.api.ma.client.icap;

import com.zoho.waf.util.error.ErrorCode;

public enum IcapClientErrorCode implements ErrorCode {
    MALWARE_OTHER_FAILURE,
    INVALID_ATTACHMENT,
    MALWARE_SCAN_TIME_OUT,
    MALWARE_CONNECTION_FAILED,
    INVALID_INPUT,
    CHANNEL_CLOSED;

    /**
     * Shared by every constant, so a timeout or a closed channel also reports 400.
     */
    private final int statusCode = 400;
    private final String localizedMessage;
    private final String message;

    /**
     * name() already works here, so INVALID_INPUT carries "INVALID_INPUT" as both messages.
     */
    IcapClientErrorCode() {
        this.localizedMessage = this.name();
        this.message = this.name();
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getLocalizedMessage() {
        return localizedMessage;
    }
}
