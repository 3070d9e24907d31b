/*
 * Manages a pool of client connections for one pool name, either one connection per seed IP or up
 * to a configured number of connections to a single domain, and routes traffic through them.
 * Outgoing packets go into one bounded queue shared by every connection, or into a per-IP callback
 * queue when a target IP is given. Responses, notifications and metadata coming back from
 * connections are handed to three handlers by packet type. Pending requests are held as futures
 * keyed by request id until a response or a timeout removes them. Connections are created lazily
 * on first send, when the shared queue passes a threshold, or on seed updates, and refused IPs are
 * blocked for five minutes.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.components.net.callback.WCPCBMetaHandler;
import com.adventnet.wms.common.components.net.callback.WCPCBNotifyHandler;
import com.adventnet.wms.common.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.common.components.net.callback.WCPResponseHandler;
import com.adventnet.wms.common.components.net.connection.WCPBIOClientConn;
import com.adventnet.wms.common.components.net.connection.WCPConnection;
import com.adventnet.wms.common.components.net.servlet.WCPFuture;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.timeoutlistener.WCPReqTimeOutListener;
import com.adventnet.wms.common.components.net.util.WCPAdminUtil;
import com.adventnet.wms.common.components.net.util.WCPPacket;
import com.adventnet.wms.common.components.net.util.WCPPacketizer;
import com.adventnet.wms.common.components.net.util.WCPSessionIDGenerator;
import com.adventnet.wms.common.components.net.util.WCPUtil;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class will manage the client connections to Ip/Host/Domain
 * It also will be responsible for sending requests and receiving responses through the connection. 
 */

public class WCPClientConnPool {	
	
	private static Logger logger = Logger.getLogger(WCPClientConnPool.class.getName());
	
	/**
	 * Starts at -1 and is only ever raised by setMaxRatePerConn, which keeps the largest value
	 * seen.
	 */
	private long maxRatePerConn = -1;
	
	private List<String> seedsList;
	/**
	 * Maps each seed IP to the session id of its connection; an IP with no entry has no registered
	 * connection, and domain-based connections never appear here.
	 */
	private Hashtable<String, String> ipSidMap;
	/**
	 * Session id to connection, for both seed and domain modes; its size is the live connection
	 * count.
	 */
	private Hashtable<String, WCPConnection> sidConnMap;
	
	private WCPCBMetaHandler metaHandler;
	private WCPCBNotifyHandler notifyHandler;
	private WCPResponseHandler responseHandler;
	/**
	 * Per-IP (or per-domain) packet queues handed to connections at creation; entries are created
	 * once and kept across reconnects.
	 */
	private Hashtable<String, LinkedBlockingQueue<WCPPacket>> cbResposeQueue;

	/**
	 * Post-incremented on each creation and passed to the new connection, so the first connection
	 * gets 0; it is never decremented here.
	 */
	private int connCount = 0;
	private String poolName = null;
	private String prd = null;
	private String setup = null;
	private String apiName = null;
	private String context = null;
	private String uri = null;
	private String domain = null;
	private boolean isDomainBased = false;
	private boolean isCustomAuth = false;
	private int port = 0;
	/**
	 * Shared-queue size above which sendPacket tries to open one more connection.
	 */
	private int maxDataPerConn = 0;
	/**
	 * Request id to the future returned by sendRequest, shared with the response, timeout and
	 * invalidation paths.
	 */
	private Hashtable<String, WCPFuture> wcpRequestMap;
	private ArrayBlockingQueue<WCPPacket> dataQueue;//single queue for connPool will be shared across connections of a poolName.
	/**
	 * Count of packets put on the shared queue since the last getBqStats call.
	 */
	private AtomicLong bqRate;
	private WCPClientConnPoolConfig conf = null;
	
	/**
	 * IP to the epoch-millisecond time until which new connections to it are refused.
	 */
	private Map<String, Long> connRefusedIPS = new Hashtable<String, Long>();
	
