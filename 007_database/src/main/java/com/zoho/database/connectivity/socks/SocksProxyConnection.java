/*
 * Adds each listed host to the current thread's SOCKS proxy set and logs whether it was new (false
 * for duplicates); close drops that set but leaves the failed-host entries.
 */
package com.zoho.database.connectivity.socks;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocksProxyConnection
{
	static final Logger LOGGER = Logger.getLogger(SocksProxyConnection.class.getName());

	public static void addHostToSocksProxy(List<String> hosts)
	{
		hosts.forEach(host -> {
			boolean hostAddedForUsingSocksProxy = SocksProxyAPI.addHostForUsingSocksProxy(host);
			LOGGER.log(Level.INFO, "Added host to SOCKS proxy host {0} : {1}", new Object[] { host, hostAddedForUsingSocksProxy });
		});
	}

	public static void close()
	{
		SocksProxyAPI.removeAll();
	}
}
