package com.adventnet.wms.common.websocket;

import java.util.Hashtable;

/**
 * A websocket client connection; headers are sent with its handshake.
 */
public abstract class WebSocket {

    protected Hashtable<String, String> headers = new Hashtable<String, String>();
}
