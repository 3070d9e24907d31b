package com.adventnet.wms.common.websocket;

/**
 * Receives the events of a WebSocket.
 */
public interface WebSocketHandler {
}
