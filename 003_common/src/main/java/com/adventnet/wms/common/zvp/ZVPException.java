package com.adventnet.wms.common.zvp;

/**
 * A ZVP media processing request that is missing or has a bad value.
 */
public class ZVPException extends Exception {

    public ZVPException(String message) {
        super(message);
    }
}
