/*
 * Runs one client-side WCP connection over a WebSocket, owned by a WCPClientConnPool. connect()
 * builds the socket URL from pool settings. onMessage() hands incoming packets to the pool or
 * session manager and queues an ack for each one it handles. poll() picks the next bytes to send
 * in this order: pending acks, then the pause check, then a stored failed packet, then callback
 * responses or data packets, and it also decides idle and redirect closes. onClose() either
 * reconnects after a delay or removes the connection from the pool. close() only raises a flag,
 * which poll() acts on later.
 */
package com.adventnet.wms.common.components.net.connection;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.adventnet.wms.common.components.net.WCPClientConnPool;
import com.adventnet.wms.common.components.net.WCPConfManager;
import com.adventnet.wms.common.components.net.WCPSessionManager;
import com.adventnet.wms.common.components.net.exception.WCPException;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.util.WCPConstants;
import com.adventnet.wms.common.components.net.util.WCPPacket;
import com.adventnet.wms.common.components.net.util.WCPPacketizer;

import java.net.Proxy;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPBIOClientConn extends WCPConnection {

    private Logger logger = Logger.getLogger(WCPBIOClientConn.class.getName());
    private  WCPWebSocketV13 websocket;
    private  String poolName = null;
    /**
     * Outgoing data queue handed in by the caller; poll() waits on it for up to its time argument.
     */
    private  ArrayBlockingQueue<WCPPacket> dataQueue;
    /**
     * Acks queued by sendAck() from onMessage(). poll() drains this queue before anything else,
     * even while paused or after close() was called.
     */
    private  LinkedBlockingQueue<WCPPacket> ackQueue = new LinkedBlockingQueue<WCPPacket>();
    /**
     * Replaced in the constructor by the queue the caller passes, so addCBResponsePacket() appends
     * to that shared queue.
     */
    private  LinkedBlockingQueue<WCPPacket> cbResponseQueue = new LinkedBlockingQueue<WCPPacket>();
    /**
     * Counts packets poll() has sent from either queue. An even value makes poll() try
     * cbResponseQueue before dataQueue.
     */
    private  AtomicInteger rr_index = new AtomicInteger(0);
    /**
     * Set by close(). The next poll() that reaches the data path closes the socket, and onClose()
     * then skips reconnecting.
     */
    private  boolean manualClose = false;
    /**
     * -1 means no reconnect window is running. onClose() stamps the first close of a streak, and
     * any received message resets it.
     */
    private  long retryTime = -1;
    /**
     * Drives the 6 s redirect close and the configured idle close in poll(). Every send and
     * onConnect() refresh it.
     */
    private  long recentPacketSentTime;
    private byte[] failedPacket = null;
    private  boolean retryFailedPacket = false;
    /**
     * Counts consecutive storeFailedPacket() calls. poll() clears it once it reaches the normal
     * send path with no retry pending, so a packet gets its first send plus at most 3 retries.
     */
    private  int retryFailedPacketCount = 0;
    /**
     * Set by a redirect control packet. From then on poll() stops taking from dataQueue and closes
     * the connection after 6 s without a send.
     */
    private boolean isRedirectEnabled = false;
    private boolean isPolling = false;
    private boolean isPaused = false;
    /**
     * Counts closes caused by connect exceptions since the last successful onConnect(); onClose()
     * compares it with 12.
     */
    private AtomicInteger connRefusedRetryAttempt = new AtomicInteger(0);

    /**
     * Connects at the end of construction, so a failed connect surfaces as a WCPException from the
     * constructor. The message id passed to the superclass is 0.
     */
    public WCPBIOClientConn(String prd, String apiName,String poolName, String remoteIp,
            String sid, WCPClientConnPool connPool, ArrayBlockingQueue<WCPPacket> bq, LinkedBlockingQueue<WCPPacket> cbResponseQueue, int connNum) throws Exception {
        super(prd, apiName, remoteIp, 0, sid, connPool);
        dataQueue = bq;
        this.poolName = poolName;
        this.cbResponseQueue = cbResponseQueue;
        retryTime = -1;
        recentPacketSentTime = System.currentTimeMillis();
        connect();
    }

    /**
     * The URL has the form
     * <ws|wss>://<remoteIp>:<port><uri>?source=<apiName>-<prd>&sid=<sid>&setup=<setup or default>,
     * followed by the optional context and prd, then pname, serving mode and the connect time.
     * source stays empty when apiName is null, and sid must be non-null because it is trimmed.
     */
    public void connect() throws WCPException
    {
        try
        {
            connectionTime = System.currentTimeMillis();
            String protocol = "ws://";
            if(WCPConfManager.isSSLEnabled())
            {
                protocol = "wss://";
            }
            int port = connPool.getPort();
            String uri =  connPool.getURI();
            String setup =  connPool.getSetup();
            String context =  connPool.getContext();
            // This local shadows the field and holds only the query fragment.
            String poolName =  "&pname="+connPool.getPoolName();
            String source = "";
            String cntx = "";
            String prdId = "";
            String setupName= "";
            String servingMode = "&x-req-origin-servingmode="+WCPAPIDispatcher.getServingMode(connPool.getApiName());
            if(context != null)
            {
                cntx = "&context="+context;
            }
            if(prd != null)
            {
                prdId = "&prd="+prd;
            }
            if(apiName != null)
            {
                source = apiName+"-"+prd;
            }
            if(!CommonUtil.isEmpty(setup))
            {
                setupName = "&setup="+setup;
            }
            else
            {
                setupName = "&setup=default";
            }
            String connOriginTime = "&connect-origin-time="+System.currentTimeMillis();
            // Clears the close reason so that setCloseReason(), which keeps only the first reason,
            // can record one for this new socket.
            reason=null;
            websocket = new WCPWebSocketV13(""+protocol+remoteIp+":"+port+uri+"?source="+source+"&sid="+sid.trim()+setupName+cntx+prdId+poolName+servingMode+connOriginTime,this);
            websocket.connect();
        }
        catch(Exception e)
        {
            throw new WCPException(e);
        }

    }

    @Override
    public void onConnect() {
        // A successful connect ends the refused-connection streak. Refreshing the send time keeps
        // poll() from treating the new socket as idle at once.
        connRefusedRetryAttempt.set(0);
        recentPacketSentTime = System.currentTimeMillis();
        addConnStats("conn_onconnect","client-onconnect");
        logger.info("[WCP][New Client Connection Established]["+poolName+"]["+remoteIp+"]["+sid+"]");
    }

    @Override
    public void onMessage(byte[] data) {
        // Any received message proves the link works, so the reconnect window in onClose() starts
        // fresh on the next close.
        if (retryTime != -1) {
            retryTime = -1;
        }
        try
        {
            WCPPacket packet = WCPPacketizer.getDataFromPacket(data);

            // Data that yields no packet is ignored and gets no ack.
            if(packet == null)
            {
                return;
            }
            int packetType = packet.getPacketType();

            // Each handled packet type except 2 queues an ack carrying the packet's id and type.
            // The ack only goes out on a later poll() call.
            switch(packetType)
            {
                case 3:
                    WCPStats.addWCPClientData(prd,apiName,poolName,remoteIp,"meta","msg_received");
                    connPool.processWCPMetaData(remoteIp, packet);
                    sendAck(packet.getPacketId(), 3);
                    break;
                case 4:
                    WCPStats.addWCPClientData(prd,apiName,poolName,remoteIp,"notify","msg_received");
                    connPool.processWCPNotifyData(remoteIp,packet);
                    sendAck(packet.getPacketId(), 4);
                    break;
                // Control payload 5 opens a pool connection to the redirectip header and marks
                // this one redirected. Payload 6 only opens that extra connection, and payload 1
                // pauses non-ack sending. Every control packet is counted and acked.
                case 5:
                    if(packet.getPayLoadType() == 5) {
                        connPool.createConnection(packet.getHeader("redirectip"));
                        logger.info("ARBINFO--> REDIRECT poolName="+this.poolName +" rediectIp="+packet.getHeader("redirectip")+" currentIp="+this.remoteIp+" sid="+this.sid);
                        this.isRedirectEnabled = true;
                    }else if(packet.getPayLoadType() == 6) {
                        connPool.createConnection(packet.getHeader("redirectip"));
                        logger.info("ARBINFO--> ADDCONN poolName="+this.poolName +" rediectIp="+packet.getHeader("redirectip")+" currentIp="+this.remoteIp+" sid="+this.sid);
                    }else if(packet.getPayLoadType() == 1) {
                        this.isPaused = true;
                        logger.info("ARBINFO--> Connection is paused. poolName="+this.poolName +" rediectIp="+packet.getHeader("redirectip")+" currentIp="+this.remoteIp+" sid="+this.sid);
                    }
                    WCPStats.addWCPClientData(prd,apiName,poolName,remoteIp,"control","msg_received");
                    sendAck(packet.getPacketId(), 5);
                    break;
                case 8:
                    WCPStats.addWCPClientData(prd,apiName,poolName,remoteIp,"response","msg_received");
                    // The reqid header is the composite id built in poll() case 7, which the pool
                    // uses to find the waiting request.
                    String id = (String) packet.getHeaderAsTable().get("reqid");
                    connPool.receiveResponse(id, packet);
                    sendAck(packet.getPacketId(), 8);
                    break;
                case 14:
                    WCPStats.addWCPClientData(prd,apiName,poolName,remoteIp,"cb-request","msg_received");
                    WCPSessionManager.handleWCPCBRequest(poolName,prd,remoteIp,packet.getHeaderAsTable(),sid,packet.getPayLoadData());
                    sendAck(packet.getPacketId(), 14);
                    break;
                // Received acks are not acked back. For payload types 1 and 7 the code records the
                // receipt and, when the packet carries a net-in time other than -1, a round-trip
                // time from it; any other payload type is counted as an error.
                case 2:
                        try
                        {
                            int payLoadType = packet.getPayLoadType();
                            switch(payLoadType)
                            {
                                case 1 : case 7:
                                    WCPStats.addWCPClientData(prd,apiName,poolName,remoteIp,WCPConstants.PacketType.getPacketTypeString(payLoadType),"ack_received");
                                    if(packet.getNetInTime() != -1)
                                    {
                                        WCPStats.addWCPClientRTT(prd,apiName,poolName,remoteIp,WCPConstants.PacketType.getPacketTypeString(payLoadType),System.currentTimeMillis() - packet.getNetInTime());
                                    }
                                    break;
                                default :
                                    WCPStats.addWCPErrorStats("WCPBIOCLientConn.onMessage",apiName,prd,poolName,"INVALID_ACK_PACKET_TYPE_RECEIVED_IN_CLIENT");
                                    break;
                            }
                        }
                        catch(Exception e){}
                        break;
                default :

                    // Unknown types reach the catch below, where they are counted and logged; no
                    // ack is sent.
                    throw new WCPException("Invalid PacketType = "+packetType,poolName,sid);
            }
        }
        catch(Exception ex)
        {
            WCPStats.addWCPErrorStats("WCPBIOCLientConn.onMessage",apiName,prd,poolName,ex.getMessage());
            logger.log(Level.SEVERE,"WCPERR--> ["+poolName+"]["+remoteIp+"]["+sid+"]",ex);
        }
    }

    /**
     * Returns the next complete packet bytes to write, or null when nothing should be sent now.
     * time is the longest wait on dataQueue, in milliseconds.
     */
    public byte[] poll(long time)
    {
        WCPPacket packet = null;
        try
        {
            packet = ackQueue.poll();
            if(packet != null)//ACK BLOCK
            {
                recentPacketSentTime = System.currentTimeMillis();
                int payLoadType = packet.getPayLoadType();
                switch(payLoadType)
                {
                    // Only acks for the five packet types onMessage() acknowledges are sent. Any
                    // other ack is counted as an error and dropped, since it has already left the
                    // queue.
                    case 3 : case 4 : case 5 :
                    case 8 : case 14:
                        WCPStats.addWCPClientData(prd,apiName,poolName,remoteIp,WCPConstants.PacketType.getPacketTypeString(payLoadType),"ack_sent");
                        return packet.getCompletePacketData();
                    default :
                        WCPStats.addWCPErrorStats("WCPBIOCLientConn.poll",apiName,prd,poolName,"INVALID_ACK_PACKET_TYPE_SENT_FROM_CLIENT");
                        return null;

                }

            }
            else if (isPaused) {
                return null;
            }
            else if(retryFailedPacket && failedPacket != null)
            {
                byte[] data = failedPacket;
                retryFailedPacket = false;
                failedPacket = null;
                logger.info("[WCPBIOClientConn - Retrying FailedPacket]["+poolName+"]["+remoteIp+"]["+sid+"]");
                return data;
            }
            else
            {
                // Reaching this point means no retry is pending, so the consecutive-failure count
                // starts over.
                retryFailedPacketCount = 0;
                // The socket is closed here, not in close(), so a paused connection or one with
                // queued acks keeps its socket until poll() gets this far.
                if(manualClose)
                {
                    websocket.close();
                    return null;
                }
                // With data pending, the two queues take turns. For example, with rr_index at 4
                // the callback queue is tried first; after one send rr_index is 5, so the next
                // call with data waiting skips straight to dataQueue.
                if (dataQueue.isEmpty() || rr_index.get() % 2 == 0)
                {
                    packet = cbResponseQueue.poll();
                }
                // A redirected connection with nothing queued sleeps 2 s instead of waiting on
                // dataQueue.
                if (isRedirectEnabled && cbResponseQueue.size() == 0 && ackQueue.size() == 0) {
                    Thread.sleep(2000);
                }
                // isPolling is true only during this blocking wait, which limits
                // interruptWriteThread() to that window.
                if(!isRedirectEnabled && packet == null)
                {
                    isPolling = true;
                    packet = dataQueue.poll(time, TimeUnit.MILLISECONDS);
                    isPolling = false;
                }
                if(packet != null)
                {
                    rr_index.incrementAndGet();
                    long currTime = System.currentTimeMillis();
                    long pcktId = packetId.incrementAndGet();
                    
                    // x-bq-intime is the time spent queued. For example, a packet queued at 1000
                    // ms and polled at 1250 ms gets "250".
                    packet.addHeader("x-bq-intime", Long.toString(currTime-packet.getQueueInTime()));
                    packet.setPacketId(pcktId);
                    packet.setQTime(System.currentTimeMillis()-packet.getQueueInTime());;
                    recentPacketSentTime = System.currentTimeMillis();
                    packet.addHeader("time",Long.toString(currTime));
                    packet.setNetInTime(System.currentTimeMillis());
                    int packetType = packet.getPacketType();
                    switch(packetType)
                    {
                        // The request id becomes pool@ip@sid@original, and the original is kept in
                        // x-wcp-reqid. For example, pool "p", host "h", sid "s" and reqid "42"
                        // give "p@h@s@42". The pool maps that id to this host so a later response
                        // can be matched.
                        case 7:
                            String reqId = packet.getHeader("reqid");
                            packet.addHeader("x-wcp-reqid", reqId);
                            reqId = poolName+"@"+remoteIp+"@"+sid+"@"+reqId;
                            packet.addHeader("reqid",reqId);
                            connPool.setRemoteip(reqId,remoteIp);
                            WCPStats.addWCPClientData(prd,apiName,poolName,remoteIp,"request","msg_sent");
                            break;
                       case 1: case 15:
                            WCPStats.addWCPClientData(prd,apiName,poolName,remoteIp,WCPConstants.PacketType.getPacketTypeString(packetType),"msg_sent");
                            break;
                        // A packet of any other type has already been removed from its queue, so
                        // it is counted as an error and not sent.
                        default:
                            WCPStats.addWCPErrorStats("WCPBIOCLientConn.Poll",apiName,prd,poolName,"INVALID_PACKET_TYPE_SENT_FROM_CLIENT");
                            return null;
                    }
                    return packet.getCompletePacketData();
                }
                else if(packet == null)
                {
                    // A redirected connection closes after more than 6 s without a send. close()
                    // only sets the flag, so the socket itself closes on a later poll().
                    if(isRedirectEnabled && ((System.currentTimeMillis() - recentPacketSentTime) > 6*1000))
                    {
                        logger.info("HB--> ARB Close. queueSize="+dataQueue.size()+" connectionCount="+connPool.getConnectionCount()+" sid="+this.sid);
                        reason = "RedirectClose";
                        close();
                    }
                    // Idle closing needs both the configured idle time to pass and the pool to say
                    // this is not its last connection, so the pool keeps at least one.
                    if(((System.currentTimeMillis() - recentPacketSentTime) >  WCPConfManager.getWCPMaxConnIdelTime() ) && !connPool.isLastConnection()  && !connPool.isLastConnection())
                    {
                        logger.info("HB--> Idle Connection CLose. queueSize="+dataQueue.size()+" connectionCount="+connPool.getConnectionCount()+" sid="+this.sid+" isARBClose="+isRedirectEnabled);
                        reason = "ConnIdle";
                        close();
                    }
                }
            }
        }
        catch (InterruptedException e)
        {

        }
        catch(Exception ex)
        {
            // Other errors are counted and logged, and poll() returns null so the caller can poll
            // again.
            WCPStats.addWCPErrorStats("WCPBIOCLientConn.Poll",apiName,prd,poolName,ex.getMessage());
            logger.log(Level.SEVERE,"WCPERR-- Error inside poll ["+poolName+"]["+remoteIp+"]["+sid+"]",ex);
        }
        return null;
    }

    /**
     * The first close of a streak stamps retryTime. After 12 refused connects, if the pool is not
     * domain-based and its seed list size is not 1, the connection leaves the pool; a connection
     * that was not redirected also reports its IP as refused. Otherwise it reconnects after 5 s
     * when close() was not called and the streak is younger than the configured maximum retry
     * time, and it leaves the pool once that time is exceeded.
     */
    @Override
    public void onClose() {
        try
        {
            addConnStats("conn_onclose",reason);
            if (retryTime == -1) {
                retryTime = System.currentTimeMillis();
            }

            if(websocket.isConnectException()) {
                connRefusedRetryAttempt.incrementAndGet();
            }

            // For example, the 12th close caused by a connect exception, with a pool of three seed
            // hosts, removes this connection instead of retrying.
            if (connRefusedRetryAttempt.get() >= 12 && !connPool.isDomainBased() && connPool.getSeedList().size() != 1) {
                if(this.isRedirectEnabled) {
                    connPool.removeConnFromPool(remoteIp, sid);
                } else {
                    connPool.addConnRefusedIP(remoteIp);
                    connPool.removeConnFromPool(remoteIp, sid);
                }
            }
            else {
                // retryTime stays fixed across reconnects until a message arrives, so repeated
                // failures use up one shared retry window.
                if (!manualClose && (System.currentTimeMillis() - retryTime) < WCPConfManager.getWCPMaxRetryTime())
                {
                    try
                    {
                        try
                        {
                            Thread.sleep(5000);
                        }catch(Exception e){}
                        logger.info("[WCPBIOClientConn - Reconnecting]["+poolName+"]["+remoteIp+"]["+sid+"]");
                        WCPStats.addWCPConnReconnect(prd,apiName,poolName,remoteIp,sid);
                        connect();
                    }
                    catch(Exception e)
                    {

                    }
                }else {
                    connPool.removeConnFromPool(remoteIp, sid);
                }
            }

        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"WCPBIOClientConn - onClose poolName="+ this.getPoolName()+" ip="+this.getRemoteIP(),ex);
        }
    }

    /**
     * Sets the flag only. poll() closes the socket on its next pass through the data path, and
     * onClose() sees the flag and does not reconnect.
     */
    @Override
    public void close() throws Exception {

        manualClose = true;


    }

    public String getPoolName()
    {
        return poolName;
    }

    public int getConnectionStatus()
    {
        return websocket.getConnectionStaus();
    }

    @Override
    public boolean isAlive() {

        return websocket.isOpen();
    }

    /**
     * Builds an ack packet (packet type 2) that carries the acked id and type. put() on this
     * unbounded queue does not block.
     */
    public void sendAck(long packetId, int packetType) throws Exception
    {
        WCPPacket ackPacket = WCPPacketizer.getPacketFromData(packetId, 2, packetType);
        ackQueue.put(ackPacket);
    }

    /**
     * The first three failures store data for poll() to resend and record its size under
     * "failure". A fourth consecutive failure clears the stored packet, resets the count and
     * records the size under "drop". actual_size goes to the stats, while the logged length is
     * data.length.
     */
    public void storeFailedPacket(byte[] data, long actual_size, Exception ex)
    {
        if(retryFailedPacketCount >= 3)
        {
            logger.info("[Exception][WCPBIOClientConn - WebSocketV13][Dropping FailedPacket]["+poolName+"]["+remoteIp+"]["+sid+"]["+ex.getMessage()+"]["+data.length+"]");
            WCPStats.addWCPDataSizeStats(prd,apiName,poolName,remoteIp,"drop",actual_size);
            retryFailedPacket = false;
            failedPacket = null;
            retryFailedPacketCount = 0;
            return;
        }
        logger.info("[Exception][WCPBIOClientConn - WebSocketV13][Storing FailedPacket]["+poolName+"]["+remoteIp+"]["+sid+"]["+ex.getMessage()+"]");
        WCPStats.addWCPDataSizeStats(prd,apiName,poolName,remoteIp,"failure",actual_size);
        this.failedPacket = data;
        this.retryFailedPacket = true;
        ++retryFailedPacketCount;
    }

    public void punchWCPDataSizeStats(long size,String status)
    {
        WCPStats.addWCPDataSizeStats(prd,apiName,poolName,remoteIp,status,size);
    }

    /**
     * Adds to the queue given to the constructor; poll() sends these when its turn rule picks that
     * queue.
     */
    public void addCBResponsePacket(WCPPacket packet)
    {
        cbResponseQueue.add(packet);
    }

    /**
     * Interrupts the writer only while poll() is blocked on dataQueue, so the interrupt ends that
     * wait.
     */
    @Override
    public void interruptWriteThread()
    {
        if(isPolling) {
            websocket.interruptWriteThread();
        }
    }

    protected boolean isAckQueueEmpty(){
        return this.ackQueue.isEmpty();
    }

    protected boolean isPaused() {
        return this.isPaused;
    }

    protected void pauseDataStream() {
        this.isPaused = true;
    }

    protected void resumeDataStream() {
        this.isPaused = false;
    }

    /**
     * Has the same effect as resumeDataStream(): both clear the pause flag.
     */
    protected void startDataStream() {
        this.isPaused = false;
    }

    /**
     * When there is no pool, reports no proxy; the getters below return null or -1 for the same
     * case.
     */
    public boolean isProxyEnabled() {
        if(this.connPool != null) {
            return this.connPool.isProxyEnabled();
        }
        return false;
    }

    public String getProxyHost() {
        if(this.connPool != null) {
            return this.connPool.getProxyHost();
        }
        return null;
    }

    public int getProxyPort() {
        if(this.connPool != null) {
            return this.connPool.getProxyPort();
        }
        return -1;
    }

    public Proxy getProxy() {
        if(this.connPool != null) {
            return this.connPool.getProxy();
        }
        return null;
    }

    /**
     * Needs a non-null pool, because the pool supplies the custom-auth flag used to look up the
     * token for apiName.
     */
    protected String getAccessToken() {
        return WCPConfManager.getAccessToken(apiName, connPool.isCustomAuth());
    }

}
