/*
 * Keeps one lazily created WebSocket connection from the agent to the WMS server and turns the
 * server's frames into acknowledgements, session ids and agent status. The constructor sets up the
 * NIO selector pools, data processor, event dispatcher and SSL client manager once. After that,
 * initializeConnectivity either registers a new session or resumes one using the uid and sid that
 * an ACKNOWLEDGEMENT message stored. Each connection gets its own DMSEventHandler, whose callbacks
 * pass responses into HandleResponse and pongs into handlePongResponse. On failure the handler
 * calls handleDisconnect or handleDisconnectWithOutDelay, which close the socket and reconnect on
 * a new thread. Agent state, retry time and the new-session flag are static state in
 * DMSStatusHandler, read by both classes.
 */
package com.zoho.agent.system.dms;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.NIONetDataProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.zoho.agent.framework.AgentNormTaskExecutor;
import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.agent.system.dms.status.AgentStatus;
import com.zoho.agent.system.dms.status.DMSStatusHandler;
import com.zoho.agent.system.dms.status.MType;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentCommunicationUtil;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DMSClient extends DMSStatusHandler {

    private static final Logger LOGGER = Logger.getLogger(DMSClient.class.getName());
    /**
     * Created by getInstance using double-checked locking; volatile, so a thread that sees a
     * non-null value also sees the fully constructed object.
     */
    private static volatile DMSClient dmsClient = null;
    /**
     * While true, initializeConnectivity only logs and opens nothing, even when a reconnect thread
     * calls it.
     */
    private static volatile boolean pauseDMSConnectivity = false;
    /**
     * Replaced on every initialize or reinitialize, so write, close and the liveness checks always
     * act on the most recent connection.
     */
    private WebSocketRequest request = null;
    /**
     * Both come from the server's ACKNOWLEDGEMENT message. A non-null sid makes
     * initializeConnectivity resume the session; clearOldSession nulls both, which forces a fresh
     * registration.
     */
    private String uid = null, sid = null;

    /**
     * Runs only once, through getInstance. When a DMS domain is already known, it points the
     * domain handler at the primary DC and marks the agent active before any socket exists.
     */
    private DMSClient() throws Exception {
        DMSStatusHandler.setCreateNewSession(false);
        if (AgentConstants.getDmsDomain() != null) {
            DMSDomainHandler.getInstance().setDmsDomain("primarydc");
            DMSDomainHandler.getInstance().setBothDCDmsDomain();
            resetStatusOnSuccess();
        }
        SelectorPoolFactory.init(443, 2);
        SelectorPoolFactory.init(80, 2, 0, 1);
        NIONetDataProcessor.initialize(2, 2);
        EventDispatcher.initialize(2);
        NioConfManager.discardPingInActiveConnection(false);
        // The domain list is set before initializeClientManager is called, so the SSL client
        // manager is built with it.
        SSLManager.setValidDomains(getValidDomains());
        LOGGER.log(Level.INFO, "[ WMS ] [ SETTING VALID DOMAINS ] [ {0} ]", getValidDomains());
        SSLManager.initializeClientManager();
        LOGGER.log(Level.INFO, "[ WMS ] [ CONNECTIVITY THREADS INITIALIZED IN CONSTRUCTOR ] ");
    }

    /**
     * If the constructor throws, the exception reaches the caller and dmsClient stays null, so the
     * next call tries construction again.
     */
    public static DMSClient getInstance() throws Exception {
        if (dmsClient == null) {
            synchronized (DMSClient.class) {
                if (dmsClient == null) {
                    dmsClient = new DMSClient();
                }
            }
        }
        return dmsClient;
    }

    /**
     * Reconnects after a 30-second pause. Any exception is logged rather than passed to the socket
     * callback that called this.
     */
    public static void handleDisconnect() {
        try {
            handleReconnect(true);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred in dms handle reconnect", e);
        }
    }

    public static void handleDisconnectWithOutDelay() {
        try {
            handleReconnect(false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[ WMS ] Exception in handle disconnect without delay error : {0}", e);
        }
    }

    /**
     * Work runs on a new thread so the calling callback returns at once. Close and reconnect sit
     * in separate try blocks, so a failed close, or an interrupted 30000 ms sleep, still goes on
     * to initializeConnectivity.
     */
    private static void handleReconnect(boolean delay) {
        new Thread(() -> {
            LOGGER.log(Level.INFO, "[ WMS ] [ RECONNECT] [ STOP THE WMSWORKER ]");
            try {
                getInstance().StopConnectivity();
                if (delay) {
                    Thread.sleep(30000);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "[ WMS ] Exception in Stop Connectivity error : {0}", e.getMessage());
            }
            LOGGER.log(Level.INFO, "[ WMS ] [ RECONNECT] [ WMSWORKER ] [STOPPED]");
            LOGGER.log(Level.INFO, "[ WMS ] [ RE-REGISTER ]");
            try {
                getInstance().initializeConnectivity();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "[ WMS ] Exception in Initialize connectivity error : {0}", e.getMessage());
                LOGGER.log(Level.SEVERE, "[ WMS ] [ RE-REGISTERATION FAILED ]");
            }
            LOGGER.log(Level.INFO, "[ WMS ] [ RECONNECT] [ thread ended ]");
        }).start();
    }

    private static boolean isPauseDMSConnectivity() {
        return pauseDMSConnectivity;
    }

    public static void setPauseDMSConnectivity(boolean pauseDMSConnectivity) {
        DMSClient.pauseDMSConnectivity = pauseDMSConnectivity;
    }

    /**
     * Returns false before the first initializeConnectivity, when request is still null.
     */
    public boolean isConnectionActive() {
        return request != null && !request.isInactive() && !request.isClosed();
    }

    /**
     * Synchronized on the singleton so concurrent reconnect threads cannot replace request while
     * another is still configuring it. The paused flag wins, then sid decides between a fresh
     * registration and a resume. Any exception, including a bad proxy port or a config lookup
     * failure, leads to handleDisconnect, so the attempt repeats after 30 s.
     */
    public void initializeConnectivity() {
        try {
            synchronized (this) {
                if (isPauseDMSConnectivity()) {
                    LOGGER.log(Level.SEVERE, "[WMS] Pausing the DMS Connection");
                } else if (sid == null) {
                    LOGGER.log(Level.INFO, "[ WMS ] [ INITIALIZE CONNECTIVITY ] ");
                    DMSEventHandler impl = new DMSEventHandler();
                    request = new WebSocketRequest(getWMSServer(), 443, impl);
                    // Empty frames are reported with the ping interval at 25. An empty response
                    // string is treated as a pong in HandleResponse.
                    request.invokePingFrame(true);
                    request.setNotifyEmptyFrame(true);
                    request.setPingInterval(25);
                    request.setRequestURI("/wsconnect");

                    if (AgentCommunicationUtil.isProxyNeeded()) {
                        // Integer.parseInt throws NumberFormatException when PROXY_PORT is missing
                        // or not numeric, which ends in the catch below and a delayed reconnect.
                        request.setProxy(AgentConfigCache.getConfigProperty("PROXY_HOST"), Integer.parseInt(AgentConfigCache.getConfigProperty("PROXY_PORT")), AgentConfigCache.getConfigProperty("PROXY_USERNAME"), AgentConfigCache.getConfigProperty("PROXY_PASSWORD"));
                    }

                    request.addParam("zuid", AgentConstants.getAgentID());
                    request.addParam("prd", AgentConfigCache.getConfigProperty("PRDID"));
                    request.addParam("config", "16");
                    JSONObject keyJson = new JSONObject();
                    // The key parameter is a JSON object holding apiKey and zsoid; zsoid is the
                    // string "-1" when ORGANIZATIONID is not configured.
                    keyJson.put("apiKey", AgentConstants.getRefreshToken());
                    keyJson.put("zsoid", AgentConfigCache.getConfigProperty("ORGANIZATIONID","-1"));
                    request.addParam("key", keyJson.toString());
                    String cluster = AgentConfigCache.getConfigProperty("XCLUSTER");
                    // The header is added only for a non-null, non-empty cluster value.
                    if(cluster!=null && !cluster.isEmpty()){
                    	request.addHeader("x-cluster", cluster);
                    }
                    request.connect();
                } else {
                    reinitializeConnectivity();
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while initializing the DMS connection", ex);
            handleDisconnect();
        }
    }
    
    /**
     * Resumes the stored session: it sends c=uid and i=sid in place of zuid, prd and config.
     * Whether to use a proxy comes from the PROXY property, not from isProxyNeeded. It has no
     * pause check of its own, so a direct call connects even while connectivity is paused.
     */
    public void reinitializeConnectivity() {
        try {
            synchronized (this) {
                LOGGER.log(Level.INFO, "[ WMS ] [ RE - INITIALIZE CONNECTIVITY ] ");
                DMSEventHandler impl = new DMSEventHandler();
                request = new WebSocketRequest(getWMSServer(), 443, impl);
                request.invokePingFrame(true);
                request.setNotifyEmptyFrame(true);
                request.setPingInterval(25);
                if (Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PROXY"))) {
                    request.setProxy(AgentConfigCache.getConfigProperty("PROXY_HOST"), Integer.parseInt(AgentConfigCache.getConfigProperty("PROXY_PORT")), AgentConfigCache.getConfigProperty("PROXY_USERNAME"), AgentConfigCache.getConfigProperty("PROXY_PASSWORD"));
                }

                request.setRequestURI("/wsconnect");
                request.addParam("c", uid);
                JSONObject keyJson = new JSONObject();
                keyJson.put("apiKey", AgentConstants.getRefreshToken());
                keyJson.put("zsoid", AgentConfigCache.getConfigProperty("ORGANIZATIONID","-1"));
                request.addParam("key", keyJson.toString());
                request.addParam("i", sid);
                String cluster = AgentConfigCache.getConfigProperty("XCLUSTER");
                if(cluster!=null && !cluster.isEmpty()){
                	request.addHeader("x-cluster", cluster);
                }
                request.connect();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while reinitializing the DMS connection", ex);
            handleDisconnect();
        }
    }

    /**
     * Skips the close when there is no socket or it is already closed, so repeated reconnect
     * threads can call this without harm.
     */
    private void StopConnectivity() {
        if (request != null && !request.isClosed()) {
            request.close();
        }
    }

    /**
     * Only the host gets the wss scheme; port 443 is passed separately to WebSocketRequest.
     */
    private String getWMSServer() {
        return "wss://" + AgentConstants.getWmsServer();
    }

    /**
     * An empty string means a pong. Otherwise the payload decodes to a list of Hashtable messages,
     * handled one at a time. Each message has its own try block, so one malformed entry is logged
     * and the rest are still processed.
     */
    @SuppressWarnings("unchecked")
    public void HandleResponse(String response) {
        if (response.isEmpty()) {
            LOGGER.log(Level.INFO, "[ WMS ] [ PONG RESPONSE ] [ RECEIVED ] ");   //No I18n
            handlePongResponse();
        } else {
            ArrayList resp = (ArrayList) HttpDataWraper.getObject(response);
            resp.forEach(value -> {
                try {
                    Hashtable msg = (Hashtable) value;

                    Hashtable dmsAck = new Hashtable();

                    // Only messages carrying seq are acknowledged, echoing it as s. Push messages
                    // with encdata also return encdata, the receive time and uid. They include
                    // lastclientmessage once pingServer has recorded a time, so it is nonzero.
                    if (msg.get("seq") != null) {
                        dmsAck.put("s", msg.get("seq"));
                        if (msg.get("encdata") != null) {
                            dmsAck.put("pushmsg_reqid", msg.get("encdata"));
                            dmsAck.put("pushmsg_intime", System.currentTimeMillis());
                            dmsAck.put("wmsid", uid);
                            if (DMSStatusHandler.getLastClientMsgTime() != 0) {
                                dmsAck.put("lastclientmessage", DMSStatusHandler.getLastClientMsgTime());
                            }
                        }
                        String dmsAckStr = HttpDataWraper.getString(dmsAck);
                        LOGGER.log(Level.INFO, "Ack : {0}", dmsAckStr);
                        // The acknowledgement goes out before mtype is examined, so failure and
                        // control messages with a seq are acknowledged too.
                        request.write(dmsAckStr);
                    }
                    // A missing mtype becomes the string "null", and parseInt throws. That is
                    // caught below after the acknowledgement has been written.
                    int mtype = Integer.parseInt(String.valueOf(msg.get("mtype")));

                    // Stores the session ids for later resumes. It also resets retry time to 0, so
                    // the next connect-error backoff in DMSEventHandler starts again at 15000 ms.
                    if (mtype == MType.ACKNOWLEDGEMENT.value) {
                        Hashtable<String, String> details = (Hashtable<String, String>) msg.get("msg");
                        uid = details.get("uid");
                        sid = details.get("sid");
                        DMSStatusHandler.setRetryTime(0);
                        resetStatusOnSuccess();
                    } else if (mtype == MType.EMPTY_KEY.value || mtype == MType.AUTH_FAIL.value) {
                        LOGGER.log(Level.INFO, "[WMS] Wms Authentication failure/Unauthorized user.");
                        setAgentState(AgentStatus.AUTH_FAILED.ordinal());
                    } else if (mtype == MType.DCSWITCH_RECONNECT.value || mtype == MType.SESSION_CLOSE.value) {
                        if(mtype == MType.DCSWITCH_RECONNECT.value){
                            LOGGER.log(Level.INFO, "[WMS] Re-Connect DC Switch");
                            clearOldSession();
                        } else {
                            LOGGER.log(Level.INFO, "[WMS] Web socket session closed");
                        }
                        AgentConstants.setDmsDomain(String.valueOf(msg.get("msg")));
                        DMSDomainHandler.getInstance().setDmsDomain("primarydc");
                        DMSStatusHandler.setCreateNewSession(true);
                    } else if(mtype == MType.DOS_BLOCK.value){
                        // Any value other than "temporary" counts as permanent; a missing b throws
                        // a NullPointerException that the per-message catch logs. Afterwards
                        // onDisconnect waits 60 s for DOS_TEMP and does not retry at all for
                        // DOS_PERM.
                        String blockType = (String) msg.get("b");
                        if(blockType.equals("temporary")){
                            LOGGER.log(Level.INFO, "[WMS] Wms DOS block temporary. Retrying after 1 min.");
                            setAgentState(AgentStatus.DOS_TEMP.ordinal());
                        } else {
                            LOGGER.log(Level.INFO, "[WMS] Wms DOS block Permanaent.");
                            setAgentState(AgentStatus.DOS_PERM.ordinal());
                        }
                    } else if(mtype == MType.SERVICE_DOWN.value){
                        setAgentState(AgentStatus.SERVICE_DOWN.ordinal());
                        LOGGER.log(Level.INFO, "[WMS] Service Down. Retrying after 5 min");
                    } else {
                        setAgentState(AgentStatus.ACTIVE.ordinal());
                        AgentTaskExecutor.handleWmsEvent(msg);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "error occurred while handling the response", e);                             //No I18n
                }
            });
        }
    }

    /**
     * Uses the both-domains string when it is non-empty, otherwise the WMS server. When PROXY is
     * true it appends a comma and the proxy host, so host list H with proxy P gives "H,P".
     */
    private String getValidDomains() {
        String domain = (AgentConstants.getDmsBothDomains() != null && !AgentConstants.getDmsBothDomains().isEmpty() ? AgentConstants.getDmsBothDomains() : AgentConstants.getWmsServer());
        if (Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PROXY"))) {
            domain += "," + AgentConfigCache.getConfigProperty("PROXY_HOST"); //No I18n
        }
        return domain;
    }

    public void shutDownAgentInFailure() {
        LOGGER.log(Level.INFO, "[WMS] Failure status has been updated. Shutdown access initiated.");
        AgentUtils.shutDownAgentOnError();
    }

    /**
     * Called from the constructor when a domain is known, and on ACKNOWLEDGEMENT. It clears the
     * primary-DC retry count and the new-session flag.
     */
    private void resetStatusOnSuccess() {
        DMSStatusHandler.setPrimaryDCRetryCount(0);
        DMSStatusHandler.setCreateNewSession(false);
        setAgentState(AgentStatus.ACTIVE.ordinal());
        setPrimaryDC(true);
    }

    public void pingServer() {
        try {
            if (request != null && request.isConnectionOpen()) {
                JSONObject data = new JSONObject();
                String zsoId = AgentConfigCache.getConfigProperty("ORGANIZATIONID");
                if(zsoId == null || "-1".equals(zsoId)){
                    request.write(data.put("msg", "I am alive").toString());
                } else {
                    JSONObject msg = new JSONObject();
                    msg.put("agent_msg", "I am alive");
                    msg.put("OWNER_ZUID", AgentConfigCache.getConfigProperty("OWNERZUID"));
                    long activeTaskCount = AgentNormTaskExecutor.getActiveTaskCount() + AgentTaskExecutor.getActiveTaskCount();
                    msg.put("ACTIVE_TASK", activeTaskCount);
                    msg.put("ZSOID", zsoId);
                    request.write(data.put("msg", msg).toString());
                }
                DMSStatusHandler.setLastClientMsgTime(System.currentTimeMillis());
                LOGGER.log(Level.INFO, "[WMS] [AGENT STATUS UPDATED] [SUCCESSFULLY]");
            } else {
                LOGGER.log(Level.INFO, "[WMS] [AGENT STATUS UPDATE] [FAILED]");
            }
        } catch (IOException | JSONException | NIOException e) {
            LOGGER.log(Level.SEVERE, "[WMS] [AGENT STATUS UPDATE] [FAILED] :: {0}", e.getMessage());
        }
    }

    /**
     * Marks the link alive and records the pong time. If no DMSReconnect instance exists, a helper
     * thread waits 10 s and starts one. It checks again after the sleep because another pong's
     * helper may have started it in the meantime.
     */
    void handlePongResponse() {
        setDmsConnected(true);
        setCreateNewSession(false);
        DMSStatusHandler.setLastPongTime(System.currentTimeMillis());
        if (DMSReconnect.getDmsReconnect() == null) {
            new Thread(() -> {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    LOGGER.log(Level.SEVERE, "[ ERROR DURING SLEEP ] [ STARTING ] [ RECONNECT ] [ THREAD ] ");
                }
                LOGGER.log(Level.INFO, "[ STARTING ] [ RECONNECT ] [ THREAD ] ");
                if (DMSReconnect.getDmsReconnect() == null && !DMSReconnect.isStarted.get()) {
                    DMSReconnect.isStarted.compareAndSet(false, true);
                    DMSReconnect.getInstance().execute();
                }
            }).start();
        }
    }
    
    /**
     * Nulling sid makes the next initializeConnectivity send a full registration instead of a
     * resume.
     */
    public void clearOldSession() {
        sid = null;
        uid = null;
    }
}
