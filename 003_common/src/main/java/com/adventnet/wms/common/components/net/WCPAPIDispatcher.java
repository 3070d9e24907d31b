/*
 * Static front end for the WCP client side: initialize() runs once to set up the UID generator,
 * register Influx stat key definitions, start the session manager and a SessionMonitor thread, and
 * create the shared maps. After that, named client connection pools are registered in connPoolMap
 * under connPoolLock, and each new pool is seeded from the seed list cached for its API or through
 * a seed refresh in WCPAdminUtil. The send and request methods look a pool up by name, check their
 * input, delegate to the pool and record error stats before rethrowing. Request ids of the form
 * pool@id@expiryMillis are split to check expiry and to ask the owning pool whether a request is
 * still valid. initialize() must succeed before anything else, because the maps exist only after
 * it does.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsUIDGenerator;
import com.adventnet.wms.common.components.net.callback.WCPCBListener;
import com.adventnet.wms.common.components.net.callback.WCPMetaListener;
import com.adventnet.wms.common.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.common.components.net.exception.WCPException;
import com.adventnet.wms.common.components.net.servlet.WCPFuture;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPServletMapper;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.timeoutlistener.WCPReqTimeOutListener;
import com.adventnet.wms.common.components.net.util.WCPAdminUtil;
import com.adventnet.wms.common.components.net.util.WCPPacket;
import com.adventnet.wms.common.components.net.util.WCPPacketizer;
import com.adventnet.wms.common.components.net.util.WCPUtil;
import com.adventnet.wms.common.exception.WMSException;
import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPAPIDispatcher {
    private static final Logger LOGGER = Logger.getLogger(WCPAPIDispatcher.class.getName());

    /**
     * Set to true only at the very end of a successful initialize(); the pool-creation, send and
     * request methods refuse to work while it is false.
     */
    private static boolean initialized = false;

    /**
     * Registry from pool name to pool. Each create path checks for the name and then adds it while
     * holding connPoolLock, so a name maps to the first pool built for it.
     */
    private static Hashtable<String, WCPClientConnPool> connPoolMap;
    /**
     * Serving mode per API name, written by setServingMode and read by getServingMode, which falls
     * back to a system property for APIs not in the map.
     */
    private static Hashtable<String, String> servingModeMap;
    /**
     * Makes the "look up, then create and put" step in both createWCPConnPool variants atomic, so
     * two callers with the same pool name cannot both build a pool.
     */
    private static ReentrantLock connPoolLock = new ReentrantLock();
    /**
     * Proxy settings are read only by the config-based createWCPConnPool, so they affect pools
     * created after setProxy is called.
     */
    private static boolean isProxyEnabled = false;
    private static String proxyHost = null;
    private static int proxyPort = -1;
    private static Proxy proxy = null;

    /**
     * Last seed list set per API name by setSeedsListForAllConnPool; a pool created later for the
     * same API starts from this list instead of asking for a refresh.
     */
    private static Hashtable<String, List<String>> apiSeedsMap;

    /**
     * Synchronized and idempotent: a second call only logs and returns true. If the session
     * manager fails to start, it returns false, leaves the maps null and initialized false, and a
     * later call runs the UID and stats setup again.
     */
    public synchronized static boolean initialize() {
    	if (initialized) {
    		LOGGER.warning("[WCP] WCPApiDispatcher already initialised prd");
    		return true;
    	}

    	try {
    		// Any exception from the UID generator setup is ignored, so initialization goes on to
    		// the stats and session manager steps.
    		WmsUIDGenerator.initialize(100L, 2L);
    	} catch (Exception e) {
    	}
    	initInfluxStatsConf();

        if (!WCPSessionManager.initialize()) {
            return false;
        }

        new SessionMonitor().start();

        // The maps are created only after the session manager has started, so every map-based
        // method depends on a successful initialize().
        connPoolMap = new Hashtable<>();
        servingModeMap = new Hashtable<>();
        apiSeedsMap=new Hashtable<>();
        initialized = true;
        
        LOGGER.info("[WCPAPIDispatcher - Initialized!!]");

        return initialized;
    }
    /**
     * Valid only after initialize(), because servingModeMap is created there. A null apiName or a
     * mode that WCPUtil rejects is logged and reported as false without changing the map.
     */
    public static boolean setServingMode(String apiName, String servingMode) {
		if (WCPUtil.isValidServingMode(servingMode) && apiName != null) {
			LOGGER.info("HB--> setServingMode. apiName=" + apiName + " servingMode=" + servingMode);
			servingModeMap.put(apiName, servingMode);
			return true;
		} else {
			LOGGER.severe("Invalid apiName or servingMode. apiName=" + apiName + " servingMode=" + servingMode);
			return false;
		}
	}
    public static boolean loadServlets(Properties servletProps) {
        return WCPServletMapper.loadServlets(servletProps);
    }

    /**
     * Builds one key definition per stats measurement name and hands all of them to StatsConf.
     * StatsDB is started only if loading those definitions succeeds; otherwise stats stay off and
     * initialization still continues.
     */
    private static void initInfluxStatsConf() {
    	Hashtable<String, String> stats = new Hashtable<>();
		stats.put("wcp_clientconn",
				"[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientconn\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\",\"connstatus\",\"reason\"],[\"ip\"],[\"connecttime\",\"onconnect\",\"onclose\",\"connlife\"]]");
		stats.put("wcp_clientlivestats",
				"[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientlivestats\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\"],[\"ip\"],[\"connections\",\"optimalconn\",\"bqrate\",\"bqsize\",\"response_handler_qsize\",\"meta_queue_size\"]]");
		stats.put("wcp_clientdata",
				"[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientdata\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\",\"packet_type\",\"communication\"],[\"ip\"],[\"count\"]]");
		stats.put("wcp_listnr_time",
				"[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_listnr_time\",false,true,,,,true],[\"listener_action\",\"source\"],[],[\"time\"]]");
		stats.put("wcp_reconnect",
				"[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_reconnect\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\"],[\"sid\",\"ip\"],[\"reconnect_count\"]]");
		stats.put("wcp_clientdatasize",
				"[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientdatasize\",false],[\"prd\",\"apiname\",\"poolname\",\"remoteip\",\"status\"],[\"ip\"],[\"data_size\",\"count\"]]");
		stats.put("wcp_srv_hits",
				"[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_srv_hits\",false],[\"apiname\",\"prd\",\"remote_servertype\",\"remoteip\",\"servlet\",\"status\"],[\"ip\"],[\"count\",\"processtime\"]]");
		stats.put("wcp_servlet_notfound",
				"[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_servlet_notfound\",false],[\"apiname\",\"prd\",\"remote_servertype\",\"servlet\",\"remoteip\"],[\"ip\"],[\"count\"]]");
		stats.put("wcp_thread_close",
				"[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_thread_close\",false],[\"thread_name\",\"apiname\",\"prd\",\"poolname\",\"remoteip\",\"err_msg\"],[\"ip\",\"thread_info\"],[\"thread_life\",\"count\"]]");
		stats.put("wcp_error",
				"[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_error\",false],[\"error_type\",\"apiname\",\"prd\",\"poolname\",\"reason\"],[\"ip\"],[\"count\"]]");
		stats.put("wcp_req_timeout",
				"[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_req_timeout\",false],[\"poolname\",\"prd\",\"apiname\",\"remoteip\",\"servlet\"],[\"ip\"],[\"count\"]]");
		stats.put("wcp_request_time",
				"[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_request_time\",false],[\"apiname\",\"prd\",\"poolname\",\"servlet\",\"response_code\"],[\"ip\"],[\"totaltime\",\"count\"]]");
		stats.put("wcp_clientrtt",
				"[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_clientrtt\",false],[\"apiname\",\"prd\",\"poolname\",\"remoteip\",\"packet_type\"],[\"ip\"],[\"rtt\",\"count\"]]");
		stats.put("wcp_execution_time",
				"[[\"qos\",\"qos_wcp_api\",\"\",\"wcp_execution_time\",false],[\"handler\",\"apiname\",\"prd\",\"poolname\"],[\"ip\"],[\"execution_time\",\"count\"]]");
		if (StatsConf.loadStatsKeyDef(stats)) {
			StatsDB.initialize();
			LOGGER.info("[WCPAPIDispatcher - Influx Stats Initialized!!]");
		}
    }
    /**
     * Callback listeners are registered per context and meta listeners per API name; both
     * registrations are stored by WCPSessionManager, not here.
     */
    public static boolean registerCBListener(String context, WCPCBListener listnr) {
        return WCPSessionManager.registerCBListener(context, listnr);
    }

    public static boolean registerMetaListener(String apiName, WCPMetaListener listnr) {
        return WCPSessionManager.registerMetaListener(apiName, listnr);
    }

    /**
     * The deprecated overloads all funnel into the twelve-argument version. Missing values are
     * filled with a null admin URL, the build log "Unknown" and values read from WCPConfManager at
     * call time.
     */
    @Deprecated
    public static void createWCPConnPool(String poolName, String context, String prd, String apiName) throws Exception {
        createWCPConnPool(poolName, context, prd, apiName, null, "Unknown");
    }

    @Deprecated
    public static void createWCPConnPool(String poolName, String context, String prd, String apiName, String adminURL, String buildLog) throws Exception {
        createWCPConnPool(poolName, context, prd, apiName, adminURL, buildLog, WCPConfManager.getWCPIPQueueSize(), WCPConfManager.getNewConnectionThreshold());
    }

    @Deprecated
    public static void createWCPConnPool(String poolName, String context, String prd, String apiName, int queueSize, int newConnThreshold) throws Exception {
        createWCPConnPool(poolName, context, prd, apiName, null, "Unknown", queueSize, newConnThreshold);
    }

    @Deprecated
    public static void createWCPConnPool(String poolName, String context, String prd, String apiName, String adminURL, String buildLog, int queueSize, int newConnThreshold) throws Exception {
        createWCPConnPool(poolName, context, prd, apiName, adminURL, buildLog, queueSize, newConnThreshold, WCPConfManager.getWCPURI(), WCPConfManager.getWCPPort(), WCPConfManager.getWCPMaxDataPerConn(), WCPConfManager.getWCPMaxDataAddRetryCount());
    }

    @Deprecated
    public static void createWCPConnPool(String poolName, String context, String prd, String apiName, int queueSize, int newConnThreshold, String uri, int port, int maxDataPerConn, int maxDataAddRetryCount) throws Exception {
        createWCPConnPool(poolName, context, prd, apiName, null, "Unknown", queueSize, newConnThreshold, uri, port, maxDataPerConn, maxDataAddRetryCount);
    }

    /**
     * Legacy creation path. Unlike the config-based variant it never applies the proxy settings
     * and always registers security and seeds the pool. Checks run in a fixed order: initialized,
     * then a non-empty prd, then a non-empty build log.
     */
    @Deprecated
    public static void createWCPConnPool(String poolName, String context, String prd, String apiName, String adminURL, String buildLog, int ipQueueSize, int newConnThreshold, String uri, int port, int maxDataPerConn, int maxDataAddRetryCount) throws Exception {
        if (!initialized) {
        	WCPStats.addWCPErrorStats("CreateWCPConnPool Failed", apiName, prd, poolName, "WCP not initialized");
            throw new WMSException("WCP not initialized. poolName=" + poolName);
        }
        if (CommonUtil.isEmpty(prd)) {
            throw new WCPException("WCP: PRD is Empty for api=" + apiName + " poolname=" + poolName);
        }
        if (CommonUtil.isEmpty(buildLog)) {
            throw new WCPException("WCP: BLOG is Empty for api=" + apiName + " poolname=" + prd);
        }
        try {
            connPoolLock.lock();
            // If the name is already taken, the existing pool is kept and every new parameter is
            // ignored; only a log line records the call.
            if (connPoolMap.get(poolName) == null) {
                // The pool starts with an empty seed list; connections come later from setSeedList
                // or from the seed refresh below.
                WCPClientConnPool connPool = new WCPClientConnPool(poolName, new ArrayList(), context, prd, apiName, ipQueueSize, newConnThreshold, uri, port, maxDataPerConn, maxDataAddRetryCount);
                connPoolMap.put(poolName, connPool);
                WCPAdminUtil.setPrd(prd);
                WCPAdminUtil.registerSecurity(apiName, adminURL, buildLog);
                // The pool must already be in connPoolMap at this point, because setSeedList
                // throws for unknown pool names. A cached, non-empty seed list for the API is used
                // directly; otherwise WCPAdminUtil is asked to refresh seeds for this pool.
                List<String> seeds_list= apiSeedsMap.get(apiName);
                if(!CommonUtil.isEmpty(seeds_list))
                	setSeedList(poolName, seeds_list);
                else
                	WCPAdminUtil.refreshWCPDispatcherSeedsList(poolName, apiName, context);

                LOGGER.info("[WCP][New ConnectionPool Created] poolName=" + poolName + " context=" + context + " prd=" + prd + " apiName=" + apiName + " queueSize=" + ipQueueSize);
            } else {
                LOGGER.info("[WCP][ConnectionPool Already Created] poolName=" + poolName);
            }
        } catch (Exception e) {
        	// A failure is recorded as a stat and logged, then rethrown. If it happens after the
        	// put, the pool stays registered.
        	WCPStats.addWCPErrorStats("Excepton in CrreateConnPool", apiName, prd, poolName, e.getMessage());
            LOGGER.log(Level.SEVERE, "Error while creating connection poolName=" + poolName + "context=" + context + " prd=" + prd + " apiName=" + apiName + " queueSize=" + ipQueueSize, e);
            throw e;
        } finally {
            connPoolLock.unlock();
        }
    }

    /**
     * Config-based creation with the same checks and locking as the legacy path. It also copies
     * the proxy settings into the config before building the pool, and skips security registration
     * and seeding when the config is domain based.
     */
    protected static void createWCPConnPool(WCPClientConnPoolConfig conf) throws Exception {
        if (!initialized) {
        	WCPStats.addWCPErrorStats("CreateWCPConnPool Failed", conf.getApiName(), conf.getPrd(), conf.getPoolName(), "WCP not Initialized");
            throw new WMSException("WCP not initialized. poolName=" + conf.getPoolName());
        }
        if (CommonUtil.isEmpty(conf.getPrd())) {
            throw new WCPException("WCP: PRD is Empty for api=" + conf.getApiName() + " poolname=" + conf.getPoolName());
        }
        if (CommonUtil.isEmpty(conf.getBuildLog())) {
            throw new WCPException("WCP: BLOG is Empty for api=" + conf.getApiName() + " poolname=" + conf.getPoolName());
        }
        connPoolLock.lock();
        try {
            if (connPoolMap.get(conf.getPoolName()) == null) {
                // A Proxy object given to setProxy takes priority over a host and port pair; the
                // host and port are used only if no Proxy object was set.
                if (isProxyEnabled) {
                    if (proxy != null)
                        conf.setProxy(proxy);
                    else
                        conf.setProxy(proxyHost, proxyPort);
                }
                WCPClientConnPool connPool = new WCPClientConnPool(conf);
                connPoolMap.put(conf.getPoolName(), connPool);
                WCPAdminUtil.setPrd(conf.getPrd());
                if (!conf.isDomainBased()) {
                    WCPAdminUtil.registerSecurity(conf.getApiName(), conf.getAdminURL(), conf.getBuildLog());
                    List<String> seeds_list = apiSeedsMap.get(conf.getApiName());
                    if (!CommonUtil.isEmpty(seeds_list))
                        setSeedList(conf.getPoolName(), seeds_list);
                    else
                        WCPAdminUtil.refreshWCPDispatcherSeedsList(conf.getPoolName(), conf.getApiName(), conf.getContext());
                }

                LOGGER.info("[WCP][New ConnectionPool Created] poolName=" + conf.getPoolName() + " context=" + conf.getContext() + " prd=" + conf.getPrd() + " apiName=" + conf.getApiName() + " queueSize=" + conf.getIpQueueSize());
            } else {
                LOGGER.info("[WCP][ConnectionPool Already Created] poolName=" + conf.getPoolName());
            }
        } catch (Exception e) {
            WCPStats.addWCPErrorStats("Excepton in CrreateConnPool-config", conf.getApiName(), conf.getPrd(), conf.getPoolName(), e.getMessage());
            LOGGER.log(Level.SEVERE, "Error while creating connection poolName=" + conf.getPoolName() + "context=" + conf.getContext() + " prd=" + conf.getPrd() + " apiName=" + conf.getApiName() + " queueSize=" + conf.getIpQueueSize(), e);
            throw e;
        } finally {
            connPoolLock.unlock();
        }
    }
    /**
     * Rejects a call made before initialize(), an unknown pool name and an empty seed list; the ||
     * stops early, so connPoolMap is not read while uninitialized. The pool's manageConnections
     * does the actual connection work.
     */
    public static void setSeedList(String poolName, List<String> seeds) throws Exception {
        if (!initialized || connPoolMap.get(poolName) == null) {
            throw new WMSException("WCPConnPool Not Initialized!! poolname=" + poolName + " seeds=" + seeds);
        }
        if(CommonUtil.isEmpty(seeds)) {
        	throw new WMSException("empty seeds"+ poolName + " seeds=" + seeds);
        }
        connPoolMap.get(poolName).manageConnections(seeds);
    }

    /**
     * Caches the list for the API first, then applies it to every pool whose API name matches. An
     * empty list is still cached, but the first matching pool makes setSeedList throw, which ends
     * the loop. Pools created later for that API then see an empty cache and refresh their seeds
     * instead.
     */
    public static void setSeedsListForAllConnPool(String apiname, List<String> seedsList) throws Exception {
    	if(apiSeedsMap!=null)
    	    apiSeedsMap.put(apiname, seedsList);
        for (String connPoolName : connPoolMap.keySet()) {
        	if(connPoolMap.get(connPoolName).getApiName().equals(apiname))
                    setSeedList(connPoolName, seedsList);
        }	
    }
    
    /**
     * The pool name must already be registered, since the lookup result is used without a null
     * check.
     */
    @Deprecated
    public static void setNotifyHandlerPoolSize(String poolName, int corePoolSize, int maximumPoolSize) {
        connPoolMap.get(poolName).setNotifyHandlerPoolSize(corePoolSize, maximumPoolSize);
    }

    @Deprecated
    public static void setResponseHandlerPoolSize(String poolName, int corePoolSize, int maximumPoolSize) {
        connPoolMap.get(poolName).setResponseHandlerPoolSize(corePoolSize, maximumPoolSize);
    }
    
    /**
     * Same as the five-argument overload with no routing key.
     */
    public static void sendByteData(String poolName, int dataType, byte[] data, String metaInfo) throws Exception {
        sendByteData(poolName, dataType, data, metaInfo, null);
    }

    /**
     * Flags the payload as byte data and carries metaInfo in the header. metaInfo must not be
     * null, because Hashtable rejects null values.
     */
    public static void sendByteData(String poolName, int dataType, byte[] data, String metaInfo, String rkey) throws Exception {
        Hashtable<String, String> header = new Hashtable<>();
        header.put("x-wcp-byte-data", Boolean.toString(true));
        header.put("x-wcp-byte-data-meta-info", metaInfo);
        sendData(poolName, dataType, data, header, rkey, null);
    }

    /**
     * Uses data type 0 when the caller gives none.
     */
    public static void sendData(String poolName, String data) throws Exception {
        sendData(poolName, 0, data);
    }

    /**
     * The string overloads encode the text as UTF-8 before calling the private sendData, so data
     * must be non-null here.
     */
    public static void sendData(String poolName, int dataType, String data) throws Exception {
        sendData(poolName, dataType, data.getBytes("UTF-8"), null, null, null);
    }

    public static void sendData(String poolName, int dataType, String data, String rkey) throws Exception {
        sendData(poolName, dataType, data.getBytes("UTF-8"), null, rkey, null);
    }

    public static void sendData(String poolName, int dataType, String data, ArrayList<String> rkeys) throws Exception {
        sendData(poolName, dataType, data.getBytes("UTF-8"), null, null, rkeys);
    }

    public static void sendData(String poolName, int dataType, String data, Hashtable<String, String> header) throws Exception {
        sendData(poolName, dataType, data.getBytes("UTF-8"), header, null, null);
    }

    /**
     * Common send path. It checks, in order, that WCP is initialized, that data is not null and
     * that the data size is within the limit, then builds a packet and hands it to the pool. Each
     * rejection records an error stat, using a null API name and prd when the pool is unknown.
     */
    private static void sendData(String poolName, int dataType, byte[] data, Hashtable<String, String> header, String rkey, ArrayList<String> rkeys) throws Exception {
        if (!initialized) {
        	WCPStats.addWCPErrorStats("sendData Failed", getApiName(poolName), getPrd(poolName), poolName, "WCP not initialized");
            throw new WMSException("WCP not Initialized. poolName=" + poolName);
        }
        if (data == null) {
        	WCPStats.addWCPErrorStats("sendData Failed", getApiName(poolName), getPrd(poolName), poolName, "Data is null");
            throw new WMSException("Data is null poolName=" + poolName);
        }
        // A payload exactly at the configured maximum size is accepted; only a larger one is
        // rejected.
        if (data.length > WCPConfManager.getWcpMaxAcceptableDataSize()) {
        	WCPStats.addWCPErrorStats("sendData Failed", getApiName(poolName), getPrd(poolName), poolName, "Data Size Exceeds");
            throw new WMSException("Data Size Exceeds. dataSize=" + CommonUtil.getMemSize(data.length) + " poolName=" + poolName);
        }
        // A header passed in by the caller is the same object that receives the routing keys
        // below, so the caller's Hashtable is modified.
        if (header == null) {
            header = new Hashtable<>();
        }

        // A non-empty rkeys list takes precedence over a single rkey, so passing both sends only
        // "rkeys"; with neither, no routing header is added.
        if (!CommonUtil.isEmpty(rkeys)) {
            header.put("rkeys", HttpDataWraper.getString(rkeys));
        } else if (!CommonUtil.isEmpty(rkey)) {
            header.put("rkey", rkey);
        }

        boolean sendPacketStatus = false;
        WCPPacket packet = null;
        WCPClientConnPool connPool = connPoolMap.get(poolName);
        try {
            if (connPool == null) {
                throw new WMSException("WCPConnPool Not Initialized. poolName=" + poolName);
            }
            packet = WCPPacketizer.getPacketFromData(-1L, 1, 0L, header, dataType, data);
            // The pool reports false when it could not send; the method treats this as having no
            // seeds and turns it into an exception, which the catch below handles.
            sendPacketStatus = connPool.sendPacket(packet);
            if (!sendPacketStatus) {
            	throw new WMSException("SendData failed due to empty seeds. poolName=" + poolName);
            }
        } catch (Exception ex) {
            // Every failure, including a missing pool and the empty-seeds case, is logged and
            // counted. If a packet was already built, its payload is decoded as UTF-8 and returned
            // to the session manager as an error message. The exception is always rethrown.
            LOGGER.log(Level.SEVERE, "WCPERR--> poolName=" + poolName, ex);
            WCPStats.addWCPErrorStats("SendData-Failed", getApiName(poolName), getPrd(poolName), poolName, ex.getMessage());
            if (connPool != null && packet != null) {
                WCPSessionManager.returnErrorMsg(connPool.getApiName(), connPool.getContext(), poolName, packet.getPacketType(), new String(packet.getPayLoadData(), "UTF-8"), ex.getMessage());
            }
            throw ex;
        }
    }

    /**
     * Public entry point with no target IP; the private overload uses ip only in its log message.
     */
    public static WCPFuture sendRequest(String poolName, WCPRequest req, WCPResponseCBListener listener) throws Exception {
        return sendRequest(poolName, null, req, listener);
    }

    private static WCPFuture sendRequest(String poolName, String ip, WCPRequest req, WCPResponseCBListener listener) throws Exception {
        if (!initialized) {
        	WCPStats.addWCPErrorStats("sendRequest Failed", getApiName(poolName), getPrd(poolName), poolName, "WCP not initialized");
            throw new WMSException("WCP not Initialized. poolName=" + poolName);
        }
        if (req == null) {
        	WCPStats.addWCPErrorStats("sendRequest Failed", getApiName(poolName), getPrd(poolName), poolName, "WCPRequest is null");
            throw new WMSException("WCPRequest is null. poolName=" + poolName);
        }

        WCPFuture future = null;
        try {
            WCPClientConnPool connPool = connPoolMap.get(poolName);
            if (connPool == null) {
                throw new WMSException("WCPConnPool Not Initialized. poolName=" + poolName);
            }
            // The future comes straight from the pool, and how the response reaches the listener
            // is left to the pool.
            future = connPool.sendRequest(req, listener);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "WCPERR--> poolname=" + poolName + " ip=" + ip + " reqUri=" + req.getURI(), ex);
            WCPStats.addWCPErrorStats("SendRequest-Failed", getApiName(poolName), getPrd(poolName), poolName, ex.getMessage());
            throw ex;
        }

        return future;
    }

    /**
     * Unlike sendData, this skips the initialized check and the error stats: an unknown pool name
     * returns false, and otherwise the pool's own result for the given remote IP is returned.
     */
    public static boolean sendPacket(String poolName, String remoteIp, WCPPacket packet) throws Exception {
        if (connPoolMap.containsKey(poolName)) {
            return connPoolMap.get(poolName).sendPacket(packet, remoteIp);
        }
        return false;
    }

    @Deprecated
    public static boolean setMaxDataPerConn(String poolName, int maxDataPerConn) {
        if (connPoolMap.get(poolName) != null) {
            connPoolMap.get(poolName).setMaxDataPerConn(maxDataPerConn);
            return true;
        }
        return false;
    }

    @Deprecated
    public static boolean setMaxDataAddRetryCount(String poolName, int maxDataAddRetryCount) {
        if (connPoolMap.get(poolName) != null) {
            connPoolMap.get(poolName).setMaxDataAddRetryCount(maxDataAddRetryCount);
            return true;
        }
        return false;
    }

    /**
     * The third '@'-separated part of reqId is the expiry in epoch milliseconds. For example, with
     * "p1@r9@1000" at time 2000 the result is true, and at time 1000 it is false because the
     * comparison is strict. A null id, fewer than three parts or a non-numeric expiry is logged
     * and treated as expired.
     */
    public static boolean isWCPReqExpired(String reqId){
        try{
            String[] splt = reqId.split("@");
            long expTime = Long.parseLong(splt[2]);
            if (System.currentTimeMillis() > expTime) {
                return true;
            } else {
                return false;
            }
        }catch (Exception ex){
            LOGGER.log(Level.WARNING,"[WCP] Error inside isWCPReqExpired reqid="+reqId,ex);
            return true;
        }
    }

    /**
     * Only expired ids are handled. If the pool named in the first part exists, the request named
     * in the second part is invalidated in that pool and the id is dropped from the timeout
     * tracker; otherwise the id is touched so tracking continues. The first exception stops
     * processing of the remaining ids, and the result is always true.
     */
    public static boolean invalidateWCPRequest(ArrayList<String> list) {
        try {
            Iterator<String> itr = list.iterator();
            while (itr.hasNext()) {
                String id = itr.next();
                String[] splt = id.split("@");
                long expTime = Long.parseLong(splt[2]);
                if (System.currentTimeMillis() > expTime) {
                    if (connPoolMap.get(splt[0]) != null) {
                        connPoolMap.get(splt[0]).invalidateWCPRequest(splt[1]);
                        WCPReqTimeOutListener.TRACKER.remove(expTime, id);
                    } else {
                        //pool is not available now, keep tracking the request
                        WCPReqTimeOutListener.TRACKER.touch(expTime, id);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "[WCP] Error while invalidating WCPRequest", ex);
        }
        return true;
    }

    /**
     * Returns false when the request has expired, when its pool is unknown or when the id cannot
     * be parsed. Otherwise the pool decides based on the second part of the id.
     */
    public static boolean isValidRequest(String reqId) {
        try {
            String[] splt = reqId.split("@");
            long expTime = Long.parseLong(splt[2]);
            if (System.currentTimeMillis() > expTime || connPoolMap.get(splt[0]) == null) {
                return false;
            }
            return connPoolMap.get(splt[0]).isValidRequest(splt[1]);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "[WCP] Error inside isValidRequest reqId=" + reqId, ex);
        }
        return false;
    }

    /**
     * These pool-name lookups return null for an unknown pool instead of throwing.
     */
    public static List<String> getSeedsList(String poolName) {
        if (connPoolMap.containsKey(poolName)) {
            return connPoolMap.get(poolName).getSeedList();
        }
        return null;
    }
    
    public static List<String> getSeedsListForApi(String apiName) {
        if (apiSeedsMap.containsKey(apiName)) {
            return apiSeedsMap.get(apiName);
        }
        return null;
    }
    public static String getServingMode(String apiName) {
    	// A mode set through setServingMode always wins. The fallback reads the property on every
    	// call, and any value other than a case-insensitive "true" gives "RW".
    	if (servingModeMap.containsKey(apiName)) {
			return servingModeMap.get(apiName);
		}
		// if not set, fall back to the application's read-only mode setting
		return (Boolean.parseBoolean(System.getProperty("app.readonly.mode")) ? "RO" : "RW");
	}

    public static String getApiName(String poolName) {
        if (connPoolMap.containsKey(poolName)) {
            return connPoolMap.get(poolName).getApiName();
        }
        return null;
    }

    public static String getPrd(String poolName) {
        if (connPoolMap.containsKey(poolName)) {
            return connPoolMap.get(poolName).getPrd();
        }
        return null;
    }

    /**
     * Returns -1 for an unknown pool, so callers can tell a missing pool from an empty queue,
     * which reports 0.
     */
    public static long getWCPQStats(String poolName) {
        if (connPoolMap.containsKey(poolName)) {
            return connPoolMap.get(poolName).getLiveBQSize();
        }
        return -1;
    }

    public static Hashtable<String, Integer> getWCPResponseQueueSize(String poolName) {
        if (connPoolMap.containsKey(poolName)) {
            return connPoolMap.get(poolName).getResponseQueueSize();
        }
        return null;
    }

    /**
     * Returns the registry itself rather than a copy, so callers in the package see and can change
     * the live pool map.
     */
    protected static Hashtable<String, WCPClientConnPool> getConnPoolMap() {
        return connPoolMap;
    }

    /**
     * Logs a warning and returns null for a pool that has not been created.
     */
    public static WCPClientConnPoolConfig getConnPoolConfig(String poolName) {
        if(!connPoolMap.containsKey(poolName)) {
            LOGGER.warning("WCPWARN--> Connection pool not created; PoolName="+poolName);
            return null;
        }
        return connPoolMap.get(poolName).getConnPoolConfig();
    }

    /**
     * Both proxy setters only turn proxying on, and only pools created afterwards through the
     * config-based createWCPConnPool use the new settings.
     */
    public static void setProxy(String host, int port) {
        isProxyEnabled = true;
        proxyHost = host;
        proxyPort = port;
    }

    public static void setProxy(Proxy proxyObj) {
        isProxyEnabled = true;
        proxy = proxyObj;
    }
}
