/*
 * Holds one IP entry read from a DataFormat record: a single address, an inclusive range ending at
 * toIP, or an address with a subnet size, plus a group ID and bot, TOR and proxy flags. The
 * constructor converts each keyed field, contains() tests an address against whichever form the
 * entry has, and getData() writes the entry back under the same keys the constructor reads.
 */
package com.zoho.waf.agent.ip;

import com.zoho.waf.util.Subnet;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class WAFIP {

    /**
     * These keys are shared by the constructor and getData(), so renaming one changes both the
     * record that is read and the record that is written.
     */
    public static final String IP = "IP";
    public static final String TO_IP = "TO_IP";
    public static final String SUBNET = "SUBNET";
    public static final String IP_AUTO_ID = "IP_AUTO_ID";
    public static final String IS_BOT = "IS_BOT";
    public static final String IS_TOR = "IS_TOR";
    public static final String IS_PROXY = "IS_PROXY";
    public static final String IP_GROUP_AUTO_ID = "IP_GROUP_AUTO_ID";

    private long id;
    private long ip;
    private long toIP;
    private int subnet;
    private boolean isBOT;
    private boolean isTOR;
    private boolean isProxy;
    private long groupID;

    public WAFIP(DataFormat data) {
        id = WAFCommonUtil.toLong(data.get(IP_AUTO_ID));
        ip = WAFCommonUtil.toLong(data.get(IP));
        toIP = WAFCommonUtil.toLong(data.get(TO_IP));
        subnet = WAFCommonUtil.toInt(data.get(SUBNET));
        groupID = WAFCommonUtil.toLong(data.get(IP_GROUP_AUTO_ID));
        isBOT = WAFCommonUtil.toBoolean(data.get(IS_BOT));
        isProxy = WAFCommonUtil.toBoolean(data.get(IS_PROXY));
        isTOR = WAFCommonUtil.toBoolean(data.get(IS_TOR));

    }

    public long getID() {
        return id;
    }

    public long getIP() {
        return ip;
    }

    public long getToIP() {
        return toIP;
    }

    public int getSubnet() {
        return subnet;
    }

    public long getGroupID() {
        return groupID;
    }

    public boolean isBOT() {
        return isBOT;
    }

    public boolean isTOR() {
        return isTOR;
    }

    public boolean isProxy() {
        return isProxy;
    }

    public boolean isRange() {
        return toIP != -1;
    }

    public boolean isSubnet() {
        return subnet != -1;

    }

    /**
     * @return whether the address is this IP, or lies in its range or subnet
     */
    public boolean contains(long address) {
        // A range takes precedence over a subnet. With ip 10 and toIP 20, address 15 matches
        // whatever the subnet field holds. The subnet test is tried only when toIP is -1, and
        // exact equality only when both toIP and subnet are -1.
        if (isRange()) {
            return address >= ip && address <= toIP;
        }
        return isSubnet() ? new Subnet(ip, subnet).isInRange(address) : address == ip;
    }

    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();
        data.put(IP_AUTO_ID, getID());
        data.put(IP, getIP());
        // Optional fields are written only when set, so -1 values and false flags are left out of
        // the record. ID and IP are always put.
        if (getToIP() != -1) {
            data.put(TO_IP, getToIP());
        }
        if (getSubnet() != -1) {
            data.put(SUBNET, getSubnet());
        }
        if (getGroupID() != -1) {
            data.put(IP_GROUP_AUTO_ID, getGroupID());
        }
        if (isBOT()) {
            data.put(IS_BOT, isBOT());
        }
        if (isProxy()) {
            data.put(IS_PROXY, isProxy());
        }
        if (isTOR()) {
            data.put(IS_TOR, isTOR());
        }
        return data;
    }

}
