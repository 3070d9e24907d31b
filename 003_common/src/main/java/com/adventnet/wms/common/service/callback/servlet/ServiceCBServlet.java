/*
 * Receives a service callback: the request payload is parsed into a WMSServiceCBEvent and passed,
 * with the still-unsent response, to ServiceCBManager.add.
 */
package com.adventnet.wms.common.service.callback.servlet;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.components.net.servlet.WCPServlet;
import com.adventnet.wms.common.service.callback.ServiceCBManager;
import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceCBServlet implements WCPServlet{

    private static Logger logger = Logger.getLogger(ServiceCBServlet.class.getName());

    @Override
    public void wcpService(WCPRequest request, WCPResponse response) throws Exception {
        try {
            WMSServiceCBEvent event = HttpDataWraper.getWMSServiceCBEvent(request.getData());
            // On success this method never sends the response itself; it goes to ServiceCBManager
            // along with the event.
            ServiceCBManager.add(event, response);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "WMS Service CB -> Exception in ServiceCBServlet", e);
            // Any exception from parsing or from ServiceCBManager.add is logged and answered at
            // once with code 500.
            response.setResponseCode("500");
            response.sendResponse();
        }
    }

}
