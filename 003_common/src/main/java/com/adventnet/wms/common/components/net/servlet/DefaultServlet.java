/*
 * Fallback handler that replies with a fixed text body and sends it, leaving the response's status
 * as it already stands.
 */
package com.adventnet.wms.common.components.net.servlet;

public class DefaultServlet implements WCPServlet { 

    @Override
    public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
        res.setResponseData("WCP DefaultServlet");
        res.sendResponse();
    }
}
