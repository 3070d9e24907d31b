/*
 * Runs a single background thread that drains an unbounded queue of events filled by putData and
 * hands meta packets (type 3) to WCPSessionManager.processMetaPackets as UTF-8 text, dropping
 * other types without a log. On each loop pass it first checks whether a minute has elapsed, and
 * if so it works out, for each live seed IP, a connection rate and a target connection count and
 * reports them to WCPStats. The poll waits at most 60 seconds, so the statistics are refreshed
 * even when no packets arrive. closeCBNotifyHandler sets the flag the loop checks between
 * iterations.
 */
package com.adventnet.wms.common.components.net.callback;

import com.adventnet.wms.common.components.net.WCPClientConnPool;
import com.adventnet.wms.common.components.net.WCPSessionManager;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.util.WCPPacket;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPCBMetaHandler extends Thread{
    private static Logger logger = Logger.getLogger(WCPCBMetaHandler.class.getName());
    private LinkedBlockingQueue<WCPCBEvent> callbackQueue = null;
    private boolean closed = false;
    private WCPClientConnPool connPool = null;
    /**
     * Starting at 0 makes the first loop pass compute statistics at once.
     */
    private long lastStatusUpdateTime = 0;

    public WCPCBMetaHandler(WCPClientConnPool connPool){
        callbackQueue = new LinkedBlockingQueue<>();
        this.connPool = connPool;
    }

    public void putData(String cluster,String ip, WCPPacket packet){
        try{
            // The queue has no capacity limit, so put does not wait for space; if it fails, the
            // event is logged and lost.
            callbackQueue.put(new WCPCBEvent(cluster, ip, packet));
        }catch(Exception ex){
            logger.log(Level.WARNING, "putData",ex);
            logger.info("[WCP][Exception - WCPCBMetaHandler]["+connPool.getContext()+"]["+cluster+"][Meta CallBack Queue Error]["+ex.getMessage()+"]");
        }
    }

    @Override
    public void run(){
        while(!closed) {
            try {
                updateLiveStats();
                // The 60 second timeout matches the statistics interval, so the thread wakes at
                // least once a minute.
                WCPCBEvent cbe = callbackQueue.poll(60 * 1000L, TimeUnit.MILLISECONDS);
                if (cbe != null) {
                    execute(cbe);
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "While execute Meta", ex);
            }
        }
    }

    private void updateLiveStats() {

        try {
            if(System.currentTimeMillis()-lastStatusUpdateTime >= 60 * 1000L){

                List seedsList = connPool.getSeedList();
                connPool.getAliveConnCount();

                for(int i=0 ; i< seedsList.size() ; i++){
                    String ip = (String) seedsList.get(i);
                    if(connPool.isAlive(ip)){

                        // This is the per-connection rate, with a zero connection count treated as
                        // 1 to avoid dividing by zero; for example, a rate of 600 with 4
                        // connections gives 150.
                        long connCount = connPool.getLiveConnCount();
                        long bqRate = connPool.getBqRatePerMin();
                        long rateOfConn = bqRate/(connCount>0?connCount:1);
                        connPool.setMaxRatePerConn(rateOfConn);
                        long maxRate = connPool.getMaxRatePerConn();

                        long expectedCon = 0;
                        if(maxRate > 0 ){
                            // bqRate / maxRate is long division and is already truncated before
                            // floor; for example, 600 / 200 gives 3.
                            expectedCon = (long) Math.floor(bqRate / maxRate);
                        }

                        // The target may fall by at most one at a time: with 4 connections and an
                        // expected count of 1, it is raised to 3.
                        if(maxRate>rateOfConn){ //decrease conn.
                            long min = (connCount-1);
                            if(expectedCon>0 && min>expectedCon){
                                expectedCon = min;
                                logger.info("HB--> closing unnecessary connection. liveConnCount="+connCount+" optimalConnCount="+expectedCon );
                            }
                        }else if(maxRate<=rateOfConn){ //create new conn.
                        // The target may grow by at most one at a time: with 4 connections and an
                        // expected count of 6, it is capped at 5.
                        long max = (connCount+1);
                            if(max<expectedCon)
                                expectedCon = max;
                        }else{
                            expectedCon = connCount;
                        }

                        if(connCount > 0)
                            WCPStats.updateLiveStats(connPool.getPrd(), connPool.getApiName(), ip, connPool.getPoolName(), connCount, expectedCon, bqRate, connPool.getLiveBQSize(), connPool.getResponseHandlerQueueSize(), callbackQueue.size());
                    }
                }

                // The timestamp is only set after a full pass, so a pass that throws is retried on
                // the next loop.
                lastStatusUpdateTime = System.currentTimeMillis();
            }
        }catch(Exception e){
            logger.info("[Exception][WCPCBMetaHandler - updateLiveConnections]["+e.getMessage()+"]");
            logger.log(Level.WARNING, "While Update Live Connection", e);
        }
    }
    
    /**
     * Called from run for each dequeued event. For meta packets, failures go to the error
     * statistics, and the time taken is always recorded through finally.
     */
    public void execute(WCPCBEvent cbe){
        long execTime =System.currentTimeMillis();
        if(cbe.getWCPPacket().getPacketType() == 3){ // meta packet
            try{
                WCPSessionManager.processMetaPackets(connPool.getApiName(),connPool.getContext(), cbe.getSource(), new Integer(cbe.getWCPPacket().getPayLoadType()), new String(cbe.getWCPPacket().getPayLoadData(),"UTF-8"));
            }catch(Exception e){
                logger.info("[Exception][WCPCBMetaHandler - execute]["+e.getMessage()+"]");
                WCPStats.addWCPErrorStats("WCPCBMetaHandler-execute", connPool.getApiName(), connPool.getPrd(), connPool.getPoolName(), e.getMessage());
            }finally{
                WCPStats.addExecutionTime("WCPCBMetaHandler", connPool.getApiName(), connPool.getPrd(), connPool.getPoolName(), (System.currentTimeMillis()-execTime));
            }
        }
    }
    
    public void closeCBNotifyHandler(){
        this.closed = true;
        callbackQueue = null;
    }
}
