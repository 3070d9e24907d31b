/*
 * Base connection type holding the identity fields, the pool, the packet-id counter, the close
 * reason and the lifetime tracking. Its callback and I/O methods are empty defaults meant to be
 * overridden. addConnStats() and setCloseReason() report connect and close events with the
 * connection's lifetime.
 */
package com.adventnet.wms.common.components.net.connection;

import com.adventnet.wms.common.components.net.WCPClientConnPool;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.util.WCPPacket;

import java.util.concurrent.atomic.AtomicLong;

public class WCPConnection 
{
    protected String remoteIp = null;
    /**
     * Counter that subclasses increment to number outgoing packets. It starts at 0 whatever msgId
     * the constructor receives.
     */
    protected AtomicLong packetId = null;
    protected WCPClientConnPool connPool;
    protected String sid;
    protected long connectionTime;
    /**
     * The first close reason recorded for the current socket, reported when the connection closes.
     */
    protected String reason = null;
    protected String prd = null;
    protected String apiName = null;
 
    public WCPConnection(String prd,String apiName,String ip,long msgId,String sid, WCPClientConnPool connPool)
    {
        this.prd = prd;
        this.apiName = apiName;
        remoteIp = ip;
        packetId = new AtomicLong(0);
        this.connPool = connPool;
        this.sid = sid;
        connectionTime = System.currentTimeMillis();
    }

    public String getRemoteIP()
    {
        return remoteIp;
    }

    public long getAvgMsgRecieveTime(){
        return 0;
    }

    public void setWCPConnPool(WCPClientConnPool connPool){
        this.connPool = connPool;
    }

    public void onConnect(){}

    public boolean writeData(WCPPacket packet) throws Exception{
        return false;
    }

    public void onMessage(byte[] data){}

    public void interruptWriteThread() {}

    public void onClose(){}

    public void close() throws Exception{}

    /**
     * Defaults to not alive until a subclass overrides it.
     */
    public boolean isAlive(){
        return false;
    }

    public String getSID() {
        return this.sid;
    }

    public String getPrd() {
        return this.prd;
    }

    public String getApiname() {
        return this.apiName;
    }

    public long getMsgID(){
        return this.packetId.get();
    }
    
    /**
     * The lifetime is measured from connectionTime. Connections without a pool report under the
     * name "serverconn", and a null reason is recorded as "object-null". Any status other than the
     * two handled ones records nothing.
     */
    protected void addConnStats(String status,String reason)
    {
        long connLife = System.currentTimeMillis() - connectionTime;
        String poolName = connPool==null?"serverconn":connPool.getPoolName();
        if(reason == null){
            reason = "object-null";
        }
        switch(status) {
            case "conn_onconnect": WCPStats.addWCPConnection(prd,apiName,poolName,remoteIp,"conn_onconnect","success",reason,connLife);
                                   break;
            case "conn_onclose": WCPStats.addWCPConnection(prd,apiName,poolName,remoteIp,"conn_onclose","lifetime",reason,connLife);
                                   break;
        }
        
    }

    /**
     * Keeps the first reason given; later calls do nothing until the reason is cleared again.
     */
    public void setCloseReason(String closeReason)
    {
        if(this.reason == null)
        {
            this.reason = closeReason;
        }
    }

}
