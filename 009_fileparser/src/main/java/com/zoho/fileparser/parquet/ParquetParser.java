/*
 * Reads a Parquet file row by row and writes it either as a JSON array or, by way of that JSON, as
 * CSV. convertToJSON passes each record through ParquetFileUtil.processField into the writer given
 * by setJsonOutputWriter. It stops at a sample row count and fails once a byte limit is passed.
 * convertToCSV first writes that JSON to a temporary file, then hands the file to JsonFileParser
 * with the node, strategy and size settings stored here, and keeps the node lists it reports.
 * Settings take effect only if their setters are called before the convert methods.
 */
package com.zoho.fileparser.parquet;

import com.zoho.fileparser.FileParser;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.fileparser.json.JsonFileParser;
import com.zoho.fileparser.json.denormalized.JSONNode;
import com.zoho.web.webimport.ZWebFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVStrategy;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;
import org.json.JSONObject;

public class ParquetParser implements FileParser {

	private static final Logger LOGGER = Logger.getLogger(ParquetParser.class.getName());

	private final String absoluteFilePath;
	private final Writer outputWriter;
	/**
	 * The short constructor sets both to -1. Reading stops early only when the row count equals
	 * sampleRowCount, so -1 or 0 reads every row. jsonRowsToProcess is only passed on to
	 * JsonFileParser.
	 */
	private final int sampleRowCount, jsonRowsToProcess;
	/**
	 * Receives the JSON array. convertToJSON needs it set beforehand, and the CSV path replaces it
	 * with its temp-file writer.
	 */
	private Writer jsonOutputWriter;
	private CSVStrategy csvStrategy;
	/**
	 * Both node lists are filled only by the CSV path, from JsonFileParser's results; until then
	 * this one is null and the other is unset.
	 */
	private List<String> parsedParqNodesAsList = null;
	private List<JSONNode> listOfParqNodes;
	private Boolean retainColNames = false;
	/**
	 * Passed unchanged to JsonFileParser; this class never reads these settings itself.
	 */
	private List<String> parquetNodesToParse = null;
	private Map parquetNodeToColumnNameMap = null;
	private final String tempFileDirectory;
	/**
	 * Sum of the UTF-8 byte lengths of the records written, kept on the instance across calls.
	 * Separators and brackets are not counted.
	 */
	private long bytesWritten = 0;
	/**
	 * Caps the JSON this class writes. jsonMaxFileSize is the limit handed to JsonFileParser
	 * instead.
	 */
	private long maxFileSize = 100 * 1024 * 1024; // 100 MB (default)
	private long jsonMaxFileSize = 100 * 1024 * 1024; // 100 MB (default)

	public ParquetParser(String absoluteFilePath, Writer outputWriter, int sampleRowCount, String tempFileDirectory, int jsonRowsToProcess) {
		this.absoluteFilePath = absoluteFilePath;
		this.outputWriter = outputWriter;
		this.sampleRowCount = sampleRowCount;
		this.jsonRowsToProcess = jsonRowsToProcess;
		this.tempFileDirectory = tempFileDirectory;
		this.csvStrategy= CSVStrategy.DEFAULT_STRATEGY;
	}

	public ParquetParser(String absoluteFilePath, Writer outputWriter, String tempFileDirectory) {
		this(absoluteFilePath, outputWriter, -1, tempFileDirectory, -1);
	}

	public void setPARQUETNodeSettings(Boolean retainColNames, List<String> parquetNodesToParse, Map parquetNodeToColumnNameMap) {
		this.retainColNames = retainColNames;
		this.parquetNodesToParse = parquetNodesToParse;
		this.parquetNodeToColumnNameMap = parquetNodeToColumnNameMap;
	}

	public void setJsonOutputWriter(OutputStreamWriter jsonOutputWriter) {
		this.jsonOutputWriter = jsonOutputWriter;
	}
	/**
	 * @param csvStrategy the csvStrategy to set
	 */
	public void setCSVStrategy(CSVStrategy csvStrategy) {
		this.csvStrategy = csvStrategy;
	}

	public List<JSONNode> getListOfParqNodes() {
		return listOfParqNodes;
	}

	private void setListOfParqNodes(List<JSONNode> listOfParqNodes) {
		this.listOfParqNodes = listOfParqNodes;
	}

	public List<String> getParsedParqNodesAsList() {
		return parsedParqNodesAsList;
	}

	private void setParsedParqNodesAsList(List<String> parsedParqNodesAsList) {
		this.parsedParqNodesAsList = parsedParqNodesAsList;
	}

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

	public void setJsonMaxFileSize(long jsonMaxFileSize) {
		this.jsonMaxFileSize = jsonMaxFileSize;
	}

	@Override
	public void convertToCSV() throws Exception {
		parseParquetAndWriteToCSV();
	}

	@Override
	public void convertToJSON() throws Exception {
		parseParquetAndWriteToJSON();
	}

