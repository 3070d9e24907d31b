package com.adventnet.wms.common;

/**
 * Base64 text of bytes (the websocket handshake key).
 */
public class Base64 {

    public static String encodeByte(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
