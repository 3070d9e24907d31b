/*
 * Wraps an IP address string and derives its properties on demand. The parsed InetAddress, the
 * private-address flag and the IPv4 check are each computed on first call and cached in nullable
 * fields. getIPv4AsLong gives the numeric IPv4 form, or -1 when the value is not IPv4; IPGroup
 * uses that number for membership checks.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.IPDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.IPUtil;

import java.net.InetAddress;
import java.util.logging.Logger;

public class IP implements IPDefinition
{

	private InetAddress inetAddress;
	protected String ipValue;
	
	private Boolean isInternal;
	private Boolean isTrusted;

	
	private static final Logger LOGGER = Logger.getLogger( IP.class.getName() );
	
	private Boolean isIPv4;
	private Long ipv4AsLong;
	
	public IP(String ipValue)
	{
		this.ipValue = ipValue;
	}
	
	public InetAddress getInetAddress()
	{
		if(inetAddress == null)
		{
			// If parseAddress returns null, nothing is cached and each call parses again.
			inetAddress = IPUtil.parseAddress(ipValue);
		}
		return inetAddress;
	}

	@Override
	public boolean isInternal() {
		if(isInternal == null) {
			isInternal = IPUtil.isPrivateIP(ipValue);
		}
		return isInternal;
	}

	@Override
	public boolean isTrusted() {
		// A null isTrusted counts as false.
		return Boolean.TRUE.equals(isTrusted);
	}

	@Override
	public boolean isBot() {
		return false;
	}

	@Override
	public boolean isTor() {
		return false;
	}

	@Override
	public boolean isMalicious() {
		return false;
	}

	@Override
	public boolean isProxy() {
		return false;
	}


	public boolean isIPv4() {
		if(isIPv4 == null) {
			isIPv4 = IPUtil.isValidIPv4(ipValue);
		}
		return isIPv4;
	}


	public long getIPv4AsLong() {
		// Checking isIPv4 first keeps non-IPv4 strings away from ipToLong, so ipv4AsLong stays
		// null for them.
		if(ipv4AsLong == null && isIPv4()) {
			ipv4AsLong = IPUtil.ipToLong(ipValue);
		}
		// The -1 sentinel cannot collide with a real IPv4 value, because IPv4 numbers are never
		// negative.
		return ipv4AsLong != null ? ipv4AsLong : -1L;
	}

	@Override
	public Object getValue() {
		return ipValue;
	}
	
	@Override
	public String toString() {
		Object value = getValue();
		if(value != null) {
			return value.toString();
		}
		return null;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		return null;
	}
	
}
