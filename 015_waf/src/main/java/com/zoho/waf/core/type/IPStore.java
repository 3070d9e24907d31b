/*
 * Keeps a set of IP entries for membership checks: single addresses go into a 64-bit Roaring
 * bitmap keyed by getIP(), while ranges and subnets are kept in a list that is scanned one by one.
 * contains() probes the bitmap first and then each range.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.agent.ip.WAFIP;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class IPStore {

    public static final String IP_LIST = "IP_LIST";

    private Roaring64NavigableMap ips = null;
    // IP ranges and subnets, used by contains()
    private Collection<WAFIP> ranges = null;

    public void add(Collection<DataFormat> ipList) {
        // A null list adds nothing and leaves both stores as they were.
        if (ipList != null) {
            for (DataFormat ipData : ipList) {
                WAFIP ip = new WAFIP(ipData);
                add(ip);
            }
        }
    }

    public void add(WAFIP ip) {
        if (!ip.isRange() && !ip.isSubnet()) {
            addToMap(ip);
        } else {
            if (ranges == null) {
                ranges = new ArrayList<>();
            }
            ranges.add(ip);
        }
    }

    private void addToMap(WAFIP ip) {
        // Created lazily, so a store that never received a single address stays null, which
        // contains() reads as empty.
        if (ips == null) {
            ips = new Roaring64NavigableMap();
        }
        ips.add(ip.getIP());
    }

    /**
     * Returns true on a hit, false when some entry exists but none matches, and null when nothing
     * was ever added, so an empty store is told apart from a miss.
     */
    public Boolean contains(IP ipAsObj) {
        long ipAsLong = ipAsObj.getIPv4AsLong();
        boolean isEmpty = true;
        if ((ips != null) && (!ips.isEmpty())) {
            if (ips.contains(ipAsLong)) {
                return true;
            }
            isEmpty = false;
        }
        if (ranges != null) {
            for (WAFIP ip : ranges) {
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
}
