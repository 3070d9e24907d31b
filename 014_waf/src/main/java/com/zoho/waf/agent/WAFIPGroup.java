/*
 * Represents a named IP group and answers whether an IPv4 address belongs to it. Every entry is
 * kept in ipMap under its id. Enabled entries are also indexed for lookup: plain addresses in a
 * Roaring64NavigableMap, ranges in rangeList and subnets in subnetList. The constructor and
 * update(DataFormat) load entries from the IP_LIST children. update(WAFIP) and remove change one
 * entry in ipMap and then rebuild all three indexes from it. contains checks the bitmap first,
 * then the ranges, then the subnets.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.Subnet;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class WAFIPGroup implements DataFormattable{

    private static final Logger LOGGER = Logger.getLogger(WAFIPGroup.class.getName());

    public static final String IP_GROUP_ID="IP_GROUP_ID";
    public static final String NAME="NAME";
    public static final String IP_LIST="IP_LIST";

    /**
     * Holds all entries by id, enabled or not, and is null until the first add. The lookup
     * structures below are derived from this map and also start as null, which is why every reader
     * checks them for null.
     */
    private Map<Long, WAFIP> ipMap;
    private String name;
    private long ipGroupID;
    private Roaring64NavigableMap ips;
    private List<Range> rangeList;
    private List<Subnet> subnetList;

    public WAFIPGroup(DataFormat data) {
        ipGroupID = WAFCommonUtil.toLong(data.get(IP_GROUP_ID));
        name = data.getString(NAME);
        Collection<DataFormat> ipList = data.getAllChildAsFormat(IP_LIST);
        init(ipList);
    }

    /**
     * A null list adds nothing and leaves the current state as it was.
     */
    private void init(Collection<DataFormat> ipList) {

        if(ipList != null) {
            for(DataFormat ipData : ipList){
                WAFIP ip = new WAFIP(ipData);
                add(ip);
            }
        }
    }

    /**
     * Rebuilds the indexes from the current map. It clears all four fields and adds each stored
     * entry again, so an edited or removed entry no longer shows up in the bitmap, ranges or
     * subnets. When there is no map, nothing happens.
     */
    private void init() {
        if(ipMap != null) {
            Map<Long, WAFIP> storedIPMap = ipMap;
            ipMap = null;
            ips = null;
            rangeList = null;
            subnetList = null;
            for (Map.Entry<Long, WAFIP> ipData : storedIPMap.entrySet()) {
                WAFIP ip = ipData.getValue();
                add(ip);
            }
        }
    }

    /**
     * The entry is always stored in ipMap, but only an enabled entry is indexed, and it goes into
     * exactly one index. That is the range list if TO_IP is set, otherwise the subnet list if
     * SUBNET is set, otherwise the bitmap. E.g. status true, IP 100, TO_IP 200, SUBNET 24 becomes
     * a range and nothing else.
     */
    public void add(WAFIP ip) {
        if (ipMap == null) {
            ipMap = new HashMap();
        }
        ipMap.put(ip.getID(), ip);
        if(ip.getStatus()) {
            if(ip.isRange()) {
                addToRange(ip);
            } else if (ip.isSubnet()) {
                addToSubnet(ip);
            } else {
                addToMap(ip);
            }
        }
    }

    private void addToMap(WAFIP ip) {
        if (ips == null) {
            ips = new Roaring64NavigableMap();
        }
        ips.add(ip.getIP());
    }

    private void addToSubnet(WAFIP ip) {
        if (subnetList == null) {
            subnetList = new ArrayList<Subnet>();
        }
        Subnet subnetInfo = new Subnet(ip.getIP(), ip.getSubnet());
        subnetList.add(subnetInfo);
    }

    private void addToRange(WAFIP ip) {
        if (rangeList == null) {
            rangeList = new ArrayList();
        }
        Range range = new Range(ip.getIP(), ip.getToIP(), null);
        rangeList.add(range);
    }

    /**
     * The name is always replaced. Entries are cleared and reloaded only when the record carries
     * IP_LIST; otherwise the existing entries stay.
     */
    public void update(DataFormat data) {
        name = data.getString(NAME);
        Collection<DataFormat> ipList = data.getAllChildAsFormat(IP_LIST);
        if (ipList != null) {
            ipMap = null;
            ips = null;
            rangeList = null;
            subnetList = null;
        }
        init(ipList);
    }

    /**
     * Replaces the stored entry that has the same id, then rebuilds the indexes, since the new
     * status or kind may differ. An empty group or an unknown id throws
     * APP_IP_CONFIG_UPDATE_FAILED and changes nothing.
     */
    public void update(WAFIP ip) throws WAFAgentException{
        if(ipMap == null) {
            LOGGER.log(Level.SEVERE, "App ip group is null {0}", name);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_CONFIG_UPDATE_FAILED);
        } else {
            WAFIP storedIP = ipMap.get(ip.getID());
            if(storedIP == null) {
                LOGGER.log(Level.SEVERE, "App ip group {0} doesnot contain an entry for the ip : {1}", new Object[]{name,ip.getID()});
                throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_CONFIG_UPDATE_FAILED);
            }
        }
        ipMap.put(ip.getID(), ip);
        init();
    }

    /**
     * Removes the stored entry with this id and rebuilds the indexes. Failures throw
     * APP_IP_CONFIG_DELETE_FAILED and change nothing. Removing the last entry leaves an empty map
     * rather than null, so later calls get the unknown-id error instead of the null-group error.
     */
    public void remove(WAFIP ip) throws WAFAgentException {
        if(ipMap == null) {
            LOGGER.log(Level.SEVERE, "App ip group is null {0}", name);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_CONFIG_DELETE_FAILED);
        } else {
            WAFIP storedIP = ipMap.get(ip.getID());
            if(storedIP == null) {
                LOGGER.log(Level.SEVERE, "App ip group {0} doesnot contain an entry for the ip : {1}", new Object[]{name,ip.getID()});
                throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_IP_CONFIG_DELETE_FAILED);
            }
        }
        ipMap.remove(ip.getID());
        init();
    }

    /**
     * Matches on the address's IPv4 long value and returns true on the first index hit. A group
     * with no enabled entries returns false.
     */
    public boolean contains(IP ipAsObj) {
        String ipAsStr = (String) ipAsObj.getValue();
        long ipAsLong = ipAsObj.getIPv4AsLong();
        if (ips != null && ips.contains(ipAsLong)) {
            return true;
        }
        if (rangeList != null) {
            for (Range<Long> range : rangeList) {
                if (range.contains(ipAsLong)) {
                    return true;
                }
            }
        }

        if (subnetList != null) {
            for (Subnet subnet : subnetList) {
                if (subnet.isInRange(ipAsLong)) {
                    return true;
                }
            }
        }
        return false;
    }

    public long getIPGroupID() {
        return ipGroupID;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live map. A caller that changes it bypasses the index rebuild, so contains would
     * not reflect those changes.
     */
    public Map<Long, WAFIP> getIPData() {
        return ipMap;
    }

    /**
     * Serializes every entry in ipMap, disabled ones included. IP_LIST is left out only when no
     * entry was ever added.
     */
    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();
        data.put(WAFIPGroup.IP_GROUP_ID,getIPGroupID());
        data.put(WAFIPGroup.NAME,getName());
        if(getIPData() != null) {
            Collection<DataFormat> ipData = new ArrayList<DataFormat>();
            for(Map.Entry<Long,WAFIP> ipEntry : getIPData().entrySet()) {
                WAFIP ip = ipEntry.getValue();
            	ipData.add(ip.getData(formatter));
            }
            data.putChildViaFormat(WAFIPGroup.IP_LIST,ipData);
        }
        return data;
    }
}
