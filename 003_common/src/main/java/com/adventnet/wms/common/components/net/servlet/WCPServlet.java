/*
 * Handler contract: receives a request and the response object to fill in.
 */
package com.adventnet.wms.common.components.net.servlet;

public interface WCPServlet { 

    public void wcpService(WCPRequest req, WCPResponse res) throws Exception;
    
}
