package com.adventnet.wms.common.components.net.util;

import com.adventnet.wms.common.WmsUIDGenerator;

/**
 * Ids of WCP sessions and requests.
 */
public class WCPSessionIDGenerator {

    public static long getUUID() {
        return WmsUIDGenerator.getUID();
    }
}
