package com.adventnet.wms.common.components.net.callback;

/**
 * This Interface used to notify the server sent data to the client.
 */
public interface WCPCBListener {
    
    /**
     * This method is used to notify the server sent data to the client.
     *
     * @param clusterName   Name of the cluster.
     * @param ip            IP associated with the <code>clusterName</code>.
     * @param data          Data associated with the <code>clusterName</code>.
     */
    public void onNotify(String clusterName,String ip,String data);
    
    /**
     * This method is used to notify when server unable to execute
     * the client sent data.
     *
     * @param clusterName   Name of the cluster.
     * @param errorCode     Error Code of the Problem.
     * @param errorMsg      Error Message of the Problem.
     * @param optionalData  Any optional data associated with the <code>errorCode</code>.
     */
    public void onError(String clusterName,int errorCode,String errorMsg,String optionalData);
    
}
