/*
 * Holds one entry of an IP group, read from a DataFormat record. An entry is a single address, a
 * from-to range, or an address with a subnet width, along with its status, its own id and its
 * group id. A value of -1 in TO_IP or SUBNET marks that field as unused. getData writes the entry
 * back with the same keys.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class WAFIP {

    public static final String IP="IP";
    public static final String TO_IP="TO_IP";
    public static final String SUBNET="SUBNET";
    public static final String IP_STATUS="STATUS";
    public static final String IP_AUTO_ID="IP_AUTO_ID";
    public static final String IP_GROUP_AUTO_ID="IP_GROUP_AUTO_ID";

    private long ip, toIp, id, groupID;
    private int subnet;
    private boolean status;

    private String type;

    public WAFIP(DataFormat data) {
        ip = WAFCommonUtil.toLong(data.get(IP));
        toIp = WAFCommonUtil.toLong(data.get(TO_IP));
        subnet = WAFCommonUtil.toInt(data.get(SUBNET));
        status = WAFCommonUtil.toBoolean(data.get(IP_STATUS));
        id = WAFCommonUtil.toLong(data.get(IP_AUTO_ID));
        groupID = WAFCommonUtil.toLong(data.get(IP_GROUP_AUTO_ID));
    }

    /**
     * An entry counts as a range when toIp is anything other than -1. WAFIPGroup.add checks
     * isRange before isSubnet, so an entry that has both is treated as a range.
     */
    public boolean isRange() {
        return (toIp != -1);
    }

    public boolean isSubnet() {
        return (subnet != -1);
    }

    public boolean getStatus() {
        return status;
    }

    public long getIP() {
        return ip;
    }

    public long getToIP() {
        return toIp;
    }

    public int getSubnet() {
        return subnet;
    }

    public long getGroupID() {
        return groupID;
    }

    public long getID() {
        return id;
    }
    /**
     * Writes back the keys the constructor reads. TO_IP and SUBNET are left out when they are -1,
     * while IP, group id, status and id are always written.
     */
    public DataFormat getData(FormatFactory formatter){
    	DataFormat data = formatter.newInstance();
    	data.put(WAFIP.IP,ip);
    	data.put(WAFIP.IP_GROUP_AUTO_ID,getGroupID());
    	if(getToIP() != -1) {
    		data.put(WAFIP.TO_IP,getToIP());
    	}
    	if(getSubnet() != -1) {
    		data.put(WAFIP.SUBNET,getSubnet());
    	}
    	data.put(WAFIP.IP_STATUS,getStatus());
    	data.put(WAFIP.IP_AUTO_ID,id);
    	return data;
    }
}
