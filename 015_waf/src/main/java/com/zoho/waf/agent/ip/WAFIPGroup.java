/*
 * Holds a named IP group with its id, with its addresses kept in a WAFIPStore. The constructor
 * reads the id, the name and an optional IP_LIST. add creates the store when needed. update and
 * remove need a store to exist and throw WAFAgentException otherwise. contains gives a three-way
 * answer in which null means the group has no addresses to check. getData writes the id and name,
 * plus the nested list when a store exists.
 */
package com.zoho.waf.agent.ip;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFIPGroup implements DataFormattable {

    private static final Logger LOGGER = Logger.getLogger(WAFIPGroup.class.getName());

    public static final String IP_GROUP_ID = "IP_GROUP_ID";
    public static final String NAME = "NAME";
    public static final String IP_LIST = "IP_LIST";

    private String name;
    private long ipGroupID;

    private WAFIPStore ipStore;

    public WAFIPGroup(DataFormat data) throws WAFAgentException {
        ipGroupID = WAFCommonUtil.toLong(data.get(IP_GROUP_ID));
        name = data.getString(NAME);
        Collection<DataFormat> ipData = data.getAllChildAsFormat(IP_LIST);
        // A store is created only when IP_LIST is present. Otherwise it stays null until the first
        // add.
        if (ipData != null) {
            ipStore = new WAFIPStore();
            ipStore.add(ipData);
        }
    }

    /**
     * Only the name is refreshed. The group id and its IP entries are left as they are.
     */
    public void update(DataFormat data) {
        name = data.getString(NAME);
    }

    public void add(WAFIP ip) throws WAFAgentException {
        if (this.ipStore == null) {
            ipStore = new WAFIPStore();
        }
        ipStore.add(ip);
    }

    /**
     * Needs a store, which exists only if the group was built with IP_LIST or add was called
     * before.
     */
    public void update(WAFIP ip) throws WAFAgentException {
        if (ipStore == null) {
            LOGGER.log(Level.SEVERE, "IP group is null {0}", this.name);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_CONFIG_UPDATE_FAILED);
        }
        ipStore.update(ip);
    }

    public void remove(WAFIP ip) throws WAFAgentException {
        if (ipStore == null) {
            LOGGER.log(Level.SEVERE, "ip group is null {0}", this.name);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_CONFIG_DELETE_FAILED);
        }
        ipStore.remove(ip);
    }

    public long getIPGroupID() {
        return ipGroupID;
    }

    public String getName() {
        return name;
    }

    public WAFIPStore getIPData() {
        return ipStore;
    }

    /**
     * Returns null when the group has no store. Otherwise it returns the store's answer, which can
     * itself be null when the store holds no addresses.
     */
    public Boolean contains(IP ipAsObj) {
        if (this.ipStore != null) {
            return this.ipStore.contains(ipAsObj);
        }
        return null;
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();
        data.put(IP_GROUP_ID, getIPGroupID());
        data.put(NAME, getName());
        if (this.getIPData() != null) {
            data.putChildViaFormat(IP_LIST, this.getIPData().getData(formatter));
        }
        return data;
    }
}
