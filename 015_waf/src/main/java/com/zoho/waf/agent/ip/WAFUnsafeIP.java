/*
 * Sorts a list of unsafe IP entries into four WAFIPStores: one with all entries, and one each for
 * bot, tor and proxy entries chosen by the entry's flags. A single entry can land in several
 * stores. Each lookup returns false for an empty store and otherwise asks that store's contains.
 * getData writes out only the full list.
 */
package com.zoho.waf.agent.ip;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;

public class WAFUnsafeIP {

    WAFIPStore unsafeIPs = new WAFIPStore();
    WAFIPStore unsafeBOTIPs = new WAFIPStore();
    WAFIPStore torIPs = new WAFIPStore();
    WAFIPStore unsafeProxyIPs = new WAFIPStore();

    public WAFUnsafeIP(Collection<DataFormat> ipDataCollection) throws WAFAgentException {
        for (DataFormat ipData : ipDataCollection) {
            WAFIP ip = new WAFIP(ipData);
            unsafeIPs.add(ip);
            if(ip.isBOT()) {
                unsafeBOTIPs.add(ip);
            }
            if(ip.isTOR()) {
                torIPs.add(ip);
            }
            if(ip.isProxy()){
                unsafeProxyIPs.add(ip);
            }
        }
    }

    /**
     * The isEmpty check comes first because contains returns null for an empty store, and unboxing
     * that null into a boolean would throw NullPointerException.
     */
    public boolean isUnsafeBOT(IP ip) {
        if (!unsafeBOTIPs.isEmpty()) {
            return unsafeBOTIPs.contains(ip);
        }
        return false;
    }

    public boolean isUnsafeProxy(IP ip) {
        if (!unsafeProxyIPs.isEmpty()) {
            return unsafeProxyIPs.contains(ip);
        }
        return false;
    }

    public boolean isTOR(IP ip) {
        if (!torIPs.isEmpty()) {
            return torIPs.contains(ip);
        }
        return false;
    }

    /**
     * An address counts as anonymous when it is in the proxy store or the tor store. The proxy
     * check runs first.
     */
    public boolean isAnonymous(IP ip) {
        if(isUnsafeProxy(ip)) {
            return true;
        }
        return isTOR(ip);
    }

    public boolean contains(IP ip) {
        if (!unsafeIPs.isEmpty()) {
            return unsafeIPs.contains(ip);
        }
        return false;
    }

    /**
     * Only the full store is written out. Each entry still carries its own bot, tor and proxy
     * flags.
     */
    public Collection<DataFormat> getData(FormatFactory formatter) {
        Collection<DataFormat> data = unsafeIPs.getData(formatter);
        return data;
    }
}
