/*
 * Downloads are saved as local import files here. writeInputStream reads a response stream and
 * writes it line by line as UTF-8 text, choosing the input charset from a leading byte-order mark.
 * If asked, it first turns Java properties input into a JSON object. getFileName builds a numbered
 * file name with createTempFile and getCounter, then fills the file through writeInputStream.
 * checkTempFileValidation is the size check callers run on the result. FILE_TYPE_MAP and COUNTER
 * are static and shared by every caller in the JVM.
 */
package com.zoho.web.webimport;

import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class ZWebFileUtil {
    
    /**
     * Keys are upper case and the lookup is case-sensitive, so callers must pass "CSV", "JSON" or
     * "XML" exactly. The numbers are handed to the pagination connection as its file type code.
     */
    public static final HashMap<String, Integer> FILE_TYPE_MAP = new HashMap();
    private static final Logger LOGGER = Logger.getLogger(ZWebFileUtil.class.getName());

    static {
        FILE_TYPE_MAP.put("CSV", 0);
        FILE_TYPE_MAP.put("JSON", 1);
        FILE_TYPE_MAP.put("XML", 2);
    }

    private static final AtomicLong COUNTER = new AtomicLong(0L);

    /**
     * Get Current Counter value to generate unique file name
     */
    public static long getCounter() {
        // Each call returns the next value, starting at 1. The update is atomic, so concurrent
        // imports never get the same suffix. The modulo wraps to 0 at Long.MAX_VALUE instead of
        // overflowing to a negative number.
        return COUNTER.updateAndGet(counter -> (counter + 1L) % Long.MAX_VALUE);
    }

    /**
	 * This method is used to create temporary file
	 * 
	 * @param String fileNamePrefix
	 * @param String fileType
	 * @param String parentDir
	 * @return File object
	 */
	public static File createTempFile(String fileNamePrefix, String fileType, String parentDir) throws IOException {
		File parentDirFile = new File(parentDir);
		if (!parentDirFile.exists()) {
			parentDirFile.mkdirs();
		}
		// Only the path is built; the file itself appears when writeInputStream opens it. fileType
		// must carry its own dot: prefix "data_3", type ".CSV" and dir "/tmp/imp" give
		// "/tmp/imp/data_3.CSV".
		return new File(parentDir + "/" + fileNamePrefix + fileType);
	}
	
	/**
	 * This method is used to write input stream data to local file using buffered
	 * streams
	 * 
	 * @param InputStream            is
	 * @param File                   fileObj
	 * @param String                 fileType
	 * @param int                    skipTopRows
	 * @param boolean                isPropertyFile
	 * @throws IOException
	 */
	public static void writeInputStream(InputStream is, File fileObj, String fileType, int skipTopRows, boolean isPropertyFile)
			throws IOException {

			
		
		// Properties input is rebuilt as a JSON object of its key/value strings. Its UTF-8 bytes
		// then replace the stream, so the rest of the method handles it like any other text.
		if (isPropertyFile) {
			Properties properties = new Properties();
			JSONObject jsonObject = new JSONObject();

			properties.load(is);

			Iterator<String> keys = properties.stringPropertyNames().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = properties.getProperty(key);
				try {
					jsonObject.put(key, value);
				} catch (JSONException e) {
					LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
				}
			}
			is = new ByteArrayInputStream(jsonObject.toString().getBytes(StandardCharsets.UTF_8));

		}

		
		BufferedReader reader = null;
		BufferedWriter writer = null;
		BufferedInputStream bis = null;
		
		try {
						
			StringBuffer fileEncoding = new StringBuffer();
			byte[] bomByte = new byte[4];
			bis = new BufferedInputStream(is);
			// mark(4) and reset() let the first four bytes be inspected and then read again. A
			// short stream leaves the unread slots zero, and no BOM pattern matches zeros in the
			// first two bytes, so the charset defaults to UTF-8.
			bis.mark(4);
			bis.read(bomByte); // Read 4 bytes
			getCharacterSet(bomByte, fileEncoding);
			if (fileEncoding.toString().isEmpty()) {
				fileEncoding.append("UTF-8");
			}
			bis.reset();
			
			//file is empty for xlsx format
			if (bomByte[0] == 0x50 && bomByte[1] == 0x4B && bomByte[2] == 0x05 && bomByte[3] == 0x06) {
				throw new ZWebConnectorException(ZWebConnectorError.FILE_EMPTY);
			}

			
			// The writer is opened only after the encoding and signature checks, so input rejected
			// as empty leaves no output file behind. The output is always UTF-8 with "\n" line
			// endings, whatever the input charset.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj), StandardCharsets.UTF_8));

			String curLine;

			// BOMInputStream with its default settings drops a leading UTF-8 BOM, so it does not
			// end up in the first line.
			reader = new BufferedReader(new InputStreamReader(new BOMInputStream(bis), fileEncoding.toString()));

			// Sample mode depends on the file name, which comes from the prefix given to
			// getFileName.
			if (fileType.equals("CSV") && fileObj.getName().contains("SampleFile")) {

				if (skipTopRows != 0) {
					for (int j = 0; j < skipTopRows; j++) {
						reader.readLine();
					}
				}

				final int preFetchingRows = 51;

				// Sample file: after skipping the top rows, write a limited number of lines
				// (bounded by preFetchingRows + skipTopRows)
				int count = 0;
				// readLine runs before the count test, so one line past the limit is read but not
				// written. With skipTopRows 2, count goes 0..53 and 54 lines are written after the
				// two skipped ones.
				while ((curLine = reader.readLine()) != null && count <= (preFetchingRows+skipTopRows)) {
					writer.write(curLine + "\n");
					count++;
				}
			} else {
				int count = 0;
				while ((curLine = reader.readLine()) != null) {
					writer.write(curLine + "\n");

					count++;
					// Output is flushed every 500 lines while the file is being copied.
					if (count % 500 == 0) {
						writer.flush();
					}
				}
			}

			writer.flush();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
			// The exception is rethrown unchanged after logging, so callers still see the original
			// error type.
			throw e;
		} finally {
			// Each close has its own try, so a failing close does not stop the streams after it
			// from closing.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					// ignoring
					LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					// ignoring
					LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
					// ignoring
					LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					// ignoring
					LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
				}
			}
		}
	}
	
	public static void getCharacterSet(byte[] bomByte, StringBuffer fileEncoding) {
		// Matches standard byte-order marks. The charset name is appended to fileEncoding, which
		// stays unchanged when nothing matches.
		if (bomByte[0] == (byte) 0xfe && bomByte[1] == (byte) 0xff) {
			fileEncoding.append("UTF-16BE");
		} else if (bomByte[0] == (byte) 0xff && bomByte[1] == (byte) 0xfe && bomByte[2] == (byte) 0 && bomByte[3] == 0) {
			fileEncoding.append("UTF-32LE");
		} else if (bomByte[0] == (byte) 0xff && bomByte[1] == (byte) 0xfe) {
			fileEncoding.append("UTF-16LE");
		} else if (bomByte[0] == (byte) 0 && bomByte[1] == (byte) 0 && bomByte[2] == (byte) 0xfe
				&& bomByte[3] == (byte) 0xff) {
			fileEncoding.append("UTF-32BE");
		} else if (bomByte[0] == (byte) 0xef && bomByte[1] == (byte) 0xbb && bomByte[2] == (byte) 0xbf) {
			fileEncoding.append("UTF-8");
		}
	}

	
	public static File getFileName(String url, InputStream is, String fileNamePrefix, String fileType, String filePath, int skipTopRows, boolean isPropertyFile)
			throws Exception {
		File temp = null;
		if (url != null) {
			// url is only checked for null here. The counter suffix keeps repeated downloads with
			// the same prefix from overwriting one another.
			temp = createTempFile(fileNamePrefix + "_" + getCounter(), "." + fileType, filePath);
			writeInputStream(is, temp, fileType, skipTopRows, isPropertyFile);
		} else {
			throw new Exception("URL IS EMPTY");
		}
		return temp;
	}
	
	public static void checkTempFileValidation(File tempFile, Long maxSize, String url, boolean allowEmptyFile) {
		ZWebConnectorError err = null;
		
		//Hardcoded size to check whether content inside file is empty or not as empty file size is less than 5 bytes 
		if (tempFile == null) {
			// A file under 5 bytes counts as empty unless allowEmptyFile is set.
			throw new ZWebConnectorException(ZWebConnectorError.EMPTY_FILE_NAME, null, null, null, url);
		} else if (tempFile.length() < 5 && !allowEmptyFile) {
			throw new ZWebConnectorException(ZWebConnectorError.FILE_EMPTY, new Object[] { tempFile.length() }, null,
					null, url);
		} else if (tempFile.length() > maxSize) {
			// The message argument is the limit in whole MiB: 10485760 bytes gives 10.
			throw new ZWebConnectorException(ZWebConnectorError.FILE_EXCEEDS_SIZE_WEB,
					new Object[] { (maxSize / 1048576) }, null, new Object[] { err });
		}
	}
}
