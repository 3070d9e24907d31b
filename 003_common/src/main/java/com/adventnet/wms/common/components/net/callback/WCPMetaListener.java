package com.adventnet.wms.common.components.net.callback;

/**
 * This Interface used for notification of the server sent data to the client
 * in meta format.
 */
public interface WCPMetaListener {
    
    /**
     * This method is used to notify the server sent data to the client.
     * 
     * @param connKey       Connection key.
     * @param ip            IP associated with the connection.
     * @param prType        Type of event.
     * @param metaData      Notification Data.
     */
    void onNotification(String connKey,String ip,int prType,String metaData);
    
    /**
     * Implementations that do not override this supply no ISC security sign, returning null.
     */
    default String getISCSecuritySign(){
        return null;
    }
}
