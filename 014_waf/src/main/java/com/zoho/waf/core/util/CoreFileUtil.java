package com.zoho.waf.core.util;

import java.io.File;
import java.util.UUID;

/**
 * Temporary files of the WAF: uploaded files and spooled request bodies, under the system temporary directory.
 */
public class CoreFileUtil {

	private static final String FILE_UPLOAD_DIRECTORY = "waf_fileupload";
	private static final String STREAM_PROCESSING_DIRECTORY = "waf_streamprocessing";

	public static String tempDirectory = System.getProperty("java.io.tmpdir");

	private CoreFileUtil() {
	}

	/**
	 * @return the directory uploaded files are written to, created if missing
	 */
	public static File getWAFFileUploadTempDirectory() {
		return getDirectory(FILE_UPLOAD_DIRECTORY);
	}

	/**
	 * @return a new, not yet existing, temporary file for spooling a stream; its name starts with the given prefix
	 */
	public static File getWAFStreamProcessingTempFile(String prefix) {
		return new File(getDirectory(STREAM_PROCESSING_DIRECTORY), prefix + "_" + UUID.randomUUID() + ".tmp");
	}

	private static File getDirectory(String name) {
		File directory = new File(tempDirectory, name);
		if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
			throw new IllegalStateException("Failed to create temporary directory " + directory);
		}
		return directory;
	}
}
