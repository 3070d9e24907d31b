/*
 * Error codes for rule action failures. Every constant has status code 400, the message "Bad
 * Request", and its own constant name as the localized message.
 */
package com.zoho.waf.core.rule.action.error;

import com.zoho.waf.util.error.ErrorCode;

public enum ActionErrorCode implements ErrorCode {

    EVENT_PROCESSING_FAILED, INVALID_ACTIVATION_DELAY;

    private int statusCode = 400;

    static final String GENERAL_MESSAGE = "Bad Request";

    private String message, localizedMessage;

    ActionErrorCode() {
        message = GENERAL_MESSAGE;
        localizedMessage = name();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }
}
