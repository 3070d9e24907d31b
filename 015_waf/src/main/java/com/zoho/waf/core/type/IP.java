/*
 * Base for an IP address value held in its text form, with facts about the address computed on
 * first use and cached. Subclasses supply the bot, Tor, malicious and proxy checks, and
 * isAnonymous combines the proxy and Tor checks. Parsed components are not supported: the setter
 * does nothing and the getter returns null.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.IPDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.IPUtil;

import java.net.InetAddress;
import java.util.logging.Logger;

@SuppressWarnings("java:S1192")
public abstract class IP implements IPDefinition {

    private static final Logger LOGGER = Logger.getLogger(IP.class.getName());

    protected String ipValue;
    private InetAddress inetAddress;
    /**
     * Boxed Booleans, so null can mean not computed yet.
     */
    private Boolean isInternal, isTrusted, isIPv4;
    private long ipv4AsLong;

    public IP(String ipValue) {
        // -1 marks the numeric form as not computed; it also stays -1 for an address that is not
        // IPv4.
        ipv4AsLong = -1L;
        this.ipValue = ipValue;
    }

    public InetAddress getInetAddress() {
        if (inetAddress == null) {
            inetAddress = IPUtil.parseAddress(ipValue);
        }
        return inetAddress;
    }

    @Override
    public boolean isInternal() {
        if (isInternal == null) {
            isInternal = IPUtil.isPrivateIP(ipValue);
        }
        return isInternal;
    }

    @Override
    public abstract boolean isBot();

    @Override
    public abstract boolean isTor();

    @Override
    public abstract boolean isMalicious();

    @Override
    public abstract boolean isProxy();

    public boolean isAnonymous() {
        if (isProxy() || isTor()) {
            return true;
        }
        return false;
    }

    public boolean isIPv4() {
        if (isIPv4 == null) {
            isIPv4 = IPUtil.isValidIPv4(ipValue);
        }
        return isIPv4;
    }

    public long getIPv4AsLong() {
        if (ipv4AsLong == -1 && isIPv4()) {
            ipv4AsLong = IPUtil.ipToLong(ipValue);
        }
        return ipv4AsLong;
    }

    @Override
    public Object getValue() {
        return ipValue;
    }

    @Override
    public String toString() {
        Object value = getValue();
        if (value != null) {
            return value.toString();
        }
        // Returns null, not the text "null", when there is no address text.
        return null;
    }

    @Override
    public void setParsedComponentValue(Component component, ParsedObject componentValue) {}

    @Override
    public ParsedObject getParsedComponentValue(Component component) {
        return null;
    }
}
