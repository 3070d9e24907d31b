package com.zoho.waf.util;

import java.io.File;
import java.util.Properties;

/**
 * Public keys of the services that call this application with system auth tokens. They are read from the default
 * waf properties file: "waf.service.publickey.&lt;service&gt;" or, for a key label (the DC of an inter DC call),
 * "waf.service.publickey.&lt;service&gt;.&lt;keyLabel&gt;".
 */
public class AccountsImplUtil {

	private static final String PUBLIC_KEY_PREFIX = "waf.service.publickey."; //No I18N

	/**
	 * @return the public key of the service, or null when none is configured
	 */
	public static String getServicePublicKey(String serviceName, String keyLabel) {
		File propertiesFile = ConfigLocationUtil.getDefaultWAFPropertiesFile();
		if (serviceName == null || !propertiesFile.isFile()) {
			return null;
		}
		Properties properties = WAFCommonUtil.convertFileAsProperties(propertiesFile);
		return properties.getProperty(PUBLIC_KEY_PREFIX + serviceName + (keyLabel != null ? "." + keyLabel : ""));
	}
}
