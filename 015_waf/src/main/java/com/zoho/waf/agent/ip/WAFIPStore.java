/*
 * Keeps IP entries keyed by their ID and answers whether an address matches any of them. Entries
 * arrive through add(), either as raw records or as built WAFIP objects, and both maps are created
 * lazily on the first add. update() and remove() expect the ID to be present already. contains()
 * answers in three states, where null means the store holds nothing, and getData() turns every
 * entry back into a record.
 */
package com.zoho.waf.agent.ip;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.IPStore;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFIPStore extends IPStore {

    private static final Logger LOGGER = Logger.getLogger(WAFIPStore.class.getName());

    /**
     * Maps entry ID to entry. The two maps are filled and emptied together, so ipMap is non-null
     * whenever ips is.
     */
    private Map<Long, WAFIP> ipMap = null;
    // IP ID to IP value, used by contains()
    private Map<Long, Long> ips = null;

    @Override
    public void add(Collection<DataFormat> data) {
        for (DataFormat ipData : data) {
            WAFIP ip = new WAFIP(ipData);
            add(ip);
        }
    }

    @Override
    public void add(WAFIP ip) {
        if (ipMap == null) {
            ipMap = new HashMap<Long, WAFIP>();
        }
        // A repeated ID replaces the earlier entry in both maps.
        ipMap.put(ip.getID(), ip);
        addToMap(ip);
    }

    private void addToMap(WAFIP ip) {
        if (ips == null) {
            ips = new HashMap<Long, Long>();
        }
        ips.put(ip.getID(), ip.getIP());
    }

    public void update(WAFIP ip) throws WAFAgentException {
        long ipID = ip.getID();
        if (ipMap == null) {
            LOGGER.log(Level.SEVERE, "IP is null so cannot update");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_MODIFY_FAILED);
        }
        // Only existing IDs can be updated. An unknown ID fails with WHITELIST_IP_MODIFY_FAILED
        // instead of being added.
        WAFIP storedIP = ipMap.get(ipID);
        if (storedIP == null) {
            LOGGER.log(Level.SEVERE, "ip doesnot contain an entry for the ip : {0}", ipID);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_MODIFY_FAILED);
        }
        // The old IP value is dropped here, and add() then stores the new entry and its IP under
        // the same ID.
        if(ips != null && ips.containsKey(ipID)) {
            ips.remove(ipID);
        }
        add(ip);
    }

    public void remove(WAFIP ip) throws WAFAgentException {
        long ipID = ip.getID();
        if (ipMap == null) {
            LOGGER.log(Level.SEVERE, "IP is null");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_DELETE_FAILED);
        }
        WAFIP storedIP = ipMap.get(ipID);
        if (storedIP == null) {
            LOGGER.log(Level.SEVERE, "ip doesnot contain an entry for the ip : {0}", ipID);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_DELETE_FAILED);
        }
        ipMap.remove(ipID);
        if(ips != null && ips.containsKey(ipID)) {
            ips.remove(ipID);
        }
    }

    @Override
    public Boolean contains(IP ipAsObj) {
        long ipAsLong = ipAsObj.getIPv4AsLong();
        boolean isEmpty = true;
        
        // A null or empty ips map yields null rather than false, so callers can tell an empty
        // store from a miss.
        if (ips != null && !ips.isEmpty() ){
            // This is a fast path for an exact start-address match, done as a linear scan of the
            // values. Ranges and subnets still need the per-entry check below.
            if (ips.values().contains(ipAsLong)) {
                return true;
            }
            for (WAFIP ip : ipMap.values()) {
                if (ip.contains(ipAsLong)) {
                    return true;
                }
            }
            isEmpty = false;
        }
        if (!isEmpty) {
            return false;
        }
        return null;
    }

    public boolean isEmpty() {
        if (ipMap != null && !ipMap.isEmpty()) {
            return false;
        }
        return true;
    }

    public Collection<DataFormat> getData(FormatFactory formatter) {
        Collection<DataFormat> data = new ArrayList<>();
        if (ipMap != null) {
            for (Map.Entry<Long, WAFIP> ipEntry : ipMap.entrySet()) {
                 data.add(ipEntry.getValue().getData(formatter));
            }
        }
        return data;
    }
}
