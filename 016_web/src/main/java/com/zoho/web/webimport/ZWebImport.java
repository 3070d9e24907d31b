/*
 * One URL import is configured here: where to fetch, which HTTP method, the output name and
 * folder, the size limit and the parsing options. downloadFile opens the URL through the supplied
 * connection object and records the status code and response headers. It then has ZWebFileUtil
 * write the body to a file and check its size. Every failure is mapped to a ZWebConnectorError.
 * convertFile afterwards turns JSON or XML output into CSV, and the static
 * checkNextPagePathForPagination checks that a pagination path finds a link in a saved file.
 */
package com.zoho.web.webimport;

import com.zoho.web.connection.ZWebPaginationURLConnection;
import com.zoho.web.connection.ZWebURLConnection;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.parameter.ZWebPayload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZWebImport {

	private static final Logger LOGGER = Logger.getLogger(ZWebImport.class.getName());
	private final String url, outputFileName, fileType, filePath, payloadDetails;
	private final Long maxSize;
	private final ZWebURLConnection connectionObject;
	private final int skipTopRows;
	/**
	 * These two fields are set only during a download. Until then getResponseHeaders returns null
	 * and getStatusCode returns 0.
	 */
	private Map<String, List<String>> responseHeaders;
	private String urlMethod;
	private boolean skipHostNameVerification, isStatusCodeNeeded, allowEmptyFile, isPropertyFile;
	private int status_code;

	public ZWebImport(String url, String urlMethod, String outputFileName, String fileType, String filePath,
			String payloadDetails, Long maxSize, ZWebURLConnection connectionObject, int skipTopRows, boolean skipHostNameVerification, boolean isStatusCodeNeeded, boolean allowEmptyFile, boolean isPropertyFile) {

		this.url = url;
		this.urlMethod = urlMethod;
		this.fileType = fileType;
		this.outputFileName = outputFileName;
		this.filePath = filePath;
		this.payloadDetails = payloadDetails;
		this.maxSize = maxSize;
		this.connectionObject = connectionObject;
		this.skipTopRows = skipTopRows;
		this.skipHostNameVerification = skipHostNameVerification;
		this.isStatusCodeNeeded = isStatusCodeNeeded;
		this.allowEmptyFile = allowEmptyFile;
		this.isPropertyFile = isPropertyFile;

	}

	public ZWebImport(String url, String urlMethod, String outputFileName, String fileType, String filePath,
			String payloadDetails, Long maxSize, ZWebURLConnection connectionObject, int skipTopRows, boolean skipHostNameVerification, boolean isStatusCodeNeeded, boolean allowEmptyFile) {
		// Keeps the older signature; property-file conversion is off.
		this(url, urlMethod, outputFileName, fileType, filePath, payloadDetails, maxSize, connectionObject, skipTopRows, skipHostNameVerification, isStatusCodeNeeded, allowEmptyFile, false);
	}

	/**
	 * method to check next page path is valid
	 * 
	 * @param fileObj
	 * @param nextPagePath
	 * @param fileType
	 * @throws Exception
	 */
	public static void checkNextPagePathForPagination(File fileObj, String nextPagePath, String fileType)
			throws Exception {

		// A null or empty path skips the check entirely.
		if (nextPagePath != null && !nextPagePath.isEmpty()) {

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(fileObj);

				StringBuilder sb = new StringBuilder();
				int ch;
				// Each byte becomes one char with no charset decoding, so only single-byte text
				// comes through unchanged.
				while ((ch = fis.read()) != -1) {
					sb.append((char) ch);
				}
				// fileType must be an exact FILE_TYPE_MAP key such as "JSON".
				int fileTypeNum = ZWebFileUtil.FILE_TYPE_MAP.get(fileType);

				ZWebPaginationURLConnection urlConn = new ZWebPaginationURLConnection(fileTypeNum, nextPagePath);

				String nextPageURL = urlConn.getNextPageLink(sb);

				// A missing or empty link means the path does not point at a next-page URL in this
				// content.
				if (nextPageURL == null || nextPageURL.isEmpty()) {
					throw new ZWebConnectorException(ZWebConnectorError.INVALID_NEXT_PAGE_URL_PATH);
				}

			} catch (Exception ze) {
				throw ze;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						// ignoring...
						LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
					}
				}
			}
		}
	}
	
	/**
	 * method to get status code
	 */
	public int getStatusCode() {
		return this.status_code;
	}

	public Map<String, List<String>> getResponseHeaders() {
		return this.responseHeaders;
	}

	/**
	 * This method is used for downloading and storing file from URL
	 * 
	 * @return File object
	 * @throws ZWebConnectorException if the download or validation fails
	 */
	private File downloadDataFromURL() throws ZWebConnectorException {
		File storedFile = null;
		InputStream is = null;

		try {
			
			ZWebPayload payload = null;

			if (payloadDetails != null && !payloadDetails.isEmpty()) {

				JSONObject payloadJson = new JSONObject(payloadDetails);

				// The payload JSON must hold an int under "TYPE" and a string under "VALUE"; a
				// missing key throws JSONException, which is reported as URL_UNKNOWN_ERROR.
				payload = new ZWebPayload(payloadJson.getInt("TYPE"), payloadJson.getString("VALUE"));
			}
			
			// when payload is given in URL settings
			urlMethod = (payload != null) ? "POST" : urlMethod;
			
			// Any payload forces POST. Otherwise the configured method is compared
			// case-sensitively, so "post" maps to 0 like any other non-POST method.
			int method = urlMethod.equals("POST") ? 1 : 0;

			is = connectionObject.getInputStream(url, method, maxSize, payload, skipHostNameVerification, isStatusCodeNeeded);

			is = connectionObject.checkAndGetCountingStream(is);

			// Status and headers are stored before the body is written, so they can still be read
			// from this object if writing or validation throws afterwards.
			status_code = connectionObject.getStatusCode();

			responseHeaders = connectionObject.getHeaderFields();

			// The configured output name is the prefix, and the file lands in filePath with a
			// counter suffix.
			storedFile = ZWebFileUtil.getFileName(url, is, outputFileName, fileType, filePath, skipTopRows, isPropertyFile);

			ZWebFileUtil.checkTempFileValidation(storedFile, maxSize, url, allowEmptyFile);

			return storedFile;
		}

		catch (MalformedURLException mex) {
			throw new ZWebConnectorException(ZWebConnectorError.INVALID_URL, null, mex, url);

		} catch (UnknownHostException e) {
			throw new ZWebConnectorException(ZWebConnectorError.UNKNOWN_HOST, null, e, url);
		} catch (FileNotFoundException e) {
			throw new ZWebConnectorException(ZWebConnectorError.RESOURCE_NOT_FOUND, null, e, url);
		} catch (SocketTimeoutException e) {
			throw new ZWebConnectorException(ZWebConnectorError.URL_CONNECTION_TIMEOUT, null, e, url);
		} catch (IOException e) {
			
			// The more specific IOException subclasses are caught above; any other I/O failure
			// ends up here.
			throw new ZWebConnectorException(ZWebConnectorError.URL_THROW_500_ERROR, null, e, url);
			
		} catch (ZWebConnectorException ze) {
			// Errors already mapped, such as FILE_EMPTY or FILE_EXCEEDS_SIZE_WEB, pass through
			// unchanged rather than becoming URL_UNKNOWN_ERROR.
			throw ze;
		} catch (Exception e) {
			throw new ZWebConnectorException(ZWebConnectorError.URL_UNKNOWN_ERROR, null, e, url);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {

					LOGGER.log(Level.SEVERE, "Stack Trace : ", e2);
				}

			}

		}

	}

	public File downloadFile() throws ZWebConnectorException {

		try {
			File storedFile = downloadDataFromURL();
			return storedFile;
		} catch (ZWebConnectorException e) {
			throw e;
		}
	}

	public File convertFile(ZWebFileConversionMain fileConversionObj, File fileObj, boolean retainColNames) {

		// Here the type is compared case-insensitively. The converter gets the folder and the file
		// name, not the File object.
		if (fileType.equalsIgnoreCase("JSON")) {

			fileObj = fileConversionObj.convertJSONToCSV(filePath, fileObj.getName(), retainColNames, null,
					outputFileName);

			return fileObj;

		} else if (fileType.equalsIgnoreCase("XML")) {

			fileObj = fileConversionObj.convertXMLToCSV(filePath, fileObj.getName(), null, retainColNames, outputFileName);

			return fileObj;
		}

		// CSV and any other type are not converted, and the caller gets null.
		return null;
	}
	

}
