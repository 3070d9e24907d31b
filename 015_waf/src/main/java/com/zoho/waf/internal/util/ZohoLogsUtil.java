package com.zoho.waf.internal.util;

import com.zoho.logs.manager.agent.AgentConf;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Zoho Logs service the events of the app are written to.
 */
public final class ZohoLogsUtil {

	private static final Logger LOGGER = Logger.getLogger(ZohoLogsUtil.class.getName());

	private ZohoLogsUtil() {
	}

	/**
	 * @return the log service name, or null when Zoho Logs is not configured
	 */
	public static String getLogServiceName() {
		try {
			return AgentConf.globalConf.getServiceName();
		} catch (RuntimeException e) {
			LOGGER.log(Level.FINE, "Zoho Logs service not configured: {0}", e.getMessage());
			return null;
		}
	}
}
