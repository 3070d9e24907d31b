/*
 * Keeps two per-thread registries: hosts that should use the SOCKS proxy, and hosts whose proxy
 * connection failed, each with its exception. Because both are InheritableThreadLocals, a thread
 * started after a value is set shares its parent's set or map object, so changes made from either
 * thread show in both.
 */
package com.zoho.database.connectivity.socks;

import java.util.HashMap;
import java.util.HashSet;

public class SocksProxyAPI
{
	/**
	 * Has no initial value, so get is null until a host is added, and the readers below treat null
	 * as empty.
	 */
	private static InheritableThreadLocal<HashSet<String>> useSocksProxy_ForHosts = new InheritableThreadLocal<>();
	private static InheritableThreadLocal<HashMap<String, Exception>> socks_Proxy_Failed_Hosts = new InheritableThreadLocal<HashMap<String, Exception>>()
	{
		@Override
		protected HashMap<String, Exception> initialValue()
		{
			return new HashMap<String, Exception>();
		}
	};

	public static boolean canUseSocksProxyForHost(String host)
	{		
		HashSet<String> spH = useSocksProxy_ForHosts.get();
		return spH == null ? false : spH.contains(host);
	}

	/**
	 * Always installs a fresh set holding only host, so it returns true.
	 */
	public static boolean initializeAndAdd(String host)
	{
		HashSet<String> spH = new HashSet<String>();
		boolean toRet = spH.add(host);
		useSocksProxy_ForHosts.set(spH);
		return toRet;
	}

	public static boolean addHostForUsingSocksProxy(String host)
	{
		HashSet<String> spH = useSocksProxy_ForHosts.get();
		return spH != null ? spH.add(host) : initializeAndAdd(host);
	}

	public static boolean removeHostFromUsingSocksProxyForHost(String host)
	{
		HashSet<String> spH = useSocksProxy_ForHosts.get();
		return spH == null ? false : spH.remove(host);
	}

	public static void removeAll()
	{
		HashSet<String> spH = useSocksProxy_ForHosts.get();
		if (spH != null)
		{
			// Clearing first also empties the set for any child threads sharing it, which remove
			// alone would not reach.
			spH.clear();
		}
		useSocksProxy_ForHosts.remove();
	}

	public static void addConnectFailedHost(String host, Exception ex)
	{
		socks_Proxy_Failed_Hosts.get().put(host, ex);
	}

	public static Exception getFailedHostAndException(String host)
	{
		return socks_Proxy_Failed_Hosts.get().get(host);
	}

	public static Exception removeFailedEntryForHost(String host)
	{
		return socks_Proxy_Failed_Hosts.get().remove(host);
	}

	public static void resetFailedEntryMap()
	{
		socks_Proxy_Failed_Hosts.remove();
	}
}
