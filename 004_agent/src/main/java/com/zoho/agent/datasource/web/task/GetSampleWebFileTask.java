/*
 * Fetches a small preview of each web module's data for an agent task and packs it into one
 * success or failure response. For each module the code builds a web import, then either fetches a
 * zip download as raw Base64 bytes or downloads the file. A downloaded file that is not CSV is
 * converted, optionally trimmed of top rows, and read back as a sample string with the response
 * headers. A name taken from the first connector-style module stays set for the rest of the loop.
 * Once set, it switches output to size-limited batches and the final reply to a batch response.
 * Temporary files are deleted in the finally block whichever way the task ends.
 */
package com.zoho.agent.datasource.web.task;

import com.zoho.agent.datasource.file.task.GetSampleFileCSVTask;
import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.web.WebDataSource;
import com.zoho.agent.datasource.web.WebModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.AgentBatchTaskResponse;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.FileUtil;
import com.zoho.web.connection.ZWebDefaultURLConnection;
import com.zoho.web.error.ZWebConnectorErrorCode;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.parameter.ZWebURLParameter;
import com.zoho.web.webimport.ZWebImport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleWebFileTask extends AbstractWebTask {

	private static final Logger LOGGER = Logger.getLogger(GetSampleFileCSVTask.class.getName());

	public GetSampleWebFileTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	public GetSampleWebFileTask(long agentId, WebDataSource webDataSource) throws ZRAgentException {
		super(agentId, webDataSource);
	}

	public GetSampleWebFileTask(long agentId, long zsoId, WebDataSource webDataSource) throws ZRAgentException {
		super(agentId, zsoId, webDataSource);
	}


	/*
	 * Below method creates a new file after skipping specific number of rows in the input file
	 */
	private static File getFileAfterSkipTopRows(File fileObj, int skipTopRows) throws IOException {
		FileWriter fw = null;
		FileReader fr = null;
		BufferedReader reader = null;
		BufferedWriter writer = null;
		String curLine;
		try {
			File fileNewObj = new File(FileUtil.getCSVFileName());
			fw = new FileWriter(fileNewObj);
			fr = new FileReader(fileObj);
			reader = new BufferedReader(fr);
			writer = new BufferedWriter(fw);

			// With skipTopRows of zero nothing is skipped and copying starts at the first line.
			if (skipTopRows != 0) {
				for (int j = 0; j < skipTopRows; j++) // Loops through the file and skip rows number of lines
				{
					reader.readLine();
				}
			}

			// After skipping, up to 52 + skipTopRows lines are copied, so with skipTopRows 3 at
			// most 55 lines are written. A shorter file simply ends the loop early.
			for (int count = 0; ((curLine = reader.readLine()) != null) && (count <= 51 + skipTopRows); count++) {
				writer.write(curLine + "\n");
			}
			// Flushing before return makes the content reach disk before the file is handed back.
			// The streams are closed in the finally block below.
			writer.flush();
			return fileNewObj;

		} catch (Exception e) {

			LOGGER.log(Level.SEVERE, "Error while writing file with skipRows", e);
			return null;
		} finally {

			if (writer != null) {
				writer.close();
			}
			if (reader != null) {
				reader.close();
			}
			if (fr != null) {
				fr.close();
			}
			if (fw != null) {
				fw.close();
			}
		}
	}

	/**
	 * Splits finalstr into pieces of 500000 characters for transport as a batch response. Every
	 * piece but the last sits under respStrName, and the last sits under FINALSTRING with the
	 * status code, the connector flag and the headers. For 1200000 characters this gives two full
	 * pieces and a last piece of 200000. For exactly 1000000 characters the loop stops after one
	 * piece, since 500000 is not greater than 500000, and the last piece holds the other 500000.
	 * An empty string yields a single final object with an empty FINALSTRING.
	 */
	public JSONArray getBatchAsJsonArray(String finalstr, String respStrName, int code, Object headers) throws Exception {
		JSONArray jsonArr = new JSONArray();
		int finalStrLen = finalstr.length();
		int responsesize = 0;
		while ((finalStrLen - responsesize) > 500000) {
			String strbatch = finalstr.substring(responsesize, responsesize + 500000);
			responsesize += 500000;
			JSONObject finalres = new JSONObject();
			finalres.put(respStrName, strbatch);
			jsonArr.put(finalres);
		}
		String strbatch = finalstr.substring(responsesize, finalStrLen);
		JSONObject finalres = new JSONObject();
		finalres.put("FINALSTRING", strbatch).put("Status_code", code).put("ISOPCONNECTOR", true).put("responseHeaders", headers);
		jsonArr.put(finalres);

		return jsonArr;
	}

	@Override
	protected AgentTaskResponse performTask() {

		WebDataSource webDataSource = getWebDataSource();
		JSONArray jsonArray = new JSONArray();
		File fileObj = null, fileObjNew = null;
		String connectorName = null;
		int code = 0;
		try {
			// Modules are handled in order and their results are appended to one shared array. An
			// exception in any module ends the whole task with a failure.
			for (WebModule webModule : webDataSource.getWebModules()) {
				JSONObject result = new JSONObject();
				ZWebImport webImport;
				boolean allowEmptyString;
				if (DBConstants.ISOPCONNECTOR.test(webModule.getDataSourceJsonObject())) {
					// Empty responses are allowed only for the opm and apm connectors, or for
					// CUSTOM_CONNECTOR when isEmptyResponseAllowed is true.
					allowEmptyString = false;
					connectorName = (String) webModule.getDataSourceJsonObject().get("OPCONNECTORNAME");
					if (connectorName.equals("opm") || connectorName.equals("apm") || ((connectorName.equals("CUSTOM_CONNECTOR")) && webModule.getDataSourceJsonObject().optBoolean("isEmptyResponseAllowed"))) {
						allowEmptyString = true;
					}
					ZWebURLParameter[] parameter = webModule.getParameters();
					// Flags are read through toString and parseBoolean, so both a JSON boolean and
					// the string "true" enable them. isStatusCodeNeeded is read with get and no
					// has check, so a missing key throws a JSONException. That exception lands in
					// the generic handler as UNKNOWN_ERROR.
					webImport = new ZWebImport(webModule.getURL(), webModule.getUrlMethod(), "SampleFile_" + System.nanoTime() + "_" + UUID.randomUUID(), webModule.getFileType(), webModule.getFilepath(), webModule.getPayloadDetails(), Long.valueOf(AgentConfigCache.getConfigProperty("URLFILEMAXSIZE")), new ZWebDefaultURLConnection(false, parameter, 60 * 1000, null, 0, 0), webModule.getZohoSkipTopRows(), (webModule.getDataSourceJsonObject().has("skipHostNameVerification") && Boolean.parseBoolean(webModule.getDataSourceJsonObject().get("skipHostNameVerification").toString())), Boolean.parseBoolean(webModule.getDataSourceJsonObject().get("isStatusCodeNeeded").toString()), allowEmptyString, (webModule.getDataSourceJsonObject().has("isPropertyFile") && Boolean.parseBoolean(webModule.getDataSourceJsonObject().get("isPropertyFile").toString())));
				}
				else {
					// Modules that are not connectors reuse their own connection object and turn
					// every optional flag off.
					webImport = new ZWebImport(webModule.getURL(), webModule.getUrlMethod(), "SampleFile_" + System.nanoTime() + "_" + UUID.randomUUID(), webModule.getFileType(), webModule.getFilepath(), webModule.getPayloadDetails(), Long.valueOf(AgentConfigCache.getConfigProperty("URLFILEMAXSIZE")), webModule.getConnectionObject(), webModule.getZohoSkipTopRows(), false, false, false, false);
				}

				// A zip download skips the import's own download and conversion. The raw response
				// body is returned whole, with no sampling or batching.
				if ((DBConstants.ISOPCONNECTOR.test(webModule.getDataSourceJsonObject())) && (webModule.getDataSourceJsonObject().has("isZipFileDownload")) && (Boolean.parseBoolean(webModule.getDataSourceJsonObject().get("isZipFileDownload").toString()))) {
					TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
						public java.security.cert.X509Certificate[] getAcceptedIssuers() {
							return null;
						}

						public void checkClientTrusted(X509Certificate[] certs, String authType) {
						}

						public void checkServerTrusted(X509Certificate[] certs, String authType) {
						}
					} };
					SSLContext sc = SSLContext.getInstance("SSL");
					sc.init(null, trustAllCerts, new java.security.SecureRandom());
					// Create all-trusting host name verifier
					HostnameVerifier allHostsValid = (String hostname, SSLSession session) -> true;

					StringBuilder urlBuilder = new StringBuilder(webModule.getURL());
					List<String> queryParams = new ArrayList<>();
					for (ZWebURLParameter param : webModule.getParameters()) {
						if (param.type == 0) {
							queryParams.add(URLEncoder.encode(param.parameterName, "UTF-8") + "=" + URLEncoder.encode(param.parameterValue, "UTF-8"));
						}
					}
					if (!queryParams.isEmpty()) {
						// The existing URL is checked for "?" so added parameters join an existing
						// query with "&" and do not start a second one.
						urlBuilder.append(webModule.getURL().contains("?") ? "&" : "?").append(String.join("&", queryParams));
					}
					URL url = new URL(urlBuilder.toString());
					HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
					// Install the all-trusting socket factory and host verifier on this connection only, when the module skips host name verification
					if (webModule.getDataSourceJsonObject().has("skipHostNameVerification") && Boolean.parseBoolean(webModule.getDataSourceJsonObject().get("skipHostNameVerification").toString())) {
						connection.setSSLSocketFactory(sc.getSocketFactory());
						connection.setHostnameVerifier(allHostsValid);
					}
					for (ZWebURLParameter param : webModule.getParameters()) {
						if (param.type == 1) {
							connection.setRequestProperty(param.parameterName, param.parameterValue);
						}
					}
					// The status is stored in code so the connector exception handler below can
					// attach it to the error code.
					code = connection.getResponseCode();
					// Status codes 200 to 399 read the normal body, and any other code reads the
					// error body.
					InputStream input = (code >= 200 && code < 400) ? connection.getInputStream() : connection.getErrorStream();
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					byte[] buffer = new byte[2048];
					int bytesRead;
					while ((bytesRead = input.read(buffer)) != -1) {
						byteArrayOutputStream.write(buffer, 0, bytesRead);
					}
					byte[] byteArray = byteArrayOutputStream.toByteArray();
					JSONObject finalres = new JSONObject();
					finalres.put("FINALSTRING", Base64.getEncoder().encodeToString(byteArray)).put("Status_code", code).put("ISOPCONNECTOR", true).put("responseHeaders", webImport.getResponseHeaders());
					jsonArray.put(finalres);

				}
				else {
					String nextPageLink = webModule.getNextPagePathForPagination();
					// Deletes the trimmed file left by the previous module before this module
					// runs. Resetting it to null keeps the ternaries below from choosing a stale
					// file.
					FileUtil.forceDeleteFileIfExists(fileObjNew);
					fileObjNew = null;
					ZWebFileConversionMain fileConversionObj = null;
					fileObj = webImport.downloadFile();
					// An empty next-page path is passed as null, the same as one that is absent.
					ZWebImport.checkNextPagePathForPagination(fileObj, (nextPageLink != null && !nextPageLink.isEmpty()) ? nextPageLink : null, webModule.getFileType());
					if (!(webModule.getFileType().equalsIgnoreCase("CSV"))) {
						fileConversionObj = webModule.getFileConversionObject();
						fileObj = webImport.convertFile(fileConversionObj, fileObj, (webModule.getRetainColumns() != null ? webModule.getRetainColumns() : false));
						// Top rows are trimmed here only for converted non-CSV files, and a CSV
						// download is sampled as downloaded. In both cases the row count read
						// below is widened by skipTopRows.
						if (!(webModule.getZohoSkipTopRows() == 0)) {
							fileObjNew = getFileAfterSkipTopRows(fileObj, webModule.getZohoSkipTopRows());
						}
					}
					code = webImport.getStatusCode();
					Map<String, List<String>> responseHeaders = new HashMap<>(webImport.getResponseHeaders());
					responseHeaders.remove(null); // HttpURLConnection keeps the status line under a null key, which JSONObject refuses
					// The sample reads SAMPLEROWSIZE plus skipTopRows rows from the trimmed file
					// if one exists, and otherwise from the downloaded file. REPORTSTABLENAME
					// takes its name from the same file.
					result.put("FILESTRING", FileUtil.getFileAsString(fileObjNew != null ? fileObjNew.getAbsolutePath() : fileObj.getAbsolutePath(), Integer.parseInt(AgentConfigCache.getConfigProperty("SAMPLEROWSIZE")) + webModule.getZohoSkipTopRows(), true)).put("REPORTSTABLENAME", fileObjNew != null ? fileObjNew.getName() : fileObj.getName()).put("RESPONSEHEADERS", responseHeaders);
					if (webModule.getFileType().equalsIgnoreCase("JSON") || webModule.getFileType().equalsIgnoreCase("XML")) {
						// ALLOWEDNODES is added only for JSON and XML. It is an empty array when
						// no conversion object was obtained.
						result.put("ALLOWEDNODES", fileConversionObj != null ? new JSONArray(fileConversionObj.getAllowedNodesList()) : new JSONArray());
					}
					if (connectorName != null) {
						// Once any connector module has set connectorName, this and every later
						// module send their sample as 500000-character batches, not as a result
						// object.
						jsonArray.putAll(getBatchAsJsonArray(result.getString("FILESTRING"), "FILESTRING", code, result.get("RESPONSEHEADERS")));
					}
					else {
						jsonArray.put(result);
					}
				}

			}

			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			// The reply type depends on connectorName, which stays set after any connector module.
			// Such a run sends the raw batch array, and a run with no connector module wraps the
			// array under PREVIEW.
			if (connectorName != null) {
				AgentBatchTaskResponse agentBatchTaskResponse = new AgentBatchTaskResponse(this, AgentTaskResponse.Status.SUCCESS);
				agentBatchTaskResponse.setBatchResponse(jsonArray);
				return agentBatchTaskResponse;
			}
			else {
				successTaskResponse.setResponse(new JSONObject().put("PREVIEW", jsonArray));
				return successTaskResponse;
			}

		} catch (ZRAgentException zr) {
			LOGGER.log(Level.SEVERE, "Error while Executing GetSampleWebFileTask", zr);
			return new FailureTaskResponse(this, zr);
		} catch (ZWebConnectorException ze) {
			// A connector exception keeps its own code, name and arguments together with the last
			// HTTP status code seen. When it has no code it is reported as UNKNOWN_ERROR.
			LOGGER.log(Level.SEVERE, "Error while Executing GetSampleWebFileTask", ze.getMessage());
			ZWebConnectorErrorCode connectorErrorCode = ze.getConnectorErrorCode();
			if (connectorErrorCode != null) {
				return new FailureTaskResponse(this, new ZRAgentException(new ZRAgentErrorCode(connectorErrorCode.errorCode, connectorErrorCode.errorName, connectorErrorCode.errorNameArgs, code), ze.valToReplace, ze));
			}
			else {
				return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, ze));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while Executing GetSampleWebFileTask", e);
			return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, e));
		} finally {
			// Cleanup runs on success and on failure. It removes only the files of the last module
			// processed, because earlier trimmed files were already deleted inside the loop.
			FileUtil.forceDeleteFileIfExists(fileObj, fileObjNew);
		}
	}
}
