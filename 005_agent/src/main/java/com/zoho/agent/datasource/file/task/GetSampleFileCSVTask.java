/*
 * Builds a preview of every file module in the task's file data source and returns it as
 * {"PREVIEW": [...]}, with one JSON object per module. performTask checks that each module's path
 * is a regular file whose type, as derived from the path, matches the declared type. It then sends
 * the module to a type-specific helper that sets up a parser from agent config values, writes CSV
 * into a StringWriter and returns the text, or fills a SHEETSAMPLE array when Excel or HTML has no
 * selected sheet. The first failing module ends the whole task with a failure response, so no
 * partial preview is returned.
 */
package com.zoho.agent.datasource.file.task;

import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.datasource.file.FileModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;
import com.zoho.fileparser.avro.AvroParser;
import com.zoho.fileparser.excel.ExcelFileParser;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.fileparser.html.HtmlFileParser;
import com.zoho.fileparser.json.JsonFileParser;
import com.zoho.fileparser.parquet.ParquetParser;
import com.zoho.fileparser.statistical.StatisticalParser;
import com.zoho.fileparser.xml.XmlFileParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleFileCSVTask extends 	AbstractFileTask {
	
	private static final Logger LOGGER = Logger.getLogger(GetSampleFileCSVTask.class.getName());
	
	/**
	 * Each constructor passes its arguments straight to AbstractFileTask, which supplies the file
	 * data source that performTask reads.
	 */
	public GetSampleFileCSVTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	public GetSampleFileCSVTask(long agentId,FileDataSource aFDS){
		super(agentId,aFDS);
	}
	
	public GetSampleFileCSVTask(long agentId, long zsoId, FileDataSource aFDS){
		super(agentId,zsoId,aFDS);
	}
	
	/**
	 * Loops over the modules in order, builds one result object per module, and maps any exception
	 * to a FailureTaskResponse at the end.
	 */
	@Override
	protected AgentTaskResponse performTask() {
		try {
			FileDataSource fileDataSource = getFileDataSource();
			fileDataSource.getFileCredential();
			// Collects the per-module result objects in module order; it becomes the PREVIEW
			// value.
			JSONArray jsonArray = new JSONArray();
			for (FileModule fileModule : fileDataSource.getFileModules()) {
				JSONObject resJsonObject = new JSONObject();
				
				String filePath = fileModule.getFilePath();
				String fileType = fileModule.getLocalFileType();
				String csvString = null;
				
				File sourceFile = new File(filePath);
				// A missing path or a directory fails the task at once, and results already built
				// for earlier modules are dropped.
				if (!sourceFile.isFile() || sourceFile.isDirectory()) {
					return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.SOURCE_FILE_NOT_FOUND));
				}

				// Check if filetype is same as given by the user.
				if (!fileType.equals(getFileTypeFromPath(filePath))) {
					return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.FILETYPE_MISMATCHED));
				}
				// For CSV the row limit comes from CSV_FILE_SAMPLE_ROWS; a missing or non-numeric
				// value makes Integer.parseInt throw, which ends in UNKNOWN_ERROR.
				if (fileType.equals("CSV")) {
					csvString = FileUtil.getFileAsString(filePath,
							Integer.parseInt(AgentConstants.getAgentConfig().getProperty("CSV_FILE_SAMPLE_ROWS")),true);
				} else {
					JSONArray sheetsSampleObj=new JSONArray();
					if (fileModule.getSelectedSheetName() == null) {// no sheet selected: sample every sheet/table
						// The Excel sheet list is read with its own stream first, and each sheet
						// is then parsed again from a fresh stream; csvString stays null on this
						// path.
						if (fileType.equals("EXCEL")) {
							List<String> sheetsList = getListOfSheetsForExcel(filePath);
							getSheetsSampleForExcelAndSetAsJSONArray(filePath, sheetsList, resJsonObject);
						} else if (fileType.equals("HTML")) {
							getTableSampleForHTMLAndSetAsJSONArray(filePath, resJsonObject);
						}else{
							// This stream is opened for every single-output type, but only the
							// statistical and XML helpers read from it; the JSON, Parquet and Avro
							// helpers open the file by path. A type that matches no branch leaves
							// csvString null without any error.
							try (StringWriter dataString = new StringWriter();
								 FileInputStream fileInputStream = new FileInputStream(filePath);) {
								if (fileType.equals("STATISTICAL")) {
									csvString = getSampleCSVStringForStatisticalFile(fileInputStream, filePath, 
											dataString, Integer.parseInt(AgentConstants.getAgentConfig()
													.getProperty("STATISTICAL_FILE_SAMPLE_ROWS")));
								} else if (fileType.equals("JSON")) {
									csvString = getSampleCSVStringForJSONFile(filePath, 
											dataString, Integer.parseInt(AgentConstants.getAgentConfig()
													.getProperty("JSON_FILE_SAMPLE_ROWS")),resJsonObject,fileModule);
								} else if (fileType.equals("XML")) {
									csvString = getSampleCSVStringForXMLFile(fileInputStream, 
											dataString, Integer.parseInt(AgentConstants.getAgentConfig()
													.getProperty("XML_FILE_SAMPLE_ROWS")),resJsonObject,fileModule);
								} else if (fileType.equals("PARQUET")) {
									csvString = getSampleCSVStringForParquetFile(filePath, 
											dataString, Integer.parseInt(AgentConstants.getAgentConfig()
													.getProperty("PARQUET_FILE_SAMPLE_ROWS")),resJsonObject,fileModule);
								} else if (fileType.equals("AVRO")) {
									csvString = getSampleCSVStringForAvroFile(filePath, 
											dataString, Integer.parseInt(AgentConstants.getAgentConfig()
													.getProperty("AVRO_FILE_SAMPLE_ROWS")),resJsonObject,fileModule);
								} 
							}
						}
						
					} else {
						// With a sheet or table selected, only EXCEL and HTML produce output; any
						// other type leaves csvString null.
						try (StringWriter dataString = new StringWriter();
								 FileInputStream fileInputStream = new FileInputStream(filePath);) {
							if (fileType.equals("EXCEL")) {
								csvString = getSampleCSVStringForExcelSheet(fileInputStream, filePath,
										dataString, Integer.parseInt(AgentConstants.getAgentConfig()
												.getProperty("EXCEL_FILE_SAMPLE_ROWS")),fileModule);
							} else if (fileType.equals("HTML")) {
								csvString = getSampleCSVStringForHtmlTable(filePath,
										dataString, Integer.parseInt(AgentConstants.getAgentConfig()
												.getProperty("HTML_FILE_SAMPLE_ROWS")),fileModule);
							}
						}
					}


				}
				// REPORTSTABLENAME is added only when the module has a table name set.
				if(fileModule.getTableNameInReports()!=null) resJsonObject
						.put("REPORTSTABLENAME", fileModule.getTableNameInReports());
				
				
														
				// included even sheets sample in the response.
				resJsonObject.put("FILESTRING", csvString);

				jsonArray.put(resJsonObject);
			}

			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			// The response body is {"PREVIEW": [ {FILESTRING, SHEETSAMPLE, ALLOWEDNODES,
			// REPORTSTABLENAME as present}, ... ]}.
			successTaskResponse.setResponse(new JSONObject().put("PREVIEW", jsonArray));
			return successTaskResponse;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Failure while getting the sample", exception);
			// Agent and file-parser exceptions are passed on with their own codes; every other
			// exception, including RuntimeExceptions from the CSV trimming, is wrapped as
			// UNKNOWN_ERROR with the cause attached.
			if (exception instanceof ZRAgentException) {
				return new FailureTaskResponse(this, (ZRAgentException) exception);
			} else if (exception instanceof ZFileParserException) {
				return new FailureTaskResponse(this, (ZFileParserException) exception);
			} else {
				return new FailureTaskResponse(this,new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, exception));
			} 
		}
	}
	/**
	 * Opens its own stream, which try-with-resources closes, and configures the parser from the
	 * EXCEL_* config keys. Failures are logged and rethrown so that performTask maps them.
	 */
	private List<String> getListOfSheetsForExcel(String filePath) throws Exception{
		try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
			ExcelFileParser fileParser = new ExcelFileParser(fileInputStream,
					Integer.parseInt(AgentConstants.getAgentConfig().getProperty(
							"EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS")),
					Integer.parseInt(AgentConstants.getAgentConfig().getProperty(
							"EXCEL_BYTE_ARRAY_MAX_OVERRIDE")));
			fileParser
					.setMinInflateRation(Double.valueOf(AgentConstants.getAgentConfig().getProperty("EXCEL_ZIP_INFLATE_RATIO")));
			fileParser.setMIMEFileTypeFromFilePath(filePath);
			return fileParser.getListOfSheets();
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failure while getting the sample", e);
			throw e;
		}
	}

	/**
	 * Each sheet needs a fresh FileInputStream and a new parser, because a FileInputStream cannot
	 * be rewound after a full parse. A failure on any sheet is logged and rethrown, so no
	 * SHEETSAMPLE is set.
	 */
	private void getSheetsSampleForExcelAndSetAsJSONArray(String filePath, List<String> sheetsList, 
																										JSONObject resJsonObject) throws Exception{
		JSONArray sheetsSampleObj=new JSONArray();
		String sheetCSVData;
		for (String sheetName : sheetsList) {
			try (FileInputStream fileInputStream = new FileInputStream(filePath);) {
				JSONObject sheetSampleObj1 = new JSONObject();
				  
				try (StringWriter dataString = new StringWriter();) {

					ExcelFileParser fileParser = new ExcelFileParser(fileInputStream,
							Integer.parseInt(AgentConstants.getAgentConfig().getProperty(
									"EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS")),
									Integer.parseInt(AgentConstants.getAgentConfig().getProperty(
											"EXCEL_BYTE_ARRAY_MAX_OVERRIDE")));
					fileParser.setMinInflateRation(Double.valueOf(AgentConstants.getAgentConfig()
							.getProperty("EXCEL_ZIP_INFLATE_RATIO")));
					fileParser.setMIMEFileTypeFromFilePath(filePath);
					// Passes true for the two flags that the selected-sheet path fills from the
					// module's hidden rows and hidden columns. A new SimpleDateFormat is built
					// from EXCEL_DATE_FORMAT for each sheet.
					fileParser.addSheetSettingsForWriter(sheetName, true, true, new SimpleDateFormat(
							AgentConstants.getAgentConfig().getProperty("EXCEL_DATE_FORMAT")), dataString);
					fileParser.convertToCSV();
					sheetCSVData = dataString.toString();

					sheetSampleObj1.put("SHEETNAME", sheetName)
							.put("SHEETCSVDATA", sheetCSVData);
					
				}
				// Appended after the writer closes, so the array keeps the order of sheetsList.
				sheetsSampleObj.put(sheetSampleObj1);// push JSON
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failure while getting the sample", e);
				throw e;
			}
		}
		// SHEETSAMPLE holds one {SHEETNAME, SHEETCSVDATA} object per sheet; an empty sheet list
		// gives an empty array.
		resJsonObject.put("SHEETSAMPLE", sheetsSampleObj);
	}

	/**
	 * Uses the caller's stream and writer, with the row limit taken from EXCEL_FILE_SAMPLE_ROWS.
	 * Unlike the all-sheets path, it also applies EXCEL_FILE_MAXSIZE and the module's hidden row
	 * and column settings.
	 */
	private String getSampleCSVStringForExcelSheet(FileInputStream fileInputStream, String filePath,
														StringWriter dataString,int maxRowsToFetch, FileModule fileModule) throws Exception{
			ExcelFileParser fileParser = new ExcelFileParser(fileInputStream, maxRowsToFetch,
					Integer.parseInt(AgentConstants.getAgentConfig().getProperty("EXCEL_BYTE_ARRAY_MAX_OVERRIDE")));
			fileParser.setMinInflateRation(Double.valueOf(AgentConstants.getAgentConfig().getProperty("EXCEL_ZIP_INFLATE_RATIO")));
			fileParser.setMIMEFileTypeFromFilePath(filePath);
			
			fileParser.addSheetSettingsForWriter(fileModule.getSelectedSheetName(), fileModule.getHiddenRows(), fileModule.getHiddenCols(),
					new SimpleDateFormat(AgentConstants.getAgentConfig().getProperty("EXCEL_DATE_FORMAT")), dataString); 
			fileParser.setMaxFileSize(Long.parseLong(AgentConstants.getAgentConfig().getProperty("EXCEL_FILE_MAXSIZE")));
			fileParser.convertToCSV();
			return dataString.toString();
	}
	
	/**
	 * One parser, built from the path, is reused for every table; each iteration points it at a
	 * table and a new writer before calling convertToCSV.
	 */
	private void getTableSampleForHTMLAndSetAsJSONArray(String filePath, JSONObject resJsonObject) throws Exception {
			JSONArray sheetsSampleObj=new JSONArray();
			HtmlFileParser fileParser = new HtmlFileParser(filePath, 
					Integer.parseInt(AgentConstants.getAgentConfig().getProperty("HTML_TABLE_PREVIEW_ROWS_TO_PROCESS")));
			List<String> tablesList = fileParser.getListOfTables();

			for (String tableName : tablesList) {
				JSONObject sheetSampleObj1 = new JSONObject();
				try (StringWriter dataString = new StringWriter();) {
					fileParser.setHTMLTableNameForWriter(tableName, dataString);
					fileParser.convertToCSV();
					sheetSampleObj1.put("SHEETNAME", tableName)
							.put("SHEETCSVDATA", dataString.toString());
				}
				sheetsSampleObj.put(sheetSampleObj1);// push JSON
			}
			resJsonObject.put("SHEETSAMPLE", sheetsSampleObj);
		}
	
	/**
	 * Reads only the module's selected table into the caller's writer; the size limit is read from
	 * the EXCEL_FILE_MAXSIZE key.
	 */
	private String getSampleCSVStringForHtmlTable(String filePath, StringWriter dataString,int maxRowsToFetch, FileModule fileModule){
		HtmlFileParser fileParser = new HtmlFileParser(filePath, maxRowsToFetch);
		fileParser.setHTMLTableNameForWriter(fileModule.getSelectedSheetName(), dataString);
		
		fileParser.setMaxFileSize(Long.parseLong(AgentConstants.getAgentConfig().getProperty("EXCEL_FILE_MAXSIZE")));
		fileParser.convertToCSV();
		return dataString.toString();
	}
		
	/**
	 * Reads from the caller's stream, takes the MIME type from the path, applies
	 * STATISTICAL_FILE_MAXSIZE, and sets date, time and datetime formats from three separate
	 * config keys before converting.
	 */
	private String getSampleCSVStringForStatisticalFile(FileInputStream inputStream,String filePath,StringWriter dataString, int maxRowsToFetch) throws Exception{
		StatisticalParser fileParser=new StatisticalParser(inputStream,dataString,maxRowsToFetch);
		fileParser.setMIMEFileTypeFromFilePath(filePath);
		fileParser.setMaxFileSize(Long.parseLong(AgentConstants.getAgentConfig().getProperty("STATISTICAL_FILE_MAXSIZE")));
		fileParser.setDateTimeFormat(new SimpleDateFormat(AgentConstants.getAgentConfig().getProperty("STATISTICAL_DATE_FORMAT")),
										new SimpleDateFormat(AgentConstants.getAgentConfig().getProperty("STATISTICAL_TIME_FORMAT")),
											new SimpleDateFormat(AgentConstants.getAgentConfig().getProperty("STATISTICAL_DATETIME_FORMAT")));
		fileParser.convertToCSV();
		return dataString.toString();
	}

	
	/**
	 * The module's retain-columns, allowed-nodes and node display map shape the output. After
	 * conversion, the parsed node list is stored as ALLOWEDNODES on this module's result, and the
	 * CSV may be trimmed by checkDataAndWrite50Rows.
	 */
	private String getSampleCSVStringForJSONFile(String filePath,StringWriter dataString, int maxRowsToFetch,JSONObject resJsonObject,FileModule fileModule) throws Exception{

		JsonFileParser fileParser=new JsonFileParser(filePath,dataString,maxRowsToFetch);
		fileParser.setJSONDataNodeMapSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(), fileModule.getNodeDispMap());
		fileParser.setMaxFileSize(Long.parseLong(AgentConstants.getAgentConfig().getProperty("JSON_FILE_MAXSIZE")));

		fileParser.convertToCSV();
		resJsonObject.put("ALLOWEDNODES", new JSONArray(fileParser.getParsedJSONNodesAsList()));
		return checkDataAndWrite50Rows(dataString.toString());
	}
	/**
	 * Same pattern as JSON, but the parser reads the caller's stream and also receives
	 * AgentConstants.DATA_FOLDER_PATH.
	 */
	private String getSampleCSVStringForXMLFile(FileInputStream fileInputStream,StringWriter dataString, int maxRowsToFetch,JSONObject resJsonObject,FileModule fileModule) throws Exception{
		XmlFileParser fileParser=new XmlFileParser(fileInputStream,dataString,maxRowsToFetch,AgentConstants.DATA_FOLDER_PATH);
		fileParser.setXMLNodeSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(), fileModule.getNodeDispMap());
		fileParser.setMaxFileSize(Long.parseLong(AgentConstants.getAgentConfig().getProperty("XML_FILE_MAXSIZE")));
		fileParser.convertToCSV();
		resJsonObject.put("ALLOWEDNODES", new JSONArray(fileParser.getParsedXmlNodesAsList()));
		return checkDataAndWrite50Rows(dataString.toString());
	}
	/**
	 * The parser receives DATA_FOLDER_PATH, and JSON_FILE_SAMPLE_ROWS as its last argument, in
	 * addition to the PARQUET_FILE_SAMPLE_ROWS limit passed in.
	 */
	private String getSampleCSVStringForParquetFile(String filePath,StringWriter dataString, int maxRowsToFetch,JSONObject resJsonObject,FileModule fileModule) throws Exception{
		ParquetParser fileParser=new ParquetParser(filePath,dataString,maxRowsToFetch,AgentConstants.DATA_FOLDER_PATH,
																Integer.parseInt(AgentConstants.getAgentConfig().getProperty("JSON_FILE_SAMPLE_ROWS")));
		fileParser.setPARQUETNodeSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(), fileModule.getNodeDispMap());
		fileParser.setMaxFileSize(Long.parseLong(AgentConstants.getAgentConfig().getProperty("PARQUET_FILE_MAXSIZE")));
		fileParser.convertToCSV();
		resJsonObject.put("ALLOWEDNODES", new JSONArray(fileParser.getParsedParqNodesAsList()));
		return checkDataAndWrite50Rows(dataString.toString());
	}
	/**
	 * Same structure as the Parquet helper, with the Avro node settings and AVRO_FILE_MAXSIZE.
	 */
	private String getSampleCSVStringForAvroFile(String filePath,StringWriter dataString, int maxRowsToFetch,JSONObject resJsonObject,FileModule fileModule) throws Exception{
		AvroParser fileParser=new AvroParser(filePath,dataString,maxRowsToFetch,AgentConstants.DATA_FOLDER_PATH,
																Integer.parseInt(AgentConstants.getAgentConfig().getProperty("JSON_FILE_SAMPLE_ROWS")));
		fileParser.setAvroNodeSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(), fileModule.getNodeDispMap());
		fileParser.setMaxFileSize(Long.parseLong(AgentConstants.getAgentConfig().getProperty("AVRO_FILE_MAXSIZE")));
		fileParser.convertToCSV();
		resJsonObject.put("ALLOWEDNODES", new JSONArray(fileParser.getParsedAvroNodesAsList()));
		return checkDataAndWrite50Rows(dataString.toString());
	}
	/**
	 * Trims only when JSON_FILE_SAMPLE_PREVIEW_REWRITE is "true" and the text is longer than
	 * JSON_FILE_SAMPLE_PREVIEW_SIZE characters. A missing flag parses as false, and the && then
	 * skips reading the size key. For example, with a size of 1000 and 5000 characters of 200
	 * records, the text is reparsed and only the first 50 records are printed again.
	 */
	private static String checkDataAndWrite50Rows(String actualData){
		if(Boolean.parseBoolean(AgentConstants.getAgentConfig().getProperty("JSON_FILE_SAMPLE_PREVIEW_REWRITE"))
				&& actualData.length()>Integer.parseInt(AgentConstants.getAgentConfig().getProperty("JSON_FILE_SAMPLE_PREVIEW_SIZE")))
		{
			// The text is reparsed as CSV rather than cut by character count, so records are not
			// split in the middle.
			CSVParser csvParser=new CSVParser(new StringReader(actualData),CSVStrategy.DEFAULT_STRATEGY);
			
			try (StringWriter first50RowsWriter = new StringWriter();)
			{
				 CSVPrinter csvPrinter= new CSVPrinter(first50RowsWriter);
				 String[] csvLine=csvParser.getLine();
				 
				 int count=0;
				 // The loop also stops at the end of input (null) before 50 lines are reached.
				 while(csvLine!=null && csvLine.length!=0)			//end loop when a 0 length line is fetched
				 {
					 csvPrinter.println(csvLine);
					 csvLine=csvParser.getLine();
					 count++;
					 // count rises after each printed line, so the break comes right after the
					 // 50th; the 51st line has already been read by getLine and is discarded. Any
					 // first header line counts toward the 50.
					 if(count==50)break;
					 
				 }
				 return first50RowsWriter.toString();
			}catch (Exception e) {
				// Wrapping in a RuntimeException lets this method skip a throws clause;
				// performTask reports it as UNKNOWN_ERROR.
				throw new RuntimeException(e);
			}
		}
		else return actualData;
	}
	
}
