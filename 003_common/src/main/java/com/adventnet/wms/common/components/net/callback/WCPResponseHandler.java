/*
 * Completes pending requests on a single-thread ThreadPoolExecutor with a bounded queue, set up
 * the same way as the notify handler. For each response packet (type 8), the task reads the reqid
 * header, takes the request id after the third '@', and removes the matching WCPFuture from the
 * connection pool. It then gives that future a WCPResponse built from the decoded payload. An id
 * with no matching future is logged with the packet headers. Packets of other types are only
 * logged. getQueueSize reports how many tasks are waiting.
 */
package com.adventnet.wms.common.components.net.callback;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.WCPClientConnPool;
import com.adventnet.wms.common.components.net.servlet.WCPFuture;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.components.net.stats.WCPStats;
import com.adventnet.wms.common.components.net.util.WCPPacket;

import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPResponseHandler {
    private Logger logger = Logger.getLogger(WCPCBNotifyHandler.class.getName());
    private ArrayBlockingQueue<Runnable> bq = null;
    private boolean closed = false;
    private WCPClientConnPool connPool = null;
    private ThreadPoolExecutor tpe = null;
        
    public WCPResponseHandler(WCPClientConnPool connPool, int queueSize){
        this.connPool = connPool;
        bq = new ArrayBlockingQueue(queueSize);
        // With one thread and a bounded queue, submissions beyond queueSize are rejected. putData
        // catches and logs that, so the response is never delivered.
        tpe = new  ThreadPoolExecutor(1,1,5,TimeUnit.SECONDS,bq);
    }
    
    public void putData(String cluster,String ip, WCPPacket packet){
        try{
            // After closing, responses are dropped without a log.
            if(!closed) {
               tpe.execute(new WCPCallBackNotifier(new WCPCBEvent(cluster,ip,packet)));
            }
        }catch(Exception ex){
            logger.log(Level.WARNING, "putData",ex);
        }
    }
    
    class WCPCallBackNotifier implements Runnable{
        private Logger logger = Logger.getLogger(WCPCallBackNotifier.class.getName());
        WCPCBEvent cbe = null;
        public WCPCallBackNotifier(WCPCBEvent cbe){
            this.cbe = cbe;
        }
        @Override
        public void run() {
            long execTime =System.currentTimeMillis();
            try{
                if(cbe.getWCPPacket().getPacketType() == 8){ // response packet
                    WCPFuture future = null;
                    // reqid header is "cluster@ip@sid@reqid"
                    String id = (String) cbe.getWCPPacket().getHeaderAsTable().get("reqid");
                    // For example, "a@b@c@d" yields the request id "d". A missing header or fewer
                    // than four parts throws, and the catch below logs it.
                    String [] splt = id.split("@");
                    String clusterName = splt[0];
                    String ip = splt[1];
                    String sid = splt[2];
                    String reqid = splt[3];
                    // The future is removed from the pool, so a second response with the same id
                    // finds nothing and takes the warning branch.
                    future = connPool.removeWCPFutureObj(reqid);
                    if(future!=null){
                        String data = new String(cbe.getWCPPacket().getPayLoadData(),"UTF-8");
                        // The payload must deserialize to a Hashtable; any other type throws
                        // ClassCastException, which the catch below logs.
                        Hashtable<String,String> ht = (Hashtable) HttpDataWraper.getObject(data);
                        WCPResponse res = new WCPResponse(ht);
                        future.setResponse(res);
                    }else{
                        logger.warning("[WCP][No WCPFutureObject]["+connPool.getPoolName()+"][ip="+ip+"][sid="+sid+"][reqId="+reqid+"][servlet="+cbe.getWCPPacket().getHeader("x-wcp-servlet-name")+"][Packet Headers="+cbe.getWCPPacket().getHeaderAsTable()+"]");
                    }
                }else{
                    logger.warning("Invalid packet inside WCPResponse Handler; packetType="+cbe.getWCPPacket().getPacketType()+" ConnPool="+connPool.getPoolName());
                }
            }catch(Exception ex){
                // Failures here are only logged, with no error statistics, and the future receives
                // no response from this task.
                logger.log(Level.WARNING, "While execute Notify",ex);
            }finally{
            WCPStats.addExecutionTime("WCPResponseHandler", connPool.getApiName(), connPool.getPrd(), connPool.getPoolName(), (System.currentTimeMillis()-execTime));
            }
        }
    }
    
    public void closeCBNotifyHandler(){
        closed = true;
    }

    /**
     * The order of the two setter calls matters for the same reason as in the notify handler: the
     * maximum may not go below the current core size.
     */
    public void setPoolSize(int corePoolSize,int maxPoolSize) {
        if(corePoolSize>0 && maxPoolSize>0){
            if(maxPoolSize < tpe.getCorePoolSize()){
                tpe.setCorePoolSize(corePoolSize);
                tpe.setMaximumPoolSize(maxPoolSize);
            }else{
                tpe.setMaximumPoolSize(maxPoolSize);
                tpe.setCorePoolSize(corePoolSize);
            }            
        }else{
            logger.log(Level.INFO,"WCP-->WCPResponseHandler Can''t set core and maxpool size to 0 poolName={0} given corePoolSize={1} maxPoolSize={2}",new Object[]{connPool.getPoolName(),corePoolSize,maxPoolSize});
        }
    }

    public int getCorePoolSize() {
        return tpe.getCorePoolSize();
    }
    
    public int getMaxPoolSize() {
        return tpe.getMaximumPoolSize();
    }
    
    /**
     * This counts only tasks waiting in the queue, not the one being run.
     */
    public long getQueueSize() {
        return bq.size();
    }
}
