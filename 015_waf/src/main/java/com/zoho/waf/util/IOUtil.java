package com.zoho.waf.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static I/O helpers.
 */
public class IOUtil {

	private static final Logger LOGGER = Logger.getLogger(IOUtil.class.getName());

	/**
	 * Closes the resource, logging instead of throwing a failure.
	 */
	public static void closeSilently(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				LOGGER.log(Level.FINE, "Close failed: {0}", e.getMessage());
			}
		}
	}
}
