package com.zoho.waf.agent.tip;

import com.zoho.waf.util.FileUtil;

import java.io.File;

/**
 * Where the threat intelligence feed files (indicator .bin files) are kept: the system property waf.tip.dir,
 * else Zoho_WAF/tip in the user home.
 */
public final class TIPAgentManager {

	private TIPAgentManager() {
	}

	public static String getDirectoryPath() {
		String directory = System.getProperty("waf.tip.dir"); //No I18N
		if (directory == null) {
			directory = FileUtil.getUserHomeDir() + File.separator + "Zoho_WAF" + File.separator + "tip"; //No I18N
		}
		return directory.endsWith(File.separator) ? directory : directory + File.separator;
	}
}