	private void parseParquetAndWriteToJSON() throws Exception {
		Path filePath = null;
		try {
			// Building the Path from a file URI makes Hadoop resolve it on the local filesystem.
			filePath = new Path(new File(absoluteFilePath).toURI());
			Configuration config = new Configuration(true);
			GroupReadSupport readSupport = new GroupReadSupport();

			// The footer's schema drives both the reader and processField, so every Group is
			// walked in the same field order.
			ParquetMetadata readFooter = ParquetFileReader.readFooter(config, filePath);
			MessageType schema = readFooter.getFileMetaData().getSchema();
			readSupport.init(config, null, schema);
			try (ParquetReader<Group> reader = new ParquetReader<>(filePath, readSupport)) {
				Group group;
				long rowCount = 0, linesToFlush = 50;
				boolean firstRecord = true;

				this.jsonOutputWriter.write("[\n"); //opening JSON with array[

				// read() returns null at end of file.
				while ((group = reader.read()) != null) {
					if (!firstRecord) {
						jsonOutputWriter.write(",\n"); //separate JSON records, comma on the next line
					} else {
						firstRecord = false;
					}

					JSONObject map = new JSONObject();
					ParquetFileUtil.processField(map,group,schema);
					this.jsonOutputWriter.write(map.toString()); // Writing the row as JSON record

					rowCount++;
					// Flushes every 50 rows, which also writes any remaining buffered rows.
					if (rowCount % linesToFlush == 0) {
						jsonOutputWriter.flush();
					}

					long dataSize = map.toString().getBytes("UTF-8").length;
					bytesWritten += dataSize;

					// The row that crosses the limit has already been written. The IOException is
					// caught below and reported as PARQUET_PARSER_FAILED, and the closing bracket
					// is never written.
					if (bytesWritten >= maxFileSize) {
						throw new IOException("File size exceeded the limit.");
					}

					if (rowCount == this.sampleRowCount) {
						break;
					}
				}
				this.jsonOutputWriter.write("\n]"); // Ending  JSON with array]
                this.jsonOutputWriter.flush(); // Flushing the writer
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Failure while parsing the PARQUET file",ex);
			// A failure whose message equals this text, ignoring case, is reported as a missing
			// column. Every other failure becomes PARQUET_PARSER_FAILED.
			if("Index 0 out of bounds for length 0".equalsIgnoreCase(ex.getMessage()) ) {
				throw new ZFileParserException(ZFileParserErrorCodes.PARQUET_COLUMN_NOT_FOUND, null, ex, ex.getMessage());
			}
			throw new ZFileParserException(ZFileParserErrorCodes.PARQUET_PARSER_FAILED, null, ex, ex.getMessage());
		}
	}

	private void parseParquetAndWriteToCSV() throws Exception {
		// The temp file goes into the configured temp directory, named from the current
		// milliseconds and a counter value.
		File jsonTempFile = ZWebFileUtil.createTempFile("jsonTempFile".concat(System.currentTimeMillis()+"_"+ZWebFileUtil.getCounter()), ".json", this.tempFileDirectory);
		try (OutputStreamWriter jsonWriter = new OutputStreamWriter(new FileOutputStream(jsonTempFile))) {
			setJsonOutputWriter(jsonWriter);
			// The JSON step flushes before returning, so the file holds the whole array when
			// JsonFileParser opens it, even though this writer is still open.
			parseParquetAndWriteToJSON(); // Parsing Parquet data to JSON and write to temp file

			JsonFileParser fileParserUtil = new JsonFileParser(jsonTempFile.getAbsolutePath(), this.outputWriter, jsonRowsToProcess);
			fileParserUtil.setJSONDataNodeMapSettings(this.retainColNames, this.parquetNodesToParse, this.parquetNodeToColumnNameMap);
			fileParserUtil.setCSVStrategy(this.csvStrategy);
			fileParserUtil.setMaxFileSize(this.jsonMaxFileSize);
			fileParserUtil.convertToCSV();

			// The node lists are copied only after the CSV conversion succeeds.
			setListOfParqNodes(fileParserUtil.getListOfJSONNodes());
			setParsedParqNodesAsList(fileParserUtil.getParsedJSONNodesAsList());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failure while parsing the Parquet file",e);
			// An exception that already carries a parser error code, such as one from the JSON
			// step, is rethrown unchanged so that its code is kept.
			if(e instanceof ZFileParserException) {
				throw e;
			}
			throw new ZFileParserException(ZFileParserErrorCodes.PARQUET_PARSER_FAILED, null, e, e.getMessage());
		} finally {
			// The temp file is removed after both success and failure. The log line appears only
			// when the delete succeeds.
			if (jsonTempFile != null && jsonTempFile.exists() && jsonTempFile.delete()) {
				LOGGER.log(Level.FINE,"Deleting the File/Folder :: {0} ",jsonTempFile.getAbsolutePath());
			}
		}
	}

}
