/*
 * Keeps process-wide WCP defaults in static fields: ports, queue sizes, timeouts, pool sizes and
 * logging switches. It also caches one access token per API name. A static initializer calls
 * initialize, which records the local host address. Token lookup has two paths. Domain-based
 * callers are answered by WCPSessionManager.getISCSign. All others get the cached token, or else
 * trigger a refresh through WCPAdminUtil.updateAccessToken. That refresh runs under a per-API lock
 * and is throttled to at most once every 10 seconds per API name.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.components.net.util.WCPAdminUtil;
import com.adventnet.wms.common.components.net.util.WCPUtil;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPConfManager {
	
	private static final Logger LOGGER = Logger.getLogger(WCPConfManager.class.getName());
	
	private static String serverIp = null;
	
	private static int wcpPort = 7070;
	private static boolean sslEnabled = false;
	private static String wcpURI = "/wcpapi";
	private static int wcpIPQueueSize = 1000;
	private static int wcpMaxDataPerConn = 300;

	private static int wcpMaxDataAddRetryCount = 3;
	private static int notifyHandlerCorePoolSize=1;
	private static int responseHandlerCorePoolSize =1;
	private static int notifyHandlerMaximumPoolSize=1;
	private static int responseHandlerMaximumPoolSize =1;
	/**
	 * Times here are in milliseconds; for example, 60 * 1000 gives 60000.
	 */
	private static long wcpMaxRetryTime = 60 * 1000;
  	private static long wcpMaxConnIdelTime = 180 * 1000;
  	private static long wcpMaxAckRetryTime = 30 * 1000;
  	private static int newConnectionThreshold = 30;
  	private static long requestTimeOutInMillis = 10 * 1000;
  	private static String wcpLBTechnique = "rr";

  	private static boolean isDebugLogsEnabled = false;
  	private static boolean isCBRequestLogsEnabled = false;

  	/**
  	 * 10 * 1024 * 1024 evaluates to 10485760.
  	 */
  	private static long wcpMaxAcceptableDataSize = (10 * 1024 * 1024);
  	
  	/**
  	 * After a successful WCPAdminUtil.updateAccessToken, getAccessToken reads the token back from
  	 * this map, so the token must have been placed here.
  	 */
  	private static Hashtable<String, String> accessTokenMap = new Hashtable<>();
  	/**
  	 * Holds the System.currentTimeMillis() value of the last successful refresh for each API name.
  	 * It drives the 10-second throttle and is written only after an update succeeds.
  	 */
  	private static Hashtable<String, Long> lastUpdatedAccesskeyTime = new Hashtable<>();
	
	static {
		initialize();
	}
	
	public static boolean initialize() {

		try {
			// If the lookup throws, the exception is dropped, serverIp keeps its previous value
			// (null on the first run), and initialize still logs and returns true.
			serverIp = InetAddress.getLocalHost().getHostAddress();
		} 
		catch (Exception ex) {

		}

		LOGGER.info("[WCP] WCP Conf Manager initialised successfully. ");
		return true;
	}

	public static int getWCPPort() {
		return wcpPort;
	}

	public static boolean isSSLEnabled() {
		return sslEnabled;
	}

	public static String getWCPURI() {
		return wcpURI;
	}

	public static int getWCPIPQueueSize() {
		return wcpIPQueueSize;
	}

	public static int getWCPMaxDataPerConn() {
		return wcpMaxDataPerConn;
	}

	public static int getNotifyHandlerCorePoolSize(){ return  notifyHandlerCorePoolSize; }

	public static int getNotifyHandlerMaximumPoolSize() {
		return notifyHandlerMaximumPoolSize;
	}

	public static int getResponseHandlerCorePoolSize(){  return responseHandlerCorePoolSize; }

	public static int getResponseHandlerMaximumPoolSize() {
		return responseHandlerMaximumPoolSize;
	}

	public static int getWCPMaxDataAddRetryCount() {
		return wcpMaxDataAddRetryCount;
	}

	public static String getWCPLBTechnique() {
		return wcpLBTechnique;
	}

	public static String getServerIp() {
		return serverIp;
	}

	public static void setWCPMaxRetryTimeInMillis(long maxRetryTime) {
		wcpMaxRetryTime = maxRetryTime;
	}

	public static long getWCPMaxRetryTime() {
		return wcpMaxRetryTime;
	}

	public static int getNewConnectionThreshold() {
		return newConnectionThreshold;
	}

	public static long getWCPMaxConnIdelTime() {
		return wcpMaxConnIdelTime;
	}

	public static long getWCPMaxAckRetryTime() {
		return wcpMaxAckRetryTime;
	}

	public static boolean isDebugLogsEnabled() {
		return isDebugLogsEnabled;
	}

	public static void setDebugLogStatus(boolean status) {
		isDebugLogsEnabled = status;
	}

	public static long getWcpMaxAcceptableDataSize() {
		return wcpMaxAcceptableDataSize;
	}

	public static void setWcpMaxAcceptableDataSize(long size) {
		wcpMaxAcceptableDataSize = size;
	}
	
	public static void setWCPRequestTimeOut(long timeOutInMillis) {
		LOGGER.info("HB--> setWCPRequestTimeOut="+timeOutInMillis+"ms");
		requestTimeOutInMillis = timeOutInMillis;
	}
	
	public static long getWCPRequestTimeOut() {
		return requestTimeOutInMillis;
	}
	
	public static void setAccessToken(String apiName, String accessToken) {
		accessTokenMap.put(apiName, accessToken);
	}
	
	/**
	 * Forces a refresh past the cache, but the 10-second throttle in the private getAccessToken
	 * still applies.
	 */
	public static void updateAccessToken(String apiName) {
		getAccessToken(apiName, true, false);
	}
	
	public static String getAccessToken(String apiName) {
		return getAccessToken(apiName, false, false);
	}

	public static String getAccessToken(String apiName, boolean isDomainBased) {
	    return getAccessToken(apiName, false, isDomainBased);
	}
	
	/**
	 * Example: a refresh succeeds at time T. A call at T+4000 returns the cached token even when
	 * forceUpdate is true, while a call at T+12000 refreshes again. If the update returns false,
	 * no timestamp is written and the method returns null, so the next call tries again. The
	 * finally block calls WCPUtil.releaseObjLock on every exit from the try block.
	 */
	private static String getAccessToken(String apiName, boolean forceUpdate, boolean isDomainBased) {
	    if(isDomainBased){
			return WCPSessionManager.getISCSign(apiName);
        }
		// A cache hit returns without taking any lock. forceUpdate skips only this check, not the
		// throttle below.
		if(!forceUpdate && accessTokenMap.containsKey(apiName)) {
			return accessTokenMap.get(apiName);
		}
		try {
			// skip refreshing if the token was updated within the last 10 seconds
			if(lastUpdatedAccesskeyTime.containsKey(apiName)) {
				long time = lastUpdatedAccesskeyTime.get(apiName);
				if((System.currentTimeMillis() - time) < 10000) {
					return accessTokenMap.get(apiName);
				}
			}
			// The time is checked again inside the lock. Threads that waited while another thread
			// refreshed then return the fresh token instead of refreshing a second time.
			synchronized (WCPUtil.getObjLock(apiName)) {
				if(lastUpdatedAccesskeyTime.containsKey(apiName)) {
					long time = lastUpdatedAccesskeyTime.get(apiName);
					if((System.currentTimeMillis() - time) < 10000) {
						return accessTokenMap.get(apiName);
					}
				}
				boolean isUpdated = WCPAdminUtil.updateAccessToken(apiName);
				if(isUpdated) {
					LOGGER.log(Level.INFO, "WCPAPI--> AccessToken updated successfully. apiName={0}", new Object[] {apiName});
					lastUpdatedAccesskeyTime.put(apiName, System.currentTimeMillis());
					return accessTokenMap.get(apiName);
				}
			}
		}
		catch (Exception ex) {
			// Exceptions are logged and turned into a null result rather than thrown.
			LOGGER.log(Level.SEVERE, "WCPAPI--> Exception while getting accessToken. apiName="+apiName, ex);
			return null;
		}
		finally {
			WCPUtil.releaseObjLock(apiName);
		}
		// Reached when WCPAdminUtil.updateAccessToken reports no update.
		return null;
	}
	
	public static boolean isCBRequestLogsEnabled() {
		return isCBRequestLogsEnabled;
	}
	 
	public static void enableCBRequestLogs() {
		LOGGER.info("WCP--> CBRequest Logs Enabled");
		isCBRequestLogsEnabled = true;
	}

	public static void disableCBRequestLogs() {
		LOGGER.info("WCP--> CBRequest Logs Disabled");
		isCBRequestLogsEnabled = false;
	}
}
