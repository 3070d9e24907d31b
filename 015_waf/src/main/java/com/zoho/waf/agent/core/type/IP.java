package com.zoho.waf.agent.core.type;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.tip.BufferReaderManager;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

/**
 * IP of a request as the agent sees it: the core IP, also looked up in the agent's threat intelligence data
 * (TOR exit nodes loaded by the TIP agent).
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
		return torIPs != null && isIPv4() && torIPs.contains(getIPv4AsLong());
	}

	public boolean isAnonymous() {
		return isProxy() || isBot();
	}
}
