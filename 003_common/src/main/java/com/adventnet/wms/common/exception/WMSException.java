package com.adventnet.wms.common.exception;

import java.text.MessageFormat;

/**
 * A failed WMS call; the message may hold a {0} place for the argument.
 */
public class WMSException extends Exception {

    public WMSException(String message) {
        super(message);
    }

    public WMSException(String message, Object argument) {
        super(MessageFormat.format(message, argument));
    }
}
