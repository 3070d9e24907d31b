package com.adventnet.wms.common.service.callback;

import java.util.Hashtable;

/**
 * A listener subscribing to service callbacks, as sent (wrapped) to the engine's register servlet.
 */
public class CallBackSubscriber extends Hashtable<String, Object>
{
    public CallBackSubscriber(String prd, String serverIP, String category, String listener, int maxConnCBRequest, String apiName)
    {
        put("prd", prd);
        put("serverip", serverIP);
        put("category", category);
        put("listener", listener);
        put("maxconn", maxConnCBRequest);
        put("api", apiName);
    }
}
