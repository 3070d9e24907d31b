/*
 * Extends the base threat actor record with an IP target: a single address, a range, a subnet, or
 * a reference to a group by id. Its fields are read from the same DataFormat that the superclass
 * reads, and -1 marks any of them as unused. getData adds to the superclass's output only the
 * fields that are not -1.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class WAFIPThreatActor extends WAFThreatActor {

    public static final String IP="IP";
    public static final String TO_IP="TO_IP";
    public static final String SUBNET="SUBNET";
    public static final String REFERENCE_GROUP_AUTO_ID="REFERENCE_GROUP_AUTO_ID";
    public static final String THREAT_ACTOR_AUTO_ID="THREAT_ACTOR_AUTO_ID";

    private long ip,toIp,referenceGroupAutoId;
    private int subnet;

    public WAFIPThreatActor(DataFormat data) {
        super(data);
        ip = WAFCommonUtil.toLong(data.get(IP));
        toIp = WAFCommonUtil.toLong(data.get(TO_IP));
        subnet = WAFCommonUtil.toInt(data.get(SUBNET));
        referenceGroupAutoId = WAFCommonUtil.toLong(data.get(REFERENCE_GROUP_AUTO_ID));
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

    public long getReferenceGroupAutoId() {
        return referenceGroupAutoId;
    }

    public boolean isRange() {
        return (toIp != -1);
    }

    public boolean isSubnet() {
        return (subnet != -1);
    }

    /**
     * The three is* checks are independent of one another, so a record can be, for example, both a
     * reference and a range.
     */
    public boolean isReference() {
        return (referenceGroupAutoId != -1);
    }
    
    @Override
    public DataFormat getData(FormatFactory formatter){
    	DataFormat data = super.getData(formatter);
    	// Unlike WAFIP.getData, IP is also left out when it is -1, so an actor that only holds a
    	// reference is serialized without an address.
    	if(getIP() != -1) {
    		data.put(WAFIPThreatActor.IP,getIP());
    	}
    	if(getToIP() != -1) {
    		data.put(WAFIPThreatActor.TO_IP,getToIP());
    	}
    	if(getSubnet() != -1) {
    		data.put(WAFIPThreatActor.SUBNET,getSubnet());
    	}
    	if(getReferenceGroupAutoId() != -1) {
    		data.put(WAFIPThreatActor.REFERENCE_GROUP_AUTO_ID,getReferenceGroupAutoId());
    	}
    	return data;
    }
}
