/*
 * Checked exception for WCP failures; the three-argument form appends the pool name and sid to the
 * message and keeps both for the getters, which the other constructors leave null.
 */
package com.adventnet.wms.common.components.net.exception;

public class WCPException extends Exception {

    private String sid;
    private String poolName;

    public WCPException(Exception ex) {
        super(ex);
    }
    
    public WCPException(String info) {
        super(info);
    }

    public WCPException(String info, String poolName, String sid) {
        super(info + " poolName=" + poolName + " sid=" + sid);
        this.poolName = poolName;
        this.sid = sid;
    }

    public String getSid() {
        return this.sid;
    }

    public String getPoolName() {
        return this.poolName;
    }
}
