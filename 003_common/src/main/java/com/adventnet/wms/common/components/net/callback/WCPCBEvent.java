/*
 * Holds a cluster name, an IP and a received packet together so the callback handlers can queue or
 * pass them as one unit.
 */
package com.adventnet.wms.common.components.net.callback;

import com.adventnet.wms.common.components.net.util.WCPPacket;

public class WCPCBEvent {
    
    private String source = null;
    private String ip = null;
    private WCPPacket packet = null;

    /**
     * Only classes in this package can build events, and the cluster argument is what getSource
     * returns.
     */
    WCPCBEvent(String cluster,String ip,WCPPacket packet){
        this.source = cluster;
        this.ip = ip;
        this.packet = packet;
    }
    
    public String getSource(){
        return source;
    }
    
    public String getIP(){
        return ip;
    }
    
    public WCPPacket getWCPPacket(){
        return packet;
    }
    
    
}
