package com.zoho.waf.agent.core.type;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.ip.WAFUnsafeIP;
import com.zoho.waf.agent.tip.BufferReaderManager;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

/**
 * IP of a request as the agent sees it: the core IP, also looked up in the agent's threat intelligence data
 * (TOR exit nodes loaded by the TIP agent) and in the unsafe IPs of the portal (malicious, TOR, bot, proxy).
 */
public class IP extends com.zoho.waf.core.type.IP {

	private final WAFAgentProxy agentProxy;

	public IP(String ipValue) {
		this(ipValue, null);
	}

	public IP(String ipValue, WAFAgentProxy agentProxy) {
		super(ipValue);
		this.agentProxy = agentProxy;
	}


	@Override
	public boolean isTor() {
		Roaring64NavigableMap torIPs = BufferReaderManager.getTorIPv4BitMap();
		return (torIPs != null && isIPv4() && torIPs.contains(getIPv4AsLong())) || (getUnsafeIP() != null && getUnsafeIP().isTOR(this));
	}

	@Override
	public boolean isMalicious() {
		return getUnsafeIP() != null && getUnsafeIP().contains(this);
	}

	@Override
	public boolean isBot() {
		return getUnsafeIP() != null && getUnsafeIP().isUnsafeBOT(this);
	}

	@Override
	public boolean isProxy() {
		return getUnsafeIP() != null && getUnsafeIP().isUnsafeProxy(this);
	}

	public boolean isAnonymous() {
		return isProxy() || isTor();
	}

	private WAFUnsafeIP getUnsafeIP() {
		if (!isIPv4()) {
			return null;
		}
		WAFAgentProxy proxy = agentProxy;
		try {
			if (proxy == null && WAFAgentProxy.isInstanceInitialised()) {
				proxy = WAFAgentProxy.getInstance();
			}
		} catch (WAFAgentException e) {
			return null;
		}
		return proxy != null && proxy.getWAFPortal() != null ? proxy.getWAFPortal().getUnsafeIP() : null;
	}
}
