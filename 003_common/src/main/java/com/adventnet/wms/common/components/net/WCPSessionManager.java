/*
 * Routes incoming WCP traffic to registered handlers. CB listeners are keyed by context and
 * receive errors and notify data. Meta listeners are keyed by API name and receive meta packets
 * and supply the ISC sign. Servlets are looked up by request URI and handle callback requests. For
 * each callback request, handleWCPCBRequest records reqid mapped to a "remoteIp@poolName" response
 * id in cbRequestIdMap. sendCBResponsePacket removes that entry, splits the id and sends the
 * response packet back through WCPAPIDispatcher. Every method except getISCSign returns early
 * until initialize() has run. The time spent in each listener call is reported to WCPStats.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.callback.WCPCBListener;
import com.adventnet.wms.common.components.net.callback.WCPMetaListener;
import com.adventnet.wms.common.components.net.exception.WCPException;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.components.net.servlet.WCPServlet;
import com.adventnet.wms.common.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.util.WCPAdminUtil;
import com.adventnet.wms.common.components.net.util.WCPPacket;
import com.adventnet.wms.common.components.net.util.WCPPacketizer;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPSessionManager {

    private static Logger logger=Logger.getLogger(WCPSessionManager.class.getName());
    /**
     * Becomes true on the first initialize() call and is never set back, so the three maps are
     * created only once.
     */
    private static boolean initialized = false;

    private static Hashtable<String, WCPCBListener> cbListenerMap = null;
    private static Hashtable<String, String> cbRequestIdMap = null;
    private static Hashtable<String, WCPMetaListener> metaListenerMap  = null;

    /**
     * A repeated call keeps the existing maps and their registrations, and it always returns true.
     */
    public static boolean initialize() {

        if(!initialized) {
            cbListenerMap = new Hashtable<>();
            metaListenerMap = new Hashtable<>();
            cbRequestIdMap = new Hashtable<>();
            initialized = true;
        }
        logger.info("[WCPSessionManager - Initilized!!]");
        return initialized;
    }


    /**
     * The first listener registered for a context is kept. A later one for the same context, or a
     * null context or listener, gets false and changes nothing.
     */
    public static boolean registerCBListener(String context, WCPCBListener listnr) {

        if(!initialized) {
            return false;
        }
        if(listnr != null && context!=null) {
            if(!cbListenerMap.containsKey(context)) {
                cbListenerMap.put(context, listnr);
                logger.info("[WCPSessionManager][NewListener "
                        + "Registered][" + context + "]");
                return true;
            }
            else {
                logger.info("HB_ERR--> CBListener already registered for context="+context);
            }
        }
        return false;
    }

    /**
     * Like registerCBListener, the first listener per apiName is kept and duplicates are refused.
     */
    public static boolean registerMetaListener(String apiName, WCPMetaListener listnr) {

        if(!initialized) {
            return false;
        }
        if(listnr != null) {
            if(!metaListenerMap.containsKey(apiName)) {
                metaListenerMap.put(apiName, listnr);
                return true;
            }
            else {
                logger.info("HB_ERR--> metaListener already registered for apiName="+apiName);
            }
        }

        return false;
    }

    /**
     * Decodes the bytes as UTF-8 and delegates. Because the delegate call is inside the try, any
     * exception from decoding or from the listener's onError is swallowed here.
     */
    public static void returnErrorMsg(String apiName, String context, String cluster, int dataType, byte[] data, String reason) {
        try {
            returnErrorMsg(apiName, context, cluster, dataType, new String(data, "UTF-8"), reason);
        }
        catch(Exception ex)
        {

        }
    }

    public static void returnErrorMsg(String apiName, String context, String poolName, int dataType, String data, String reason) {
        if(! initialized) {
            return;
        }
        // A missing listener is only logged here, whereas processNotifyPackets throws WCPException
        // in the same case.
        if(!cbListenerMap.containsKey(context)) {
            logger.info("HB_ERR--> cbListener not found. apiName="+apiName+" context="+context);
            return;
        }
        // The measured time covers only the listener's onError call.
        long currTime = System.currentTimeMillis();

        cbListenerMap.get(context).onError(poolName, dataType, data, reason);

        WCPStats.addWCPListenerStats("on_error", poolName, (System.currentTimeMillis() - currTime));
    }


    public static void processNotifyPackets(String context, String source, String ip, String data) throws Exception {

        if(! initialized) {
            return;
        }
        if(!cbListenerMap.containsKey(context)) {
            throw new WCPException("CBListener Not Found Context="+context);
        }
        long currTime = System.currentTimeMillis();

        cbListenerMap.get(context).onNotify(source, ip, data);

        WCPStats.addWCPListenerStats("on_notify", source, (System.currentTimeMillis() - currTime));
    }

    public static void processMetaPackets(String apiName, String context, String poolName, int metaType, String data) throws Exception {
        if(! initialized) {
            return;
        }
        if(!metaListenerMap.containsKey(apiName)) {
            throw new WCPException("Meta Listener Not Found Context="+context);
        }
        long currTime = System.currentTimeMillis();
        // For metaType 1, the access token is force-refreshed (still under the 10-second throttle)
        // and the dispatcher seeds are refreshed before the listener is told. Other types go
        // straight to the listener.
        switch(metaType) {
            // refresh the access token and the dispatcher seeds
            case 1: {
                WCPConfManager.updateAccessToken(apiName);
                WCPAdminUtil.refreshWCPDispatcherSeedsList(poolName, apiName, context);
            }
        }
        metaListenerMap.get(apiName).onNotification(context, poolName, metaType, data);
        WCPStats.addWCPListenerStats("meta", poolName, (System.currentTimeMillis() - currTime));
    }

    /**
     * WCPConfManager uses this for domain-based pools. It returns null when no meta listener is
     * registered for apiName.
     */
    public static String getISCSign(String apiName){
        if(metaListenerMap.containsKey(apiName)) {
            return metaListenerMap.get(apiName).getISCSecuritySign();
        }
        return null;
    }

    public static void sendCBResponsePacket(String resid, String reqid, String data) throws Exception {

        if(! initialized) {
            return;
        }

        // Removing the reqid means handleWCPCBRequest's servlet-error path finds no entry for that
        // request and sends no 500 response.
        cbRequestIdMap.remove(reqid);

        String[] splt = resid.split("@");
        String remoteIp = splt[0];
        String poolName = splt[1];

        if(poolName==null){
            throw new WCPException("PoolName is null. poolName="+poolName);
        }


        Hashtable<String, String> ht = new Hashtable<>();
        ht.put("reqid", reqid);

        // The response packet carries the original reqid in its header table.
        WCPPacket packet = WCPPacketizer.getPacketFromData(-1L, 15, 0L, ht, -1, data);

        try {
            // A false result from sendPacket is only logged. Exceptions from sending are recorded
            // in WCPStats and logged, not thrown to the caller.
            if (!WCPAPIDispatcher.sendPacket(poolName, remoteIp, packet)) {
                logger.log(Level.INFO, "Send CBResponse Packet failed");
            }
            if (WCPConfManager.isCBRequestLogsEnabled()) {
                logger.log(Level.INFO,"WCPCB--> CBRespose sent. reqid={0} resid={1} poolName={2} remoteIp={3}",
                        new Object[]{reqid, resid, poolName, remoteIp});
            }
        }
        catch (Exception ex){
            WCPStats.addWCPErrorStats("Exception-sendCBResponse", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, ex.getMessage());
            logger.log(Level.SEVERE,"WCPERR--> Exception while sending CBResponse. reqId="+reqid+" resId="+resid ,ex);
        }

    }

    /**
     * Decodes the payload, turns it into a WCPRequest, finds the servlet for its URI and runs it.
     * It answers with 500 when the servlet throws and no response has gone out yet, and with 404
     * when no servlet is mapped. Every path after decoding records a hit with its status and
     * elapsed time.
     */
    public static void handleWCPCBRequest(String poolName, String remoteServerType, String remoteIp,  Hashtable<String, String> packetHeaders, String sid, byte[] byteArray) {

        String reqid = packetHeaders.get("reqid");

        if (!initialized) {
            logger.log(Level.WARNING, "WCP Not Initialised");
            WCPStats.addWCPErrorStats("handleWCPCBRequest-WCPNotInitialised", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, "WCPNotInitialised");
            return;
        }

        String data = null;
        try {
            // A decoding failure returns before any reqid mapping is stored or any stats are
            // recorded.
            data = new String(byteArray, "UTF-8");
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"WCPERR--> Error while converting byte array to String. reqid="+reqid+" remoteip="+remoteIp+" remoteservertype="+remoteServerType ,ex);
            return;
        }


        // HttpDataWraper turns the decoded text into the request's parameter table, and the cast
        // to Hashtable<String, String> is unchecked.
        Hashtable<String, String> ht = (Hashtable<String, String>) HttpDataWraper.getObject(data);
        WCPRequest req = new WCPRequest(ht);
        req.setRemoteIp(remoteIp);

        // This is the "remoteIp@poolName" format that sendCBResponsePacket splits apart.
        String resId = remoteIp+"@"+poolName;

        WCPResponse res = new WCPResponse(reqid, resId);

        // The entry is stored before the servlet runs, so a response sent by the servlet can find
        // and clear it.
        cbRequestIdMap.put(reqid, resId);

        String status = null;
        WCPServlet servlet = null;

        if (WCPConfManager.isCBRequestLogsEnabled()) {
            logger.log(Level.INFO, "WCPCB--> CBRequest receiveed. servlet={0} reqid={1} poolName={2} remoteIp={3} sid={4}",
                    new Object[]{req.getURI(), reqid, poolName, remoteIp, sid});
        }
        long currTime = System.currentTimeMillis();
        try {
            servlet = WCPServletMapper.getServlet(req.getURI());
            if (servlet != null) {
                try {
                    servlet.wcpService(req, res);
                    status = "Success";
                } catch (Exception ex) {
                    status = "ServletException";
                    WCPStats.addWCPErrorStats(status, WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, ex.getMessage());
                    logger.log(Level.SEVERE,"WCPERR--> Exception in wcpService. reqid="+reqid+" remoteip="+remoteIp+" remoteservertype="+remoteServerType ,ex);
                    // The entry is still present only if no response for this reqid has gone
                    // through sendCBResponsePacket yet.
                    if (cbRequestIdMap.containsKey(reqid)) {
                        res.setResponseStr(status);
                        res.setResponseCode(500);
                        res.sendResponse();
                    }
                }
            } else {
                status = "ServletNotFound";
                WCPStats.servletNotFound(WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), remoteServerType, req.getURI(), remoteIp);
                res.setResponseStr(status);
                res.setResponseCode(404);
                res.sendResponse();
            }
        } catch (Exception ex) {
            WCPStats.addWCPErrorStats("handleWCPCBRequest", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, ex.getMessage());
            logger.log(Level.SEVERE,"WCPERR--> Error while checking servlet mapping; poolName="+poolName+" reqid="+reqid+" remoteip="+remoteIp+" remoteservertype="+remoteServerType+" sid="+sid ,ex);
        }
        finally {
            // Runs on every path after decoding, including when the outer catch has run.
            WCPStats.addWCPCBRequestHits(WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), remoteServerType, remoteIp, req.getURI(), status, System.currentTimeMillis()-currTime);
        }
    }

}
