/*
 * Streams rows from a JDBC ResultSet or an existing CSV file into zipped CSV batches and sends
 * each batch to the report server's import API, recording upload start, end and failure in the
 * local DuckDB task tables. Each static entry point builds one instance per call, which merges the
 * credential's import params and reads size limits from AgentConfigCache. The instance fields
 * impStr and canCommit chain the batches: each batch sends the import id returned by the previous
 * one, and only the last batch sends ZOHO_CANCOMMIT as true. setImportParams runs before the first
 * import to fill mandatory CSV params and the error-handling mode.
 */
package com.zoho.agent.framework;

import com.adventnet.zoho.client.report.ImportResult;
import com.adventnet.zoho.client.report.ParseException;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.datasource.sql.util.SQLUtil;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.system.duckdb.DuckDBConstants;
import com.zoho.agent.utils.AgentCommunicationUtil;
import com.zoho.agent.utils.AgentTaskUtil;
import com.zoho.agent.utils.FileUtil;
import com.zoho.agent.utils.UploadUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;
import org.json.JSONException;
import org.json.JSONObject;

/** This class is used to upload the data and update the upload details in local database.*/

public class DataUploader implements LocalDatabaseErrorCodes, DBConstants {
	/**
	 * Comma separator, double-quote quoting and no comment lines; used by the CSVPrinter in the
	 * ResultSet path.
	 */
	public static final CSVStrategy CSV_STRATEGY = CSVUtil.getCSVStrategy(',', '"', CSVStrategy.COMMENTS_DISABLED);
	private static final Logger LOGGER = Logger.getLogger(DataUploader.class.getName());
	
	private final String reportsTableName;
	private final ZRCredential zrCredential;
	/**
	 * Holds the caller's map itself, so the credential params and defaults added later also appear
	 * in the caller's map.
	 */
	private final Map<String, String> importParams;
	/**
	 * Compared with the bytes already written to the zip file on disk, and checked only every
	 * flushRowCount rows.
	 */
	private final int fileMaxSize;
	private final int maxRowPerFile;
	private final int maxColCount;
	private final int flushRowCount;
	private final  ReportClient reportClient;
	private final boolean enableDebuggerLogs;
	private final String newLine = System.lineSeparator();
	private final String taskId;
	private final Long objId;
	/**
	 * Starts as "start" and is replaced by the server's import id after each batch, so the next
	 * batch joins the same import.
	 */
	private String impStr;
	/**
	 * Stays "false" until the batch that finds no more rows; it is never reset, so only that last
	 * batch and none after it commits.
	 */
	private String canCommit;

	private DataUploader(String taskId, Long objId, ZRCredential zrCredential, Map<String, String> importParams, String reportsTableName, String serverHost) throws Exception {
		this.zrCredential = zrCredential;
		this.importParams = importParams;
		// Credential params are applied last, so they win over caller params with the same key.
		this.importParams.putAll(zrCredential.getImportParams());
		ZAClient client = zrCredential.containsImportUserZuid() ? ZAClient.getInstance( zrCredential.getImportUserZuid()) : ZAClient.getInstance();		
		String environment = AgentConfigCache.getConfigProperty("ENVIRONMENT");	
		// The per-call server host only replaces the report server URL when ENVIRONMENT is LOCAL
		// or PRELOCAL.
		if(serverHost != null && !serverHost.isEmpty()  &&  (environment.equals("LOCAL") || environment.equals("PRELOCAL"))) {
			client.setReportServerURL(AgentCommunicationUtil.getServerURL(serverHost));
		}
		this.reportClient = client;
		// Each limit is parsed from config, so a missing or non-numeric value throws here before
		// any file is created.
		this.fileMaxSize = Integer.parseInt(AgentConfigCache.getConfigProperty("MAX_FILE_SIZE"));
		this.maxRowPerFile = Integer.parseInt(AgentConfigCache.getConfigProperty("MAXROWPERBATCH"));
		this.maxColCount = Integer.parseInt(AgentConfigCache.getConfigProperty("MAX_COLUMN_COUNT"));
		this.flushRowCount = Integer.parseInt(AgentConfigCache.getConfigProperty("FLUSHROWCOUNT"));
		reportClient.setConnectionTimeOut(Integer.parseInt(AgentCommunicationUtil.getConnectionTimeOut()));
		this.reportsTableName =  reportsTableName;
		this.impStr = "start";
		this.canCommit = "false";
		this.taskId = taskId;
		this.objId = objId;
		this.enableDebuggerLogs = Boolean.parseBoolean(AgentConfigCache.getConfigProperty("ENABLE_DATA_UPLOAD_DEBUG_LOGS", "false"));
	}
	
