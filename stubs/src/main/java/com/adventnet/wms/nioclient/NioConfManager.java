// Stands in for the maker's WMS NIO client library (com.adventnet.wms.nioclient): settings shared by the
// connections. discardPingInActiveConnection: when true, no ping frames are sent on an inactive connection.
package com.adventnet.wms.nioclient;

public class NioConfManager {

    private static volatile boolean discardPingInActiveConnection;

    private NioConfManager() {
    }

    public static void discardPingInActiveConnection(boolean discard) {
        discardPingInActiveConnection = discard;
    }

    public static boolean isDiscardPingInActiveConnection() {
        return discardPingInActiveConnection;
    }
}
