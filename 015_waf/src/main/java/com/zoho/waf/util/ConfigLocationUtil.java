package com.zoho.waf.util;

import java.io.File;

/**
 * Locations of the configuration: the application's conf directory (under the server home, system property
 * AS.SERVER.DIR, else the working directory), its waf directory and the default waf.properties file in it.
 */
public class ConfigLocationUtil {

	public static File getAppConfDir() {
		String serverHome = CommonUtil.getServerHome();
		return new File(serverHome != null ? serverHome : System.getProperty("user.dir"), "conf"); //No I18N
	}

	public static File getDefaultWAFConfigurationDir() {
		return new File(getAppConfDir(), "waf"); //No I18N
	}

	public static File getDefaultWAFPropertiesFile() {
		return new File(getDefaultWAFConfigurationDir(), "waf.properties"); //No I18N
	}
}