	/**
	 * Upload errors propagate to the caller, unlike uploadCSVFile; STATUS 7 is written only after
	 * every batch has been sent.
	 */
	public static void batchResultSetAndUploadFile(String taskId, Long objId, JSONObject response,  ResultSet rs, ZRCredential zrCredential, Map<String, String> importParams, String reportsTableName, String serverHost) throws Exception{
		DataUploader dataUploader = new DataUploader(taskId, objId, zrCredential, importParams, reportsTableName, serverHost);
		response.put("IMPORTTYPE", dataUploader.getImportType()).put("IMPORT_STR", dataUploader.batchResultSetDataAndImport(rs)).put("STATUS", 7);
	}

	/**
	 * A zero-length file is rejected before any import call or DuckDB status change.
	 */
	public static void checkAndThrowErrorIfEmpty(File file) {
		if(file.length() <= 0) {
			throw new ZRAgentException(CSV_FILE_GENERATION_ERROR, new Object[]{file.getName()}, null);
		}
	}

	/**
	 * Never throws for upload failures: the result holds STATUS 7 with IMPORT_STR on success, or
	 * STATUS 2 with REASON, and ZOHO_SYNC_ID when the credential has one, after marking the object
	 * failed in DuckDB.
	 */
	public static JSONObject uploadCSVFile(String taskId, ZRCredential zrCredential, Map<String, String> params, String reportsTableName, Long objId, String csvFilePath, boolean containsHeader, boolean detectBOM, String serverHost) throws JSONException {
		JSONObject jsonObject = new JSONObject().put("OBJID",  objId);
		try {
			DataUploader dataUploader = new DataUploader(taskId, objId, zrCredential , params, reportsTableName, serverHost);
			File csvFile = new File(csvFilePath);
			// Set before the emptiness check, so a failure response still reports the import type.
			jsonObject.put("IMPORTTYPE", dataUploader.getImportType());
			checkAndThrowErrorIfEmpty(csvFile);
			jsonObject.put("IMPORT_STR", dataUploader.uploadFile(csvFile, params, containsHeader, detectBOM)).put("STATUS", 7);
			DuckDBAPI.updateUploadEndTimeAndStatus(taskId, objId,  System.currentTimeMillis(),  DuckDBConstants.TaskObjectStatus.UPLOAD_COMPLETED.getStatus());
		} catch(ZRAgentException zrEx) {
			LOGGER.log(Level.SEVERE, "Error in uploading the data for the table name - {0}", new Object[] {reportsTableName});
			DBConstants.printErrorLog(zrEx);
			// REASON carries the error code's message key; VALS carries its substitution values.
			jsonObject.put("STATUS", 2).put("REASON", zrEx.getZrAgentErrorCode().errorMsgKey);
			if(zrEx.getValsToReplace() != null) {
				jsonObject.put("VALS", Arrays.toString(zrEx.getValsToReplace()));
			}

			if(zrCredential != null && zrCredential.getImportParams() != null && zrCredential.getImportParams().get("ZOHO_SYNC_ID") != null) {
				jsonObject.put("ZOHO_SYNC_ID", zrCredential.getImportParams().get("ZOHO_SYNC_ID"));
			}
					
			DuckDBAPI.updateFailedObjectInfo(taskId, objId);
		} catch (Exception e) {
			DBConstants.printErrorLog(e);
			// A null or empty exception message falls back to a fixed message key.
			jsonObject.put("STATUS", 2).put("REASON",  e.getMessage() == null || e.getMessage().isEmpty() ? "zrpt.unknown.js.error" : e.getMessage());

			if(zrCredential != null && zrCredential.getImportParams() != null && zrCredential.getImportParams().get("ZOHO_SYNC_ID") != null) {
				jsonObject.put("ZOHO_SYNC_ID", zrCredential.getImportParams().get("ZOHO_SYNC_ID"));
			}	
			
			DuckDBAPI.updateFailedObjectInfo(taskId, objId);
		}
		return jsonObject;
	}

