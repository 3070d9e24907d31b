package com.adventnet.wms.common.components.net.stats;

import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

/**
 * The WCP client's statistics, each added to its influx stat (defined in WCPAPIDispatcher): tags, then
 * string fields (the address of this server), then the counted fields.
 */
public class WCPStats {

    private static String ip() {
        return StatsConf.getServerIp();
    }

    public static void addWCPConnection(String prd, String apiName, String poolName, String remoteIp, String event, String connStatus, String reason, long connLife) {
        boolean onConnect = "conn_onconnect".equals(event);
        StatsDB.addData("wcp_clientconn", prd, apiName, poolName, remoteIp, connStatus, reason, ip(), onConnect ? 1 : 0, onConnect ? 1 : 0, onConnect ? 0 : 1, connLife);
    }

    public static void updateLiveStats(String prd, String apiName, String remoteIp, String poolName, long connections, long optimalConn, long bqRate, long bqSize, long responseHandlerQSize, long metaQueueSize) {
        StatsDB.addData("wcp_clientlivestats", prd, apiName, poolName, remoteIp, ip(), connections, optimalConn, bqRate, bqSize, responseHandlerQSize, metaQueueSize);
    }

    public static void addWCPClientData(String prd, String apiName, String poolName, String remoteIp, String packetType, String communication) {
        StatsDB.addData("wcp_clientdata", prd, apiName, poolName, remoteIp, packetType, communication, ip(), 1);
    }

    public static void addWCPListenerStats(String listenerAction, String source, long time) {
        StatsDB.addData("wcp_listnr_time", listenerAction, source, time);
    }

    public static void addWCPConnReconnect(String prd, String apiName, String poolName, String remoteIp, String sid) {
        StatsDB.addData("wcp_reconnect", prd, apiName, poolName, remoteIp, sid, ip(), 1);
    }

    public static void addWCPDataSizeStats(String prd, String apiName, String poolName, String remoteIp, String status, long size) {
        StatsDB.addData("wcp_clientdatasize", prd, apiName, poolName, remoteIp, status, ip(), size, 1);
    }

    public static void addWCPCBRequestHits(String apiName, String prd, String remoteServerType, String remoteIp, String servlet, String status, long processTime) {
        StatsDB.addData("wcp_srv_hits", apiName, prd, remoteServerType, remoteIp, servlet, status, ip(), 1, processTime);
    }

    public static void servletNotFound(String apiName, String prd, String remoteServerType, String servlet, String remoteIp) {
        StatsDB.addData("wcp_servlet_notfound", apiName, prd, remoteServerType, servlet, remoteIp, ip(), 1);
    }

    public static void addWSCloseStats(String threadName, String apiName, String prd, String poolName, String remoteIp, String errMsg, String threadInfo, long threadLife) {
        StatsDB.addData("wcp_thread_close", threadName, apiName, prd, poolName, remoteIp, errMsg, ip(), threadInfo, threadLife, 1);
    }

    public static void addWCPErrorStats(String errorType, String apiName, String prd, String poolName, String reason) {
        StatsDB.addData("wcp_error", errorType, apiName, prd, poolName, reason, ip(), 1);
    }

    public static void addWCPRequestTimeout(String poolName, String prd, String apiName, String remoteIp, String servlet) {
        StatsDB.addData("wcp_req_timeout", poolName, prd, apiName, remoteIp, servlet, ip(), 1);
    }

    public static void addWCPRequestTakenTime(String poolName, String servlet, String responseCode, long totalTime) {
        StatsDB.addData("wcp_request_time", WCPAPIDispatcher.getApiName(poolName), WCPAPIDispatcher.getPrd(poolName), poolName, servlet, responseCode, ip(), totalTime, 1);
    }

    public static void addWCPClientRTT(String prd, String apiName, String poolName, String remoteIp, String packetType, long rtt) {
        StatsDB.addData("wcp_clientrtt", apiName, prd, poolName, remoteIp, packetType, ip(), rtt, 1);
    }

    public static void addExecutionTime(String handler, String apiName, String prd, String poolName, long executionTime) {
        StatsDB.addData("wcp_execution_time", handler, apiName, prd, poolName, ip(), executionTime, 1);
    }
}
