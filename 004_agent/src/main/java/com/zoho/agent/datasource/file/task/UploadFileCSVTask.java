/*
 * Converts each file module of a file data source to CSV where needed, uploads it through
 * DataUploader and gathers a JSON status for each module into the task response. performTask walks
 * the modules and uses DuckDBAPI records keyed by task id and module id to skip modules whose
 * upload already started and to mark modules that failed. processFileToCsv checks the source file
 * and hands it to one parser helper per file type, writing a temporary CSV that performTask
 * deletes after the upload. A failure inside one module adds an error entry for that module and
 * the loop goes on, while a failure outside the loop gives a failure response with an error entry
 * for every module.
 */
package com.zoho.agent.datasource.file.task;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.datasource.file.FileModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;
import com.zoho.fileparser.avro.AvroParser;
import com.zoho.fileparser.excel.ExcelFileParser;
import com.zoho.fileparser.html.HtmlFileParser;
import com.zoho.fileparser.json.JsonFileParser;
import com.zoho.fileparser.parquet.ParquetParser;
import com.zoho.fileparser.statistical.StatisticalParser;
import com.zoho.fileparser.xml.XmlFileParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFileCSVTask extends AbstractFileTask
{
	private static final Logger LOGGER = Logger.getLogger(UploadFileCSVTask.class.getName());

	public UploadFileCSVTask(AgentTaskMessage taskMessage)
	{
		super(taskMessage);
	}
	
	public UploadFileCSVTask(long agentId, FileDataSource fileDataSource)
	{
		super(agentId, fileDataSource);
	}

	public UploadFileCSVTask(long agentId, long zsoId, FileDataSource fileDataSource)
	{
		super(agentId, zsoId, fileDataSource);
	}

	/**
	 * Returns a success response with one RESULT entry per module that was not skipped, even when
	 * some of those entries are errors; a failure response is built only when an exception escapes
	 * the per-module handling.
	 */
	@Override
	protected AgentTaskResponse performTask()
	{
		FileDataSource fileDataSource = null;
		
        List<FileModule> fileModules = null;
		
		try
		{
			fileDataSource = getFileDataSource();

            fileModules = fileDataSource.getFileModules();

	        JSONArray resultsArray = new JSONArray();	

            // Pause in milliseconds between modules, read from configuration with a default of
            // 100.
            long sleepMillis = Long.parseLong(AgentConfigCache.getConfigProperty("SLEEP_BETWEEN_TABLES_IMPORT", "100"));	
            
			// The count goes up before any work in the loop, so a skipped module still counts
			// toward the pause check below.
			int totalModules = fileModules.size();
            int processedCount = 0;
            
			for (FileModule fileModule : fileModules)
			{
				JSONObject moduleResponse = new JSONObject();
				File localCsvFile = null;

                try
                {
                	processedCount++;
                	
                	Long moduleId = fileModule.getModuleId();

	            	fileModule.getImportType();

                    ZRCredential zrCredential = fileDataSource.getZRCredential();

					Map<String, String> importParams = fileModule.getFileImportParams();
					
					// Modules already marked as started for this task id are skipped and get no
					// entry in the results.
					if(DuckDBAPI.isUploadStarted(getTaskId(), moduleId)) 
					{
						LOGGER.log(Level.INFO, "Import already started for table {0}, skipping.", moduleId);
						continue;
					}
					else
					{
						// The task/module pair is recorded before conversion begins, so the record
						// exists even if conversion or upload then fails.
						DuckDBAPI.insertTaskObjectDetails(getTaskId(), moduleId);
					}

					// The result is null when the source is already CSV, and the original path is
					// uploaded unchanged.
					localCsvFile = processFileToCsv(fileModule);

					String csvPath = (localCsvFile != null) ? localCsvFile.getAbsolutePath() : fileModule.getFilePath();

	            	JSONObject uploadStatus = DataUploader.uploadCSVFile(getTaskId(), zrCredential, importParams, fileModule.getTableNameInReports(), moduleId, csvPath, true, true, getServerHost());

	            	// REPORTSTABLENAME is added only when a table name is set; FILESTATUS is
	            	// always present in a success entry.
	            	if (fileModule.getTableNameInReports() != null)
	            	{
	            		moduleResponse.put("REPORTSTABLENAME", fileModule.getTableNameInReports());
	            	}

                    moduleResponse.put("FILESTATUS", uploadStatus);
            		resultsArray.put(moduleResponse);

					// Sleeps only between modules, never after the last one: with 3 modules,
					// processedCount is 1 and 2 after the first two uploads, giving two pauses,
					// and 3 after the last, giving none.
					if(totalModules > 1 && processedCount < totalModules)
					{
						Thread.sleep(sleepMillis);
					}

                }
                catch(Exception ex)
                {
                	// An error in one module is recorded as an error entry and a DuckDB failure
                	// mark, and then the loop moves on to the next module.
                	LOGGER.log(Level.SEVERE, "Error processing module", ex);

                	JSONObject errorResponse = constructJSONResponseForErrorInTask(fileModule.getModuleId(), fileModule.getImportType(), fileDataSource.getZRCredential(), ex);
                	resultsArray.put(errorResponse);
                	DuckDBAPI.updateFailedObjectInfo(getTaskId(), fileModule.getModuleId());
                }
				finally
				{
					// Runs on every path, so the temporary CSV made for a non-CSV source does not
					// outlive its upload.
					FileUtil.forceDeleteFileIfExists(localCsvFile);
				}
            }

            AgentTaskResponse response = new SuccessTaskResponse(this);
			response.setResponse(new JSONObject().put("RESULT", resultsArray).put("CONNECTIONID", fileDataSource.getConnectionId()));

			return response;
		}
		catch (Exception e)
		{
			// Reached when getting the data source or its modules fails, or when building the
			// success response fails.
			LOGGER.log(Level.SEVERE, "Exception occurred while processing upload task", e);
			
			AgentTaskResponse response = new FailureTaskResponse(this);
			
			try
			{
				JSONArray errorResults = new JSONArray();

				// fileModules stays null when getFileDataSource or getFileModules threw, and then
				// RESULT is an empty array.
				if (fileModules != null)
				{
					for (FileModule fm : fileModules)
					{
						errorResults.put(constructJSONResponseForErrorInTask(fm.getModuleId(), fm.getImportType(), fileDataSource.getZRCredential(), e));
					}
				}
				else
				{
					LOGGER.log(Level.SEVERE, "FileModules is null while constructing failure response");
				}
	
				response.setResponse(new JSONObject().put("RESULT", errorResults).put("CONNECTIONID", fileDataSource != null ? fileDataSource.getConnectionId() : null));
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Error constructing failure response JSON", ex);
			}
			
			return response;
		}
    }
    
    /**
     * Returns null for a CSV source or a new temporary CSV file otherwise, and throws
     * SOURCE_FILE_NOT_FOUND when the path is not a regular file.
     */
    private File processFileToCsv(FileModule fileModule) throws Exception
    {
		String filePath = fileModule.getFilePath();
    	String fileType = fileModule.getLocalFileType();
    	File sourceFile = new File(filePath);

    	if(sourceFile.isFile() && !sourceFile.isDirectory())
    	{
	    	// The file type declared on the module must agree with the type inherited
	    	// getFileTypeFromPath derives from the path, so a mislabelled file is rejected before
	    	// parsing.
	    	if(!fileType.equalsIgnoreCase(getFileTypeFromPath(filePath)))
	    	{
	    		throw new ZRAgentException(ZRAgentErrorCodes.FILETYPE_MISMATCHED);
	    	}
	    	
	    	// This check ignores case, but the switch below matches exact upper-case names, so a
	    	// type such as "excel" reaches the default branch.
	    	if("CSV".equalsIgnoreCase(fileType))
	    	{
	    		return null;
	    	}

			File csvFile = new File(FileUtil.getCSVFileName());
			
			// Resources close in reverse order (input stream, then writer, then output stream), so
			// the writer flushes its buffered text before the file is closed. The writer uses the
			// platform default charset.
			try(
				OutputStream fos = new FileOutputStream(csvFile);
				OutputStreamWriter writer = new OutputStreamWriter(fos);
				FileInputStream fis = new FileInputStream(filePath); )
			{
				// Some parsers read the opened stream and others open the path themselves, yet the
				// input stream is opened for every type.
				switch (fileType) 
				{
					case "EXCEL":
						parseExcelSheetAndWriteToCSV(fis, writer, fileModule, filePath);
						break;
					case "HTML":
						parseHtmlTableAndWriteToCSV(filePath, writer, fileModule);
						break;
					case "STATISTICAL":
						parseStatisticalFileAndWriteToCSV(fis, writer, filePath);
						break;
					case "JSON":
						parseJSONFileAndWriteToCSV(filePath, writer, fileModule, fileModule.getFileImportParams());
						break;
					case "XML":
						parseXMLFileAndWriteToCSV(fis, writer, fileModule, fileModule.getFileImportParams());
						break;
					case "PARQUET":
						parseParquetFileAndWriteToCSV(filePath, writer, fileModule, fileModule.getFileImportParams());
						break;
					case "AVRO":
						parseAvroFileAndWriteToCSV(filePath, writer, fileModule, fileModule.getFileImportParams());
						break;
					default:
						throw new RuntimeException("Unsupported file type: " + fileType);
				}
			}
			catch(Exception e)
			{
				// Resources are already closed when this block runs, so the partial CSV can be
				// deleted; the exception is rethrown so performTask records it as this module's
				// error.
				LOGGER.log(Level.SEVERE, "Error converting file to CSV :: "+e.getMessage());
				FileUtil.forceDeleteFileIfExists(csvFile);
				throw e;
			}

			return csvFile;
		}
    	
		throw new ZRAgentException(ZRAgentErrorCodes.SOURCE_FILE_NOT_FOUND);
    }

	/**
	 * The byte-array limit, inflate ratio, date format and size limit all come from configuration;
	 * the selected sheet, hidden rows and hidden columns decide what is written to the CSV writer.
	 */
	private void parseExcelSheetAndWriteToCSV(FileInputStream fileInputStream, OutputStreamWriter outputStreamWriter, FileModule fileModule, String filePath) throws Exception
	{
		ExcelFileParser fileParser = new ExcelFileParser(fileInputStream, Integer.parseInt(AgentConfigCache.getConfigProperty("EXCEL_BYTE_ARRAY_MAX_OVERRIDE")));
		fileParser.setMinInflateRation(Double.parseDouble(AgentConfigCache.getConfigProperty("EXCEL_ZIP_INFLATE_RATIO")));
		fileParser.setMIMEFileTypeFromFilePath(filePath);
		fileParser.addSheetSettingsForWriter(fileModule.getSelectedSheetName(), fileModule.getHiddenRows(), fileModule.getHiddenCols(), new SimpleDateFormat(AgentConfigCache.getConfigProperty("EXCEL_DATE_FORMAT")), outputStreamWriter);
		fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("EXCEL_FILE_MAXSIZE")));
		fileParser.convertToCSV();
	}

	/**
	 * HTML files are checked against the same configured size limit as Excel files, and the
	 * module's selected sheet name picks the table to convert.
	 */
	private void parseHtmlTableAndWriteToCSV(String filePath, OutputStreamWriter outputStreamWriter, FileModule fileModule)
	{
		HtmlFileParser fileParser = new HtmlFileParser(filePath);
		fileParser.setHTMLTableNameForWriter(fileModule.getSelectedSheetName(), outputStreamWriter);
		fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("EXCEL_FILE_MAXSIZE")));
		fileParser.convertToCSV();
	}

	/**
	 * Separate date, time and date-time formats from configuration shape how those values are
	 * written into the CSV.
	 */
	private void parseStatisticalFileAndWriteToCSV(FileInputStream fileInputStream, OutputStreamWriter outputStreamWriter, String filePath) throws Exception
	{
		StatisticalParser fileParser = new StatisticalParser(fileInputStream, outputStreamWriter);
		fileParser.setMIMEFileTypeFromFilePath(filePath);
		fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("STATISTICAL_FILE_MAXSIZE")));
		fileParser.setDateTimeFormat(new SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_DATE_FORMAT")), new SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_TIME_FORMAT")), new SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_DATETIME_FORMAT")));
		fileParser.convertToCSV();
	}

	/**
	 * After conversion, the node list the parser saw is stored as a JSON array string under
	 * ZOHO_JSONNODES in the given import params map.
	 */
	private void parseJSONFileAndWriteToCSV(String filePath, OutputStreamWriter outputStreamWriter, FileModule fileModule, Map<String, String> fileImportParams)
	{
		JsonFileParser fileParser = new JsonFileParser(filePath, outputStreamWriter);
		fileParser.setJSONDataNodeMapSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(), fileModule.getNodeDispMap());
		fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("JSON_FILE_MAXSIZE")));
		fileParser.convertToCSV();
		fileImportParams.put("ZOHO_JSONNODES", String.valueOf(new JSONArray(fileParser.getParsedJSONNodesAsList())));
	}

	/**
	 * XML conversion uses the agent data folder and also stores its parsed node list under the
	 * ZOHO_JSONNODES key.
	 */
	private void parseXMLFileAndWriteToCSV(FileInputStream fileInputStream, OutputStreamWriter outputStreamWriter, FileModule fileModule, Map<String, String> fileImportParams) throws Exception
	{
		XmlFileParser fileParser = new XmlFileParser(fileInputStream, outputStreamWriter, AgentConstants.DATA_FOLDER_PATH);
		fileParser.setXMLNodeSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(), fileModule.getNodeDispMap());
		fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("XML_FILE_MAXSIZE")));
		fileParser.convertToCSV();
		fileImportParams.put("ZOHO_JSONNODES", String.valueOf(new JSONArray(fileParser.getParsedXmlNodesAsList())));
	}

	/**
	 * Parquet files get their own size limit plus the JSON size limit, and the parsed node list is
	 * stored under ZOHO_JSONNODES.
	 */
	private void parseParquetFileAndWriteToCSV(String filePath, OutputStreamWriter outputStreamWriter, FileModule fileModule, Map<String, String> fileImportParams) throws Exception
	{
		ParquetParser fileParser = new ParquetParser(filePath, outputStreamWriter, AgentConstants.DATA_FOLDER_PATH);
		fileParser.setPARQUETNodeSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(), fileModule.getNodeDispMap());
		fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("PARQUET_FILE_MAXSIZE")));
		fileParser.setJsonMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("JSON_FILE_MAXSIZE")));
		fileParser.convertToCSV();
		fileImportParams.put("ZOHO_JSONNODES", String.valueOf(new JSONArray(fileParser.getParsedParqNodesAsList())));
	}

	/**
	 * Avro files, like Parquet files, have their own size limit and the JSON size limit set, and
	 * their parsed node list is stored under ZOHO_JSONNODES.
	 */
	private void parseAvroFileAndWriteToCSV(String filePath, OutputStreamWriter outputStreamWriter, FileModule fileModule, Map<String, String> fileImportParams) throws Exception
	{
		AvroParser fileParser = new AvroParser(filePath, outputStreamWriter, AgentConstants.DATA_FOLDER_PATH);
		fileParser.setAvroNodeSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(), fileModule.getNodeDispMap());
		fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("AVRO_FILE_MAXSIZE")));
		fileParser.setJsonMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("JSON_FILE_MAXSIZE")));
		fileParser.convertToCSV();
		fileImportParams.put("ZOHO_JSONNODES", String.valueOf(new JSONArray(fileParser.getParsedAvroNodesAsList())));
	}
}
