package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentConfigurationImpl;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.ConfigLocationUtil;
import com.zoho.waf.util.WAFCommonUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.FilterConfig;

/**
 * Agent configuration of the security filter: the WAF properties file (when present) overridden by the init
 * parameters of the filter (waf.app.name, waf.portal.id, waf.server.host, ...).
 */
public class ZohoAgentConfiguration extends WAFAgentConfigurationImpl {

	public ZohoAgentConfiguration(FilterConfig filterConfig) throws WAFAgentException {
		super(toProperties(filterConfig));
	}

	private static Properties toProperties(FilterConfig filterConfig) {
		Properties properties = new Properties();
		File wafPropertiesFile = ConfigLocationUtil.getDefaultWAFPropertiesFile();
		if (wafPropertiesFile != null && wafPropertiesFile.exists()) {
			properties.putAll(WAFCommonUtil.convertFileAsProperties(wafPropertiesFile));
		}
		Enumeration<String> names = filterConfig.getInitParameterNames();
		while (names != null && names.hasMoreElements()) {
			String name = names.nextElement();
			properties.setProperty(name, filterConfig.getInitParameter(name));
		}
		return properties;
	}
}
