package com.adventnet.wms.common.components.net.callback;

import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;

/**
 * This interface used for CallBack notification.
 */
public interface WCPResponseCBListener {
    
    /**
     * This method called when the data reaches the client
     *
     * @param   request The WCPRequest used to make the request
     * @param   response    The WCPResponse received
     */
    void onResponse(WCPRequest request, WCPResponse response);
    
    /**
     * This method called when the data not reaches the client
     *
     * @param   request The WCPRequest used to make the request
     * @param   response    The WCPResponse received
     */
    void onError(WCPRequest request, WCPResponse response);
    
}
