package com.adventnet.wms.common.components.net.util;

/**
 * Constants of the WCP packets.
 */
public class WCPConstants {

    /**
     * The packet types: 1 data, 2 ack, 3 meta, 4 notify, 5 control, 7 request, 8 response,
     * 14 callback request (server to client), 15 callback response.
     */
    public static class PacketType {
        public static final int DATA = 1;
        public static final int ACK = 2;
        public static final int META = 3;
        public static final int NOTIFY = 4;
        public static final int CONTROL = 5;
        public static final int REQUEST = 7;
        public static final int RESPONSE = 8;
        public static final int CB_REQUEST = 14;
        public static final int CB_RESPONSE = 15;

        public static String getPacketTypeString(int packetType) {
            switch (packetType) {
                case DATA: return "data";
                case ACK: return "ack";
                case META: return "meta";
                case NOTIFY: return "notify";
                case CONTROL: return "control";
                case REQUEST: return "request";
                case RESPONSE: return "response";
                case CB_REQUEST: return "cb-request";
                case CB_RESPONSE: return "cb-response";
                default: return "unknown";
            }
        }
    }
}