	/**
	 * Copies lines as they are, without parsing CSV, and writes each batch to its own temporary
	 * zip that is uploaded and deleted before the next batch is read.
	 */
	private String uploadFile(File file, Map<String, String> params, boolean containsHeader, boolean detectBOM) throws IOException, ServerException, ParseException, ZRAgentException {

		setImportParams(params);
		int rowCount = 0;
		int rowCountForBatch = 0;
		int batchCount = 0;
		String header = null;
		boolean rowsAvailable = true;

		InputStreamReader inputReader = FileUtil.getInputStreamReaderBasedOnBOMCharset(file, detectBOM);
		// Text in the platform default charset is written back unchanged; any other detected
		// encoding is rewritten as UTF-8.
		Charset charset = Charset.forName(inputReader.getEncoding()).equals(Charset.defaultCharset()) ? Charset.defaultCharset() : StandardCharsets.UTF_8;
		try (BufferedReader reader = new BufferedReader(inputReader, 1024 * 16)) {
			String tableURI = reportClient.getURI( getDbOwnerMailId(), getDatabaseName(), reportsTableName);

			while (rowsAvailable) {
				File outputZip = FileUtil.createFile(FileUtil.getZIPFileName());
				try {
					// rowCount is 0 only before the first data row, so the header line is consumed
					// once.
					if(rowCount == 0 && containsHeader) {
						header = reader.readLine();
					}

					// Assume this is the last batch unless a size or row limit sets the flag
					// again.
					rowsAvailable = false;
					try (FileOutputStream fileOutputStream = new FileOutputStream(outputZip); ZipOutputStream zipOutputStream = new ZipOutputStream(
							new BufferedOutputStream(fileOutputStream), StandardCharsets.UTF_8)) {

						zipOutputStream.setLevel(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("REQUIRED_COMPRESSION_UPLOAD", "true")) ? Deflater.BEST_COMPRESSION : Deflater.NO_COMPRESSION);
						ZipEntry zipEntry = new ZipEntry(FileUtil.getCSVFileName());
						zipOutputStream.putNextEntry(zipEntry);
						// rowCountForBatch is reset to 0 on every split, so each batch starts with
						// the header. With flushRowCount 500, maxRowPerFile 1000 and 2500 rows,
						// three zips hold 1000, 1000 and 500 rows, each after the header.
						if(rowCountForBatch == 0 && containsHeader && header != null) {
							zipOutputStream.write((header+newLine).getBytes(charset));
						}
						
						String str;
						while ((str = reader.readLine()) != null) {

							zipOutputStream.write((str+newLine).getBytes(charset));
							rowCount++;
							rowCountForBatch++;
							// The limits are tested only at multiples of flushRowCount, so the row
							// limit triggers only when maxRowPerFile is such a multiple. If the
							// data ends exactly on a split, the next pass uploads a batch with no
							// data rows, and that batch carries the commit flag.
							if (rowCountForBatch % flushRowCount == 0) {
								zipOutputStream.flush();
								if ((fileOutputStream.getChannel().size() > fileMaxSize) || (rowCountForBatch == maxRowPerFile)) {

									if(enableDebuggerLogs) { 
										LOGGER.log(Level.INFO, "Batch row count is :: {0}", new Object[] {rowCountForBatch}); 
									}

									rowsAvailable = true;
									rowCountForBatch = 0;
									break;
								}
							}
						}
						zipOutputStream.closeEntry();
					}					

					// Reached with rowsAvailable false only when the reader returned null, meaning
					// the file is exhausted.
					if(!rowsAvailable) {
						canCommit = "true";
					}

					// Sends the id from the previous batch ("start" for the first) together with
					// the commit flag.
					importParams.put("ZOHO_IMPIDSTR", impStr);
					importParams.put("ZOHO_CANCOMMIT", canCommit);
					batchCount ++;
					if(enableDebuggerLogs) { LOGGER.log(Level.INFO, "Batch count :: {0} and uploading file size is :: {1}", new Object[] {batchCount, outputZip.length()}); }
					
					// The upload start time is recorded once, just before the first batch is sent.
					if(batchCount == 1){
						DuckDBAPI.updateUploadStartTimeAndStatus(taskId, objId);
					}

					long uploadStartTime = System.currentTimeMillis();
					ImportResult importResult = reportClient.importData(tableURI, getImportType(), outputZip, importParams, true);
					if(enableDebuggerLogs) { LOGGER.log(Level.INFO, "Time taken to upload the batch {0} is :: {1} ms", new Object[] {batchCount, (System.currentTimeMillis() - uploadStartTime)}); }
					
					// A null result keeps the earlier import id for the next batch.
					if (importResult != null) {
						impStr = importResult.getImpIdStr();
					}
				} finally {
					// The temporary zip is removed even when the import call throws.
					FileUtil.forceDeleteFileIfExists(outputZip);
				}			
			}
		} 
		LOGGER.log(Level.INFO, "The file is batched and data uploaded is completed for the table :: {0} to the impStr :: {1}", new Object[] {reportsTableName, impStr});
		return impStr;
	}

	/**
	 * Writes the column-name row at the start of every batch. The ResultSet cursor stays where the
	 * previous batch stopped, so the next batch continues from the following row.
	 */
	private String batchResultSetDataAndImport( ResultSet rs) throws Exception {
		// With null, only defaults and the mandatory params derived from an empty map are added.
		setImportParams(null);
		String tableURI = reportClient.getURI( getDbOwnerMailId(), getDatabaseName(), reportsTableName);
		boolean rowsAvailable = true;
		ResultSetMetaData rsMetaData = rs.getMetaData();
		int colCount = rsMetaData.getColumnCount();
		int rowCountForBatch = 0;

		// Rejected before any file is created; the error values are the limit and the actual
		// column count.
		if(colCount > maxColCount) {
			throw new ZRAgentException(NUMBER_OF_FIELDS_EXCEEDS_SIZE, new Object[] { maxColCount, colCount, ""}, null);
		}
		// Column types are read once and reused for every row of every batch.
		Integer[] colTypes = SQLUtil.getColumnTypesFromRS(rsMetaData, colCount);
		File outputZip = null;
		int batchCount = 0;

		while (rowsAvailable) {
			try {
				outputZip = FileUtil.createFile(FileUtil.getZIPFileName());
				try (FileOutputStream fileOutputStream = new FileOutputStream(outputZip); BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
					
					// Closed in the finally below so the zip's trailing directory is written
					// before the file is handed to importData.
					ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);
					try {
						rowsAvailable = false;
						zipOutputStream.setLevel(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("REQUIRED_COMPRESSION_UPLOAD", "true")) ? Deflater.BEST_COMPRESSION : Deflater.NO_COMPRESSION);
						ZipEntry zipEntry = new ZipEntry(FileUtil.getCSVFileName());
						zipOutputStream.putNextEntry(zipEntry);

						CSVPrinter csvPrinter = new CSVPrinter(zipOutputStream);
						csvPrinter.setStrategy(CSV_STRATEGY);
						SQLUtil.writeColumnName(rsMetaData, colCount, csvPrinter);
	
						// A break below leaves the cursor after the last written row; a false
						// result ends the last batch.
						while (rs.next()) {
							CSVUtil.writeRecordInFile(colCount, colTypes, csvPrinter, rs);
							csvPrinter.println();
							rowCountForBatch ++;
							if (rowCountForBatch % flushRowCount == 0) {
								zipOutputStream.flush();
								if ((fileOutputStream.getChannel().size() > fileMaxSize) || (rowCountForBatch == maxRowPerFile)) {
									if(enableDebuggerLogs) { LOGGER.log(Level.INFO, "Batch row count is :: {0}", new Object[] {rowCountForBatch}); }
									rowsAvailable = true;
									rowCountForBatch = 0;
									break;
								}
							}
						}
					} finally {
						zipOutputStream.closeEntry();
						zipOutputStream.close();
					}
				} 

				if(!rowsAvailable) {
					canCommit = "true";
				}

				importParams.put("ZOHO_IMPIDSTR", impStr);
				importParams.put("ZOHO_CANCOMMIT", canCommit);
				batchCount++;
				if(enableDebuggerLogs) { LOGGER.log(Level.INFO, "Batch count :: {0} and uploading file size is :: {1}", new Object[] {batchCount, outputZip.length()}); }

				if(batchCount == 1) {
					DuckDBAPI.updateUploadStartTimeAndStatus(taskId, objId);
				}
	
				long uploadStartTime = System.currentTimeMillis();
				ImportResult importResult = reportClient.importData(tableURI, getImportType() , outputZip, importParams, true);
				if(enableDebuggerLogs) { LOGGER.log(Level.INFO, "Time taken to upload the batch {0} is :: {1} ms", new Object[] {batchCount, (System.currentTimeMillis() - uploadStartTime)}); }
				
				if (importResult != null) {
					impStr = importResult.getImpIdStr();
				}
			} catch (SQLException ex) {
				String errorMessage = "SQL Exception occurred during data upload: " + ex.getMessage();
				LOGGER.severe(errorMessage);
				throw new ZRAgentException(SQL_EXCEPTION, new Object[] {ex.getMessage() }, ex);
			} finally {
				FileUtil.forceDeleteFileIfExists(outputZip);
			}
		}
		LOGGER.log(Level.INFO, "The result set is batched and data uploaded is completed for the table :: {0} to the impStr :: {1}", new Object[] {reportsTableName, impStr});
		// The end time and completed status are recorded here, so batchResultSetAndUploadFile does
		// not record them.
		DuckDBAPI.updateUploadEndTimeAndStatus(taskId, objId,  System.currentTimeMillis(),  DuckDBConstants.TaskObjectStatus.UPLOAD_COMPLETED.getStatus());
		return impStr;
	}

	private Map<String, String> getImportParams() {
		return importParams;
	}

	private void setImportParams(Map<String, String> params) {
		if(params == null) {
			params = new HashMap<>();
		}
		getImportParams().putAll(UploadUtil.getMandatoryCsvParams(params));
		// Falls back to dd/MM/yyyy HH:mm:ss when the caller gives no date format.
		getImportParams().put("ZOHO_DATE_FORMAT", params.getOrDefault("ZOHO_DATE_FORMAT","dd/MM/yyyy HH:mm:ss"));
		getImportParams().put("ZOHO_SKIP_SYSTEMTABLE_CHECK",  "true");
		getImportParams().put("ZOHO_ISBATCHIMPORT",  "true");

		// The mode is read from the merged params: ZOHO_ON_IMPORT_ERROR first, then
		// ZOHO_ON_FORMAT_ERROR, otherwise -1.
		int onImpErr = importParams.get("ZOHO_ON_IMPORT_ERROR")!=null? Integer.parseInt(importParams.get("ZOHO_ON_IMPORT_ERROR")):importParams.get("ZOHO_ON_FORMAT_ERROR")!=null?Integer.parseInt(importParams.get("ZOHO_ON_FORMAT_ERROR")):-1;
		// Writes a word for the import-error key and the matching number for the format-error key.
		// For example, only ZOHO_ON_FORMAT_ERROR="1" gives SKIPROW and "1"; unknown values are
		// treated like 0.
		switch (onImpErr) {
			case 0:
				getImportParams().put("ZOHO_ON_IMPORT_ERROR", "SETCOLUMNEMPTY");
				getImportParams().put("ZOHO_ON_FORMAT_ERROR", Integer.toString(0));
				break;
			case 1:	
				getImportParams().put("ZOHO_ON_IMPORT_ERROR", "SKIPROW");
				getImportParams().put("ZOHO_ON_FORMAT_ERROR", Integer.toString(1));
				break;
			case 2:
				getImportParams().put("ZOHO_ON_IMPORT_ERROR", "ABORT");
				getImportParams().put("ZOHO_ON_FORMAT_ERROR", Integer.toString(2));
				break;
			default:
				getImportParams().put("ZOHO_ON_IMPORT_ERROR", "SETCOLUMNEMPTY");
				getImportParams().put("ZOHO_ON_FORMAT_ERROR", Integer.toString(0));
				break;
		}
	}
	private String getOverriddenParams(String key){

		// The key is validated before the lookup; the result is null when the merged params lack
		// the key.
		AgentTaskUtil.stringValidate(key);
		return importParams.get(key);
	}
	
	/**
	 * Taken from the merged params, so a ZOHO_IMPORT_TYPE set by the credential overrides the
	 * caller's.
	 */
	private String getImportType() {
		return getOverriddenParams("ZOHO_IMPORT_TYPE");
	}
	
	private String getDbOwnerMailId() {
		return zrCredential.getDbOwnerEmailId();
	}

	private String getDatabaseName() {
		return zrCredential.getDataBaseName();
	}
}
