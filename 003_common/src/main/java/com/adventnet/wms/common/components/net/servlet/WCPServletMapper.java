/*
 * Static registry that maps request URIs to handler instances. It is filled from a Properties
 * table of name-to-class entries and queried per request, falling back to one shared
 * DefaultServlet.
 */
package com.adventnet.wms.common.components.net.servlet;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPServletMapper { 

    private static Logger logger = Logger.getLogger(WCPServletMapper.class.getName());
    private static HashMap<String, WCPServlet> servletMap = new HashMap<String, WCPServlet>();
    private static WCPServlet defaultServlet = new DefaultServlet();

    public static boolean loadServlets(Properties servletMapping) {
        return loadServlets(servletMap, servletMapping);
    }

    /**
     * Each class is created through its no-argument constructor and must implement WCPServlet. A
     * failing entry is logged and skipped, so true only means the table was present. Loading again
     * adds to the map or overwrites entries of the same name.
     */
    private static boolean loadServlets(HashMap<String, WCPServlet> servletMap, Properties classMap) {
        if (classMap != null) {
            for (String servletName : classMap.stringPropertyNames()) {
                String servletClass = (String) classMap.get(servletName);
                try {
                    logger.log(Level.INFO,"HB--> servletName={0} class={1}",new Object[]{servletName,servletClass});
                    servletMap.put(servletName, (WCPServlet) Class.forName(servletClass).getDeclaredConstructor().newInstance());
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "[WCP][Exception - WCPServletMapper][loadServlets][" + servletName + "][" + servletClass + "]", ex);
                }
            }
            return true;
        } else {
            logger.log(Level.INFO,"HB--> cbRequest-servlets properties is null");
            return false;
        }
    }

    public static WCPServlet getServlet(String reqUrl) throws Exception {
        // Lookup is an exact string match; an unmapped URI gets the shared default handler, never
        // null.
        WCPServlet servlet = servletMap.get(reqUrl);
        if (servlet == null) {
            return defaultServlet;
        } else {
            return servlet;
        }
    }

    public static DefaultServlet getDefaultServlet() {
        return (DefaultServlet) defaultServlet;
    }
    
}