	/**
	 * Session ids of domain connections; its size is compared with the configured maximum before
	 * creating another.
	 */
	private ArrayList<String> domainSidList;
	
	/**
	 * The threshold is a percentage of the queue size: newConnThreshold 80 with ipQueueSize 1000
	 * gives 80*1000/100 = 800, and integer division truncates, so 50 with 3 gives 1.
	 * maxDataAddRetryCount is not used, conf stays null so the proxy getters return their
	 * defaults, handler pool sizes are left as the handlers set them, and no connection is opened
	 * until the first send.
	 */
	public WCPClientConnPool(String poolName, List<String> seedsList, String context, String prd, String apiName, int ipQueueSize, int newConnThreshold, String uri, int port, int maxDataPerConn, int maxDataAddRetryCount) throws Exception {
		this.prd = prd;
		this.uri = uri;
		this.context = context;
		this.apiName = apiName;
		this.poolName = poolName;
		this.seedsList = seedsList;
		this.port = port;
		this.maxDataPerConn = newConnThreshold*ipQueueSize/100;
		this.bqRate = new AtomicLong();
		this.dataQueue = new ArrayBlockingQueue<WCPPacket>(ipQueueSize);
		this.ipSidMap = new Hashtable<String, String>();
		this.sidConnMap = new Hashtable<String, WCPConnection>();
		this.wcpRequestMap = new Hashtable<String, WCPFuture>();
		this.cbResposeQueue = new Hashtable<String, LinkedBlockingQueue<WCPPacket>>();
		this.domainSidList = new ArrayList<String>();
		
		this.metaHandler = new WCPCBMetaHandler(this);
		this.metaHandler.start();

		this.notifyHandler = new WCPCBNotifyHandler(this,ipQueueSize);
		this.responseHandler = new WCPResponseHandler(this,ipQueueSize);

		logger.info("[WCP - New WCPConnPool Created] poolname="+this.poolName+" seedsMap="+this.seedsList+" context="+context+" api="+this.apiName+" prd="+this.prd+" port="+this.port);
	}
	
	public WCPClientConnPool(WCPClientConnPoolConfig conf) throws Exception {
		this.conf = conf;
		// The config gets a back reference to this pool before any field is read from it.
		this.conf.setConnPool(this);
		this.prd = this.conf.getPrd();
		this.uri = this.conf.getUri();
		this.setup = this.conf.getSetup();
		this.context = this.conf.getContext();
		this.apiName = this.conf.getApiName();
		this.poolName = this.conf.getPoolName();
		this.seedsList = this.conf.getSeeds();
		this.domain = this.conf.getDomain();
		this.port = this.conf.getPort();
		this.maxDataPerConn = this.conf.getNewConnThreshold()*this.conf.getIpQueueSize()/100;
		this.bqRate = new AtomicLong();
		this.isDomainBased = this.conf.isDomainBased();
		this.isCustomAuth = this.conf.isCustomAuth();
		this.dataQueue = new ArrayBlockingQueue<WCPPacket>(this.conf.getIpQueueSize());
		this.ipSidMap = new Hashtable<String, String>();
		this.sidConnMap = new Hashtable<String, WCPConnection>();
		this.wcpRequestMap = new Hashtable<String, WCPFuture>();
		this.cbResposeQueue = new Hashtable<String, LinkedBlockingQueue<WCPPacket>>();
		this.domainSidList = new ArrayList<String>();
		this.metaHandler = new WCPCBMetaHandler(this);
		this.metaHandler.start();
		this.notifyHandler = new WCPCBNotifyHandler(this,this.conf.getIpQueueSize());
		this.responseHandler = new WCPResponseHandler(this,this.conf.getIpQueueSize());
		this.setNotifyHandlerPoolSize();
		this.setResponseHandlerPoolSize();
		// Domain-based pools open their first connection eagerly; seed-based pools wait for the
		// first sendPacket or manageConnections call.
		if(this.isDomainBased){
			this.createConnections();
		}
		logger.info("[WCP - New WCPConnPool Created] poolname="+this.poolName+" seedsMap="+this.seedsList+" context="+context+" api="+this.apiName+" prd="+this.prd+" port="+this.port+" domain="+this.domain+" isDomainBased="+this.isDomainBased);
	}
	
