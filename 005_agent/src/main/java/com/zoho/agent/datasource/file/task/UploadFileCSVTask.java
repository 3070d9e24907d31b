package com.zoho.agent.datasource.file.task;

import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.datasource.file.FileModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.DataUploader;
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
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The UploadFileCSVTask class is responsible for uploading a CSV file. It extends the 
 * AbstractFileTask class and implements the required methods to perform the upload operation.
 */
public class UploadFileCSVTask extends AbstractFileTask {

    /**
     * Logger object for logging messages.
     */
    private static final Logger LOGGER = Logger.getLogger(UploadFileCSVTask.class.getName());

    public UploadFileCSVTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public UploadFileCSVTask(long agentId, FileDataSource fileDataSource) {
        super(agentId, fileDataSource);
    }

    public UploadFileCSVTask(long agentId, long zsoId, FileDataSource fileDataSource) {
        super(agentId, zsoId, fileDataSource);
    }

    /**
     * Converts each file module to CSV where needed and uploads it, one upload per module. On
     * success the response is {"RESULT": [...], "CONNECTIONID": ...}, with one entry per module in
     * the order getFileModules returns them. Any failure ends the whole task with a single
     * FailureTaskResponse.
     */
    @Override
    protected AgentTaskResponse performTask() {
        // Declared outside the try so the finally block can delete the temporary CSV on every exit
        // path. It stays null when no module is reached.
        File csvFile = null;
        try {
            FileDataSource fileDataSource = getFileDataSource();
            JSONArray jsonArray = new JSONArray();
            for (FileModule fileModule : fileDataSource.getFileModules()) {
                JSONObject resJsonObject = new JSONObject();
                String filePath = fileModule.getFilePath();
                String fileType = fileModule.getLocalFileType();
                Map<String, String> fileImportParams = fileModule.getFileImportParams();
                // A fresh temporary name is taken for every module, even for CSV input, where this
                // file is never written.
                csvFile = new File(FileUtil.getCSVFileName());
                File sourceFile = new File(filePath);
                // A missing path or a directory ends the whole task here. Results of modules
                // already uploaded in earlier iterations are not returned.
                if (!sourceFile.isFile() || sourceFile.isDirectory()) {
                    return new FailureTaskResponse( this, new ZRAgentException( ZRAgentErrorCodes.SOURCE_FILE_NOT_FOUND ));
                }
                // The declared type must equal the type derived from the path. A null local file
                // type throws here and surfaces as UNKNOWN_ERROR through the catch below.
                if (!fileType.equals(getFileTypeFromPath(filePath))) {
                    return new FailureTaskResponse( this, new ZRAgentException( ZRAgentErrorCodes.FILETYPE_MISMATCHED ));
                }

                String csvFilePath;
                // CSV input is uploaded straight from its own path, without a copy.
                if (fileType.equals("CSV")) {
                    csvFilePath = fileModule.getFilePath();
                } else {
                    // The upload must stay outside this block. Closing the writer flushes its
                    // buffer, so the converted file is complete only after these resources close.
                    // The writer uses the platform default charset.
                    try (OutputStream fileOutputStream = new FileOutputStream(csvFile);
                         OutputStreamWriter outputWriter = new OutputStreamWriter(fileOutputStream);
                         FileInputStream fileInputStream = new FileInputStream(filePath)) {

                        // Each parser writes through outputWriter into csvFile. Some read from
                        // filePath directly and leave fileInputStream unread.
                        if (fileType.equals("EXCEL")) {
                            parseExcelSheetAndWriteToCSV(fileInputStream, outputWriter, fileModule, filePath);
                        } else if (fileType.equals("HTML")) {
                            parseHtmlTableAndWriteToCSV(filePath, outputWriter, fileModule);
                        } else if (fileType.equals("STATISTICAL")) {
                            parseStatisticalFileAndWriteToCSV(fileInputStream, outputWriter, filePath);
                        } else if (fileType.equals("JSON")) {
                            // This branch and the XML, Parquet and Avro branches add
                            // ZOHO_JSONNODES to fileImportParams, which the upload below then
                            // receives.
                            parseJSONFileAndWriteToCSV(filePath, outputWriter, fileModule, fileImportParams);
                        } else if (fileType.equals("XML")) {
                            parseXMLFileAndWriteToCSV(fileInputStream, outputWriter, fileModule, fileImportParams);
                        } else if (fileType.equals("PARQUET")) {
                            parseParquetFileAndWriteToCSV(filePath, outputWriter, fileModule, fileImportParams);
                        } else if (fileType.equals("AVRO")) {
                            parseAvroFileAndWriteToCSV(filePath, outputWriter, fileModule, fileImportParams);
                        }
                    }
                    csvFilePath = csvFile.getAbsolutePath();
                }
                // The returned status is reported unchanged under FILESTATUS.
                JSONObject status = DataUploader.uploadCSVFile(fileDataSource.getZRCredential(), fileImportParams, fileModule.getTableNameInReports(), fileModule.getModuleId(), csvFilePath, true, true);
                // The key is left out, rather than written as null, when the module has no target
                // table name.
                if (fileModule.getTableNameInReports() != null) {
                    resJsonObject.put("REPORTSTABLENAME", fileModule.getTableNameInReports());
                }
                resJsonObject.put("FILESTATUS", status);
                jsonArray.put(resJsonObject);
            } 
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            successTaskResponse.setResponse(new JSONObject().put("RESULT", jsonArray).put("CONNECTIONID", fileDataSource.getConnectionId()));
            return successTaskResponse;
        } catch (Exception e) {
            // ZRAgentException and ZFileParserException pass through with their own codes.
            // Anything else, including runtime errors from parsing config values, becomes
            // UNKNOWN_ERROR with the cause attached.
            LOGGER.log(Level.SEVERE, "Exception occurred while uploading the CSV file", e);
            if (e instanceof ZRAgentException) {
                return new FailureTaskResponse(this, (ZRAgentException) e);
            } else if (e instanceof ZFileParserException) {
                return new FailureTaskResponse(this, (ZFileParserException) e);
            } else {
                return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, e));
            }
        } finally {
            // Runs on every return, including the early failure returns inside the loop. csvFile
            // is still null here when the task failed before the first module.
            FileUtil.deleteFileIfExists(csvFile);
        }
    }

    /**
     * Parses the Excel sheet and writes the data to a CSV file.
     *
     * @param fileInputStream The input stream of the Excel file.
     * @param outputStreamWriter The output stream writer for the CSV file.
     * @param fileModule The FileModule object containing the file information.
     * @param filePath The path of the Excel file.
     * @throws Exception If an error occurs during the parsing or writing process.
     */
    private void parseExcelSheetAndWriteToCSV(FileInputStream fileInputStream, OutputStreamWriter outputStreamWriter, FileModule fileModule, String filePath) throws Exception {
        // Every limit below is read from agent config on each call. A missing or non-numeric
        // property throws NumberFormatException or NullPointerException, which fails the task as
        // UNKNOWN_ERROR.
        ExcelFileParser fileParser = new ExcelFileParser(fileInputStream, Integer.parseInt(AgentConstants.getAgentConfig().getProperty("EXCEL_BYTE_ARRAY_MAX_OVERRIDE")));
        fileParser.setMinInflateRation(Double.valueOf(AgentConstants.getAgentConfig().getProperty( "EXCEL_ZIP_INFLATE_RATIO" )));
        fileParser.setMIMEFileTypeFromFilePath(filePath);
        // All settings, including the target writer, must be in place before convertToCSV runs.
        // Keep the SimpleDateFormat per call, because SimpleDateFormat is not thread-safe.
        fileParser.addSheetSettingsForWriter(fileModule.getSelectedSheetName(), fileModule.getHiddenRows(), fileModule.getHiddenCols(), new SimpleDateFormat(AgentConstants.getAgentConfig().getProperty( "EXCEL_DATE_FORMAT" )), outputStreamWriter);
        fileParser.setMaxFileSize(Long.parseLong(AgentConstants.getAgentConfig().getProperty( "EXCEL_FILE_MAXSIZE" )));
        fileParser.convertToCSV();
    }

    /**
     * Parses the HTML table from the specified file path and writes the data to the given output stream writer in CSV format.
     *
     * @param filePath The path of the HTML file to parse.
     * @param outputStreamWriter The output stream writer to write the CSV data.
     * @param fileModule The FileModule object containing configuration settings for the HTML parser.
     */
    private void parseHtmlTableAndWriteToCSV(String filePath, OutputStreamWriter outputStreamWriter, FileModule fileModule) {
        // HTML files share the EXCEL_FILE_MAXSIZE limit with Excel, so changing that property
        // affects both.
        HtmlFileParser fileParser = new HtmlFileParser(filePath);
        fileParser.setHTMLTableNameForWriter(fileModule.getSelectedSheetName(), outputStreamWriter);
        fileParser.setMaxFileSize(Long.parseLong(AgentConstants.getAgentConfig().getProperty( "EXCEL_FILE_MAXSIZE" )));
        fileParser.convertToCSV();
    }

    /**
     * Parses a statistical file and writes the data to CSV.
     *
     * @param fileInputStream The input stream of the statistical file.
     * @param outputStreamWriter The output stream writer for writing the CSV data.
     * @param filePath The file path of the statistical file.
     * @throws Exception If an error occurs during parsing or writing.
     */
    private void parseStatisticalFileAndWriteToCSV(FileInputStream fileInputStream, OutputStreamWriter outputStreamWriter, String filePath) throws Exception {
        StatisticalParser fileParser = new StatisticalParser(fileInputStream, outputStreamWriter);
        fileParser.setMIMEFileTypeFromFilePath(filePath);
        fileParser.setMaxFileSize(Long.parseLong(AgentConstants.getAgentConfig().getProperty( "STATISTICAL_FILE_MAXSIZE" )));
        // The date, time and date-time patterns come from three separate config keys, and all
        // three are required.
        fileParser.setDateTimeFormat(new SimpleDateFormat(AgentConstants.getAgentConfig().getProperty( "STATISTICAL_DATE_FORMAT" )), new SimpleDateFormat(AgentConstants.getAgentConfig().getProperty( "STATISTICAL_TIME_FORMAT" )), new SimpleDateFormat(AgentConstants.getAgentConfig().getProperty( "STATISTICAL_DATETIME_FORMAT" )));
        fileParser.convertToCSV();
    }

    /**
     * Parses a JSON file and writes the data to a CSV file.
     *
     * @param filePath The path of the JSON file.
     * @param outputStreamWriter The OutputStreamWriter to write the CSV data.
     * @param fileModule The FileModule object containing additional information.
     * @param fileImportParams The map of file import parameters.
     */
    private void parseJSONFileAndWriteToCSV(String filePath, OutputStreamWriter outputStreamWriter, FileModule fileModule, Map<String,String> fileImportParams) {
        JsonFileParser fileParser = new JsonFileParser(filePath, outputStreamWriter);
        fileParser.setJSONDataNodeMapSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(), fileModule.getNodeDispMap());
        fileParser.setMaxFileSize(Long.parseLong(AgentConstants.getAgentConfig().getProperty( "JSON_FILE_MAXSIZE" )));
        fileParser.convertToCSV();
        // Read only after convertToCSV, once parsing has collected the nodes. The list is stored
        // as JSON array text. XML, Parquet and Avro write the same key, so each upload carries
        // only one value.
        fileImportParams.put("ZOHO_JSONNODES", String.valueOf(new JSONArray(fileParser.getParsedJSONNodesAsList())));
    }

    /**
     * Parses an XML file and writes the data to a CSV file.
     *
     * @param fileInputStream   The input stream of the XML file.
     * @param outputStreamWriter The output stream writer for the CSV file.
     * @param fileModule        The FileModule object containing file settings.
     * @param fileImportParams  The map of file import parameters.
     * @throws Exception        If an error occurs during parsing or writing.
     */
    private void parseXMLFileAndWriteToCSV(FileInputStream fileInputStream, OutputStreamWriter outputStreamWriter, FileModule fileModule, Map<String,String> fileImportParams) throws Exception {
        // Unlike the JSON parser, this parser also receives the agent data folder path.
        XmlFileParser fileParser = new XmlFileParser(fileInputStream, outputStreamWriter, AgentConstants.DATA_FOLDER_PATH);
        fileParser.setXMLNodeSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(), fileModule.getNodeDispMap());
        fileParser.setMaxFileSize(Long.parseLong(AgentConstants.getAgentConfig().getProperty( "XML_FILE_MAXSIZE" )));
        fileParser.convertToCSV();
        fileImportParams.put("ZOHO_JSONNODES", String.valueOf( new JSONArray(fileParser.getParsedXmlNodesAsList()) ));
    }
    
    /**
     * Parses a Parquet file and writes the data to a CSV file.
     *
     * @param filePath           The path of the Parquet file.
     * @param outputStreamWriter The OutputStreamWriter to write the CSV data.
     * @param fileModule         The file module.
     * @param fileImportParams   The file import parameters.
     * @throws Exception If an error occurs during parsing or writing.
     */
    private void parseParquetFileAndWriteToCSV(String filePath, OutputStreamWriter outputStreamWriter, FileModule fileModule, Map<String,String> fileImportParams) throws Exception {
        ParquetParser fileParser = new ParquetParser(filePath, outputStreamWriter, AgentConstants.DATA_FOLDER_PATH);
        fileParser.setPARQUETNodeSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(), fileModule.getNodeDispMap());
        fileParser.setMaxFileSize(Long.parseLong(AgentConstants.getAgentConfig().getProperty( "PARQUET_FILE_MAXSIZE" )));
        fileParser.convertToCSV();
        fileImportParams.put("ZOHO_JSONNODES", String.valueOf( new JSONArray(fileParser.getParsedParqNodesAsList()) ));
    }

    /**
     * Parses an Avro file and writes the data to a CSV file.
     *
     * @param filePath           The path of the Avro file.
     * @param outputStreamWriter The OutputStreamWriter to write the CSV data.
     * @param fileModule         The file module.
     * @param fileImportParams   The file import parameters.
     * @throws Exception If an error occurs during parsing or writing.
     */
    private void parseAvroFileAndWriteToCSV(String filePath, OutputStreamWriter outputStreamWriter, FileModule fileModule, Map<String,String> fileImportParams) throws Exception {
        AvroParser fileParser = new AvroParser(filePath, outputStreamWriter, AgentConstants.DATA_FOLDER_PATH);
        fileParser.setAvroNodeSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(), fileModule.getNodeDispMap());
        fileParser.setMaxFileSize(Long.parseLong(AgentConstants.getAgentConfig().getProperty( "AVRO_FILE_MAXSIZE" )));
        fileParser.convertToCSV();
        fileImportParams.put("ZOHO_JSONNODES", String.valueOf( new JSONArray(fileParser.getParsedAvroNodesAsList()) ));
    }
}
