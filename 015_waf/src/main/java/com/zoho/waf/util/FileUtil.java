package com.zoho.waf.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static file helpers.
 */
public class FileUtil {

	private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());

	public static final String USER_HOME = System.getProperty("user.home"); //No I18N

	public static String getUserHomeDir() {
		return USER_HOME;
	}

	/**
	 * Deletes the directory with all its content.
	 */
	public static void deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		if (dir.exists() && !dir.delete()) {
			LOGGER.log(Level.WARNING, "File delete failed: {0}", dir);
		}
	}
}