	public WCPClientConnPoolConfig getConnPoolConfig(){
		return this.conf;
	}
	public boolean isDomainBased(){
		return this.isDomainBased;
	}
	public boolean isCustomAuth(){
		return this.isCustomAuth;
	}
	
	public synchronized void setResponseHandlerPoolSize(int corePoolSize, int maximumPoolSize){
		this.responseHandler.setPoolSize(corePoolSize, maximumPoolSize);
	}
	
	public synchronized void setNotifyHandlerPoolSize(int corePoolSize, int maximumPoolSize){
		this.notifyHandler.setPoolSize(corePoolSize, maximumPoolSize);
	}
	
	public synchronized void setResponseHandlerPoolSize(){
		this.responseHandler.setPoolSize(this.conf.getResponseCorePoolSize(), this.conf.getResponseMaximumPoolSize());
	}
	
	public synchronized void setNotifyHandlerPoolSize(){
		this.notifyHandler.setPoolSize(this.conf.getNotifyCorePoolSize(), this.conf.getNotifyMaximumPoolSize());
	}
	
	public long getResponseHandlerQueueSize(){
		return this.responseHandler.getQueueSize();
	}

	/**
	 * Asks every connection whose IP dropped out of newSeeds to close, then swaps in the new list
	 * and tries to open at most one connection to a seed that has none; map entries are removed
	 * only through removeConnFromPool.
	 */
	public void manageConnections(List<String> newSeeds) throws Exception{
		
		logger.info("HB--> receivedSeeds. newSeeds="+newSeeds);
		List<String> removedIps = getRemovedIpsList(newSeeds, this.ipSidMap);
		for(String removedIp : removedIps){
			logger.info("HB--> closing unapprovedConnection. ip="+removedIp+" sid="+this.ipSidMap.get(removedIp));
			closeUnapprovedConns(this.ipSidMap.get(removedIp));
		}
		this.seedsList = newSeeds;
		createConnections();
		logger.info("HB--> updatedSeeds. seedsList="+this.seedsList);
	}
	
	/**
	 * Set difference of registered IPs minus new seeds: registered {a, b, c} with newSeeds {b, d}
	 * gives [a, c].
	 */
	private List<String> getRemovedIpsList(List<String> newSeeds, Hashtable<String, String> ipSidMap){
		List<String> removedIpsList = new ArrayList<String>();
		List activeIpsList = new ArrayList(ipSidMap.keySet());
		activeIpsList.removeAll(newSeeds);
		removedIpsList.addAll(activeIpsList);
		return removedIpsList;
	}
	
	private synchronized void createConnections() throws Exception{
		// creates at most one new connection per call.
		if(!this.isDomainBased) {
			// Seeds are tried in list order; an IP that already has a session is skipped, and a
			// false result (blocked or not connected within the wait) moves on to the next seed.
			for(String ip : this.seedsList){
				try {
					logger.fine("HB--> trying to createConnection. poolName="+this.poolName+" ip="+ip);
					if((this.ipSidMap.get(ip) == null)) {
						if(this.createConnection(ip)) {
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		}else{
			// In domain mode exactly one attempt is made while below the configured maximum, and
			// failures propagate to the caller.
			if(this.domainSidList.size() < this.conf.getMaxConn()){
				this.createConnection(this.domain);
			}
		}
	}
	
	/**
	 * Returns true only when the new connection reports status 1 or 2 within about three seconds;
	 * in seed mode it refuses IPs outside seedsList, IPs already connected, and IPs still blocked.
	 */
	public synchronized boolean createConnection(String ip) throws Exception{
		boolean isConnectionMade = false;
		
		if(!this.isDomainBased) {
			if(!this.seedsList.contains(ip)){
				logger.info("[WCP][createConnection] failed. Ip not available in seedsList. Ip="+ip+" seedsList"+this.seedsList);
				return false;
			}
	
			if(this.ipSidMap.get(ip) != null){
				logger.info("[WCP][createConnection] failed. Connection already present. Ip="+ip);
				return false;
			}
			
			// An expired block is removed here, which lets a later addConnRefusedIP block the IP
			// again.
			if(connRefusedIPS.containsKey(ip)){
				Long blockedUntil = connRefusedIPS.get(ip);
				if(System.currentTimeMillis() < blockedUntil){
					logger.info("[WCP][createConnection] Trying to connect blocked poolName="+this.poolName+" ip="+ip+". remainingTime="+(blockedUntil-System.currentTimeMillis())+"ms");
					return false;
				}else{
					logger.info("[WCP][createConnection] unblocked poolName="+this.poolName+" ip="+ip);
					connRefusedIPS.remove(ip);
				}
			}
			
			try {
				WCPConnection conn;
				String sid = Long.toString(WCPSessionIDGenerator.getUUID());
				int connectionStatus;
				if(!cbResposeQueue.containsKey(ip))
					cbResposeQueue.put(ip, new LinkedBlockingQueue<WCPPacket>());
				// The connection gets the shared data queue plus this IP's callback queue.
				conn = new WCPBIOClientConn(this.prd, this.apiName, this.poolName, ip, sid, this, dataQueue, cbResposeQueue.get(ip), this.connCount++);
				// check connection is made for ip.
				for (int i = 0; i < 30; i++) {
					connectionStatus = ((WCPBIOClientConn) conn).getConnectionStatus();
					if (connectionStatus == 1 || connectionStatus == 2) {
						isConnectionMade =  true;
						break;
					}
					Thread.sleep(100);
				}

				// The connection is registered whether or not the status check succeeded; only the
				// return value reflects it.
				ipSidMap.put(ip, sid);
				sidConnMap.put(sid, conn);
				logger.info("HB--> ConnectionCreated. poolName="+this.poolName+" ip="+ip+" connectionCount="+this.sidConnMap.size());
			}catch (Exception ex) {
				WCPStats.addWCPErrorStats("WCPBIOClientConn.creation", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, ex.getMessage());
				logger.log(Level.SEVERE, "WCPERR--> Error while creating connection ip="+ip+" poolanme="+this.poolName,ex);
				// The error is counted and logged, then rethrown, and nothing is registered for
				// this IP.
				throw ex;
			}
		}else{
			// for domain based
			try {
				WCPConnection conn;
				String sid = Long.toString(WCPSessionIDGenerator.getUUID());
				int connectionStatus;
				if(!cbResposeQueue.containsKey(this.domain))
					cbResposeQueue.put(this.domain, new LinkedBlockingQueue<WCPPacket>());
				// When reached from createConnections, ip is this.domain, so the queue looked up
				// is the one ensured just above.
				conn = new WCPBIOClientConn(this.prd, this.apiName, this.poolName, ip, sid, this, dataQueue, cbResposeQueue.get(ip), this.connCount++);
				// check connection is made for ip.
				for (int i = 0; i < 30; i++) {
					connectionStatus = ((WCPBIOClientConn) conn).getConnectionStatus();
					if (connectionStatus == 1 || connectionStatus == 2) {
						isConnectionMade =  true;
						break;
					}
					Thread.sleep(100);
				}

				// Domain connections are tracked by session id only, since every one shares the
				// same target.
				domainSidList.add(sid);
				sidConnMap.put(sid, conn);
				logger.info("HB--> ConnectionCreated. poolName="+this.poolName+" domain="+this.domain+" connectionCount="+this.sidConnMap.size());
			}catch (Exception ex) {
				WCPStats.addWCPErrorStats("WCPBIOClientConn.creation - domain based", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, ex.getMessage());
				logger.log(Level.SEVERE, "WCPERR--> Error while creating connection. domain="+this.domain+" poolanme="+this.poolName,ex);
				throw ex;
			}
		}
		return isConnectionMade;
	}
	
	/**
	 * Called with an IP and session id; does nothing if the session is already gone, so repeated
	 * calls are harmless. The per-IP lock from WCPUtil is released in finally even if removal
	 * throws.
	 */
	public void removeConnFromPool(String ip,  String sid){
		try {
			synchronized (WCPUtil.getObjLock(ip)) {
				if(this.sidConnMap.containsKey(sid)){
					if(isDomainBased){
						this.domainSidList.remove(sid);
					}else{
						this.ipSidMap.remove(ip);
					}
					this.sidConnMap.remove(sid);
					logger.info("[WCP][Closed Connection Removed From ConnectionPool]["+this.poolName+"]["+ip+"]["+sid+"]["+this.ipSidMap+"]["+this.sidConnMap+"]["+this.domainSidList+"]["+isDomainBased+"]["+this.sidConnMap.size()+"]");
				}
			}
		}
		finally {
			WCPUtil.releaseObjLock(ip);
		}
	}
	
	/**
	 * A null session id means the IP had no connection; close errors are swallowed so
	 * manageConnections keeps closing the rest.
	 */
	private void closeUnapprovedConns(String sid){
		if(sid != null){
			try {
				closeConn(this.sidConnMap.get(sid), "UnapprovedConn");
			} catch (Exception e) {
			}
		}
	}
	
	private void closeConn(WCPConnection conn, String reason) throws Exception {
		if(conn == null)
			return;
		
		conn.setCloseReason(reason);
		conn.close();
	}
	
	/**
	 * An IP already in the map keeps its original deadline: refused at time t and again at t plus
	 * one minute, it still unblocks at t plus 300000 ms.
	 */
	public void addConnRefusedIP(String ip){
		// blocks the ip for five minutes
		if(connRefusedIPS.containsKey(ip) == false){
			logger.info("[WCP][addConnRefusedIP] ip="+ip);
			connRefusedIPS.put(ip, System.currentTimeMillis()+300000L);
		}
	}
	
	/**
	 * The id is split on "@" and fields 1 to 3 are used, so "p@h@s@r" yields ip h, sid s and reqid
	 * r. Only packets of type 8 for a known request are passed to the response handler; the future
	 * is not removed here.
	 */
	public void receiveResponse(String id, WCPPacket packet ){
		String[] data = id.split("@");
		String ip = data[1];
		String sid = data[2];
		String reqid = data[3];
		
		WCPFuture future = wcpRequestMap.get(reqid);
		if(future!=null){
			try{
				if(packet != null){
					if(packet.getPacketType() == 8){
						this.responseHandler.putData(this.poolName, ip, packet);	
					}
				}
			}catch (Exception ex) {
				logger.log(Level.SEVERE, "WCPWARN--> NotifyHandler PutData reqId="+reqid+" poolName="+this.poolName,ex);
				WCPStats.addWCPErrorStats("NotifyHandler.putData", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, ex.getMessage());
			}
		}else{
			logger.warning("[WCP][No WCPFutureObject]["+poolName+"][ip="+ip+"][sid="+sid+"][reqId="+reqid+"][servlet="+packet.getHeader("x-wcp-servlet-name")+"][Packet Headers="+packet.getHeaderAsTable()+"]");
		}
	}
	
	/**
	 * Builds a header table and a future, registers the future before sending so a fast response
	 * can find it, and hands the timeout tracker a key of poolName@reqId@expiry. Returns null
	 * after cancelling and removing the future when the packet could not be queued.
	 */
	public WCPFuture sendRequest(WCPRequest req, WCPResponseCBListener listener) throws Exception {
		String reqId = Long.toString(WCPSessionIDGenerator.getUUID());
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("reqid", reqId);
		ht.put("uri", req.getURI());
		WCPFuture future = new WCPFuture(req, null, listener, this.poolName);
		
		req.addHeader("x-wcp-reqid", reqId);
		req.addHeader("x-wcp-reqid-uuid", reqId);
		req.setReqId(reqId);

		// Routing key, timing and expiry headers are added only when both the routing key and the
		// URI are non-empty.
		if (CommonUtil.isEmpty(req.getRKey()) == false && CommonUtil.isEmpty(req.getURI()) == false) {
			ht.put("rkey", req.getRKey());
			ht.put("uri", req.getURI());
			ht.put("startime", System.currentTimeMillis()+ "");
			ht.put("requestimeout", String.valueOf(req.getTimeOutInMillis()));
			ht.put("expirytime",String.valueOf(req.getExpiryTime()));
		}
		
		wcpRequestMap.put(reqId, future);
		req.setOriginTime(System.currentTimeMillis());
		ht.put("x-wcp-req-exp-time", String.valueOf(req.getExpiryTime()));
		ht.put("x-wcp-req-origin-time", String.valueOf(req.getOriginTime()));
		
		WCPReqTimeOutListener.TRACKER.touch(req.getExpiryTime(), this.poolName+"@"+reqId+"@"+req.getExpiryTime());
		
		// The request is wrapped as a packet of type 7 with the header table.
		WCPPacket packet = WCPPacketizer.getPacketFromData(-1, 7, 0, ht, -1, req.getReqAsData());
		boolean result = sendPacket(packet);
        if(!result){
        	future = wcpRequestMap.remove(reqId);
        	future.cancel(true);
        	future = null;
        }
		return future;
	}
	
	public boolean sendPacket(WCPPacket packet) throws Exception{
		return sendPacket(packet, null);
	}
	
	/**
	 * With an ip, the packet goes to that IP's callback queue and the connection's writer is
	 * woken; true is returned even if the IP has no connection yet. Without one, it goes to the
	 * shared bounded queue.
	 */
	public boolean sendPacket(WCPPacket packet, String ip) throws Exception{
		if(!this.isDomainBased && CommonUtil.isEmpty(this.seedsList)){
			// The seed list is checked again after the refresh, and the send fails only if it is
			// still empty.
			WCPAdminUtil.refreshWCPDispatcherSeedsList(this.poolName, this.apiName, this.context);
			if(CommonUtil.isEmpty(this.seedsList)){
				WCPStats.addWCPErrorStats("SendPacket-Failed", this.apiName, this.prd, this.poolName,"SeedsEmpty");
				return false;
			}
		}
		// Covers the first send and the case where every connection has been removed.
		if(this.sidConnMap.size() == 0) {
			logger.info("HB--> first connection creation. poolName="+this.poolName);
			createConnections();
		}
		if(ip != null) {
			if(!cbResposeQueue.containsKey(ip))
				cbResposeQueue.put(ip, new LinkedBlockingQueue<WCPPacket>());
			cbResposeQueue.get(ip).add(packet);
			if(this.ipSidMap.containsKey(ip)) {
				String sid = this.ipSidMap.get(ip);
				if(this.sidConnMap.containsKey(sid)) {
					this.sidConnMap.get(sid).interruptWriteThread();
				}
			}
			return true;
		}
		packet.setQueueInTime(System.currentTimeMillis());
		// ArrayBlockingQueue.add throws IllegalStateException when the queue is full, so a full
		// queue reaches the caller as an exception rather than false.
		this.dataQueue.add(packet);
		setBqStats();
		// One extra connection is tried each time the queue is over the threshold: with
		// maxDataPerConn 800, queuing the 801st waiting packet triggers createConnections.
		if(this.dataQueue.size() > this.maxDataPerConn){
			logger.info("HB--> creating additional connection. queueSize reached maxDataPerConn. queueSize="+this.dataQueue.size()+" poolName="+this.poolName+"  ipSidMap="+this.ipSidMap+" sidConnMapSize= "+this.sidConnMap);
			createConnections();
		}
		return true;
	}

	/**
	 * Every non-null packet except type 1 goes to the meta handler; errors are counted and logged,
	 * never rethrown.
	 */
	public void processWCPMetaData(String ip, WCPPacket packet){
		try {
			if(packet != null){
				if(packet.getPacketType() != 1){
					this.metaHandler.putData(this.poolName, ip, packet);
				}
			}
		} catch (Exception ex) {
			WCPStats.addWCPErrorStats("processWCPMetaData", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, ex.getMessage());
			logger.log(Level.WARNING, "WCPWARN--> processWCPMetaData poolName="+this.poolName+" ip="+ip,ex);
		}
	}
	
	/**
	 * Only type 4 packets reach the notify handler; other types are ignored here.
	 */
	public void processWCPNotifyData(String ip, WCPPacket packet){
		try {
			if(packet != null){
				if(packet.getPacketType() == 4){
					this.notifyHandler.putData(this.poolName, ip, packet);
				}
			}
		} catch (Exception ex) {
			WCPStats.addWCPErrorStats("processWCPNotifyData", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, ex.getMessage());
			logger.log(Level.WARNING, "WCPWARN--> processWCPNotifyData poolName="+this.poolName+" ip="+ip,ex);
		}
	}

	public String getPoolName(){
		return this.poolName;
	}
	
	public String getContext(){
		return this.context;
	}
	public String getPrd(){
		return this.prd;
	}

	public String getApiName(){
		return this.apiName;
	}
	public String getSetup(){
		return this.setup;
	}
	public String getURI(){
		return this.uri;
	}
	public int getPort(){
		return this.port;
	}
	public List<String> getSeedList(){
		return this.seedsList;
	}
	
	private void setBqStats(){
		try {
			this.bqRate.incrementAndGet();
		} catch (Exception e) {
			logger.log(Level.FINE, "setBqStats", e);
		}
	}
	/**
	 * Read-and-reset, so each call returns the count since the previous call and the rate covers
	 * whatever interval the caller polls at.
	 */
	private long getBqStats(){
		try {
			return this.bqRate.getAndSet(0);
		} catch (Exception e) {
			return 0;
		}
	}
	public long getBqRatePerMin(){
		return getBqStats();
	}

	public long getLiveBQSize(){
		if(dataQueue != null) {
			return (long) dataQueue.size();
		}
		return 0;
	}

	/**
	 * Returns a new table of current sizes per queue key, empty if no queues exist yet.
	 */
	public Hashtable<String,Integer> getResponseQueueSize(){
		Hashtable<String, Integer> ht = new Hashtable<String, Integer>();
		if(this.cbResposeQueue != null) {
			for (String ip : this.cbResposeQueue.keySet()) {
				ht.put(ip, this.cbResposeQueue.get(ip).size());
			}
			return ht;
		}
		return ht;
	}

	public long getLiveConnCount(){
		return (long) sidConnMap.size();
	}

	/**
	 * Overrides the threshold computed from the config percentages.
	 */
	public void setMaxDataPerConn(int maxDataPerConn){
		this.maxDataPerConn = maxDataPerConn;
	}
	
	public void setMaxDataAddRetryCount(int maxDataAddRetryCount){
		//No need of this now;
	}
	
	/**
	 * Keeps the largest value ever set: with 500 stored, setting 300 leaves 500; the initial -1 is
	 * replaced by any non-negative value.
	 */
	public void setMaxRatePerConn(long maxData){
		this.maxRatePerConn = Math.max(maxData, this.maxRatePerConn);
	}
	
	public long getMaxRatePerConn(){
		return this.maxRatePerConn;
	}
	
	/**
	 * Hashtable.get throws on a null key, so an IP without a session ends up in the log here
	 * instead of reaching the caller.
	 */
	public void closeUnnecessaryConn(String ip){
		try {
			closeConn(this.sidConnMap.get(this.ipSidMap.get(ip)), "Unnecessary Connection");
		} catch (Exception e) {
			logger.log(Level.SEVERE,"WCPERR--> closeUnnecessaryConn poolName="+this.poolName+" ip="+ip,e);
		}
	}
	
	public WCPFuture removeWCPFutureObj(String reqid){
		return wcpRequestMap.remove(reqid);
	}
	
	/**
	 * Removing the future first means a second call for the same reqid finds nothing and does
	 * nothing; otherwise the future gets a 408 "request_timeout" response and the timeout is
	 * counted.
	 */
	public void invalidateWCPRequest(String reqid) {
		WCPFuture future = removeWCPFutureObj(reqid);
		if(future != null) {
			WCPResponse response = new WCPResponse(reqid, null);
			response.setResponseCode("408");
			response.setResponseStr("request_timeout");
			future.setResponse(response);
			logger.info("[WCP][WCPRequest Cancelled]["+this.poolName+"]["+future.getRequest().getURI()+"]["+future.getRequest().getRemoteIp()+"]["+reqid+"]");
			WCPStats.addWCPRequestTimeout(this.poolName, this.prd, this.apiName, future.getRequest().getRemoteIp(), future.getRequest().getURI());
		}
	}
	
	public boolean isValidRequest(String reqid) {
		return wcpRequestMap.containsKey(reqid);
	}
	
	/**
	 * Missing requests and any errors are ignored.
	 */
	public void setRemoteip(String reqId, String remoteIp) {
		try {
			if(wcpRequestMap.containsKey(reqId)) {
				wcpRequestMap.get(reqId).getRequest().setRemoteIp(remoteIp);
			}
		} catch (Exception e) {
		}
	}
	
	/////APIs to check whether connections are alive/////
	
	public int getConnectionCount() {
		// Counts only seed-mode connections, since domain connections are not in ipSidMap.
		return ipSidMap.size();
	}
	
	/**
	 * Returns false when no connections are registered.
	 */
	public boolean hasConnections() {
		boolean hasConnections = false;
		if(CommonUtil.isEmpty(this.sidConnMap) == false) {
			for(String sid : sidConnMap.keySet()) {
				hasConnections =  sidConnMap.get(sid).isAlive();
			}
		}
		return hasConnections;
	}
	
	public boolean isLastConnection() {
		boolean isLast;
		// Locks the Hashtable's own monitor, the same one its methods use, so the size is read
		// atomically.
		synchronized (this.sidConnMap) {
			isLast = this.sidConnMap.size()==1;
		}
		return isLast;
	}
	
	/**
	 * Counts connections whose isAlive is true; the snapshot can change while iterating.
	 */
	public int getAliveConnCount() {
		int aliveConn = 0;
		if(CommonUtil.isEmpty(this.sidConnMap) == false) {
			for(String sid : sidConnMap.keySet()) {
				aliveConn = sidConnMap.get(sid).isAlive() == true? aliveConn+1:aliveConn;
			}
		}
		return aliveConn;
	}
	
	/**
	 * Needs both mappings present; an IP with a stale session id reports false.
	 */
	public boolean isAlive(String remoteIp) {
		boolean isAlive = false;
		if(ipSidMap.containsKey(remoteIp) && sidConnMap.containsKey(ipSidMap.get(remoteIp))){
			isAlive = sidConnMap.get(ipSidMap.get(remoteIp)).isAlive();
		}
		return isAlive;
	}
	
    public boolean isProxyEnabled() {
    	// With the first constructor conf is null, so these proxy getters return false, null, -1
    	// and null.
    	if(this.conf != null) {
    		return this.conf.isProxyEnabled();
    	}
    	return false;
    }
    
    public String getProxyHost() {
    	if(this.conf != null) {
    		return this.conf.getProxyHost();
    	}
    	return null;
    }
    
    public int getProxyPort() {
    	if(this.conf != null) {
    		return this.conf.getProxyPort();
    	}
    	return -1;
    }
    
    public Proxy getProxy() {
    	if(this.conf != null) {
    		return this.conf.getProxy();
    	}
    	return null;
    }
	
}
