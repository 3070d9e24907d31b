package com.zoho.fileparser.avro;

import com.zoho.fileparser.FileParser;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.fileparser.json.JsonFileParser;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;
import com.zoho.web.webimport.ZWebFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.avro.Conversions;
import org.apache.avro.InvalidAvroMagicException;
import org.apache.avro.Schema;
import org.apache.avro.data.TimeConversions;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

/**
 * Converts an Avro data file to JSON (one object per record) and, through {@link JsonFileParser}, to CSV, as
 * {@link com.zoho.fileparser.parquet.ParquetParser} does for Parquet files.
 */
public class AvroParser implements FileParser {

	private static final Logger LOGGER = Logger.getLogger(AvroParser.class.getName());

	private final String absoluteFilePath;
	private final Writer outputWriter;
	private final int sampleRowCount, jsonRowsToProcess;
	private List<String> parsedAvroNodesAsList = null;
	private Boolean retainColNames = false;
	private List<String> avroNodesToParse = null;
	private Map avroNodeToColumnNameMap = null;
	private final String tempFileDirectory;
	private long maxFileSize = 100 * 1024 * 1024; // 100 MB (default)
	private long jsonMaxFileSize = 100 * 1024 * 1024; // 100 MB (default)

	public AvroParser(String absoluteFilePath, Writer outputWriter, int sampleRowCount, String tempFileDirectory, int jsonRowsToProcess) {
		this.absoluteFilePath = absoluteFilePath;
		this.outputWriter = outputWriter;
		this.sampleRowCount = sampleRowCount;
		this.jsonRowsToProcess = jsonRowsToProcess;
		this.tempFileDirectory = tempFileDirectory;
	}

	public AvroParser(String absoluteFilePath, Writer outputWriter, String tempFileDirectory) {
		this(absoluteFilePath, outputWriter, -1, tempFileDirectory, -1);
	}

	public void setAvroNodeSettings(Boolean retainColNames, List<String> avroNodesToParse, Map avroNodeToColumnNameMap) {
		this.retainColNames = retainColNames;
		this.avroNodesToParse = avroNodesToParse;
		this.avroNodeToColumnNameMap = avroNodeToColumnNameMap;
	}

	public List<String> getParsedAvroNodesAsList() {
		return parsedAvroNodesAsList;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public void setJsonMaxFileSize(long jsonMaxFileSize) {
		this.jsonMaxFileSize = jsonMaxFileSize;
	}

	@Override
	public void convertToCSV() throws Exception {
		parseAvroAndWriteToCSV();
	}

	@Override
	public void convertToJSON() throws Exception {
		parseAvroAndWriteToJSON(this.outputWriter);
	}

	private void parseAvroAndWriteToJSON(Writer jsonOutputWriter) {
		GenericData model = new GenericData();
		model.addLogicalTypeConversion(new TimeConversions.DateConversion());
		model.addLogicalTypeConversion(new TimeConversions.TimestampMillisConversion());
		model.addLogicalTypeConversion(new TimeConversions.TimestampMicrosConversion());
		model.addLogicalTypeConversion(new Conversions.DecimalConversion());
		try (DataFileReader<GenericRecord> reader = new DataFileReader<>(new File(absoluteFilePath), new GenericDatumReader<>(null, null, model))) {
			long rowCount = 0, linesToFlush = 50, bytesWritten = 0;
			jsonOutputWriter.write("[\n"); //opening JSON with array[
			for (GenericRecord avroRecord : reader) {
				if (rowCount > 0) {
					jsonOutputWriter.write(",\n"); //separate JSON records, comma on the next line
				}
				String data = JSONValue.toJSONString(toJSONValue(avroRecord));
				jsonOutputWriter.write(data); // Writing the row as JSON record

				rowCount++;
				if (rowCount % linesToFlush == 0) {
					jsonOutputWriter.flush();
				}
				bytesWritten += data.getBytes("UTF-8").length;
				if (bytesWritten >= maxFileSize) {
					throw new IOException("File size exceeded the limit.");
				}
				if (rowCount == this.sampleRowCount) {
					break;
				}
			}
			jsonOutputWriter.write("\n]"); // Ending  JSON with array]
			jsonOutputWriter.flush();
		} catch (InvalidAvroMagicException ex) {
			LOGGER.log(Level.SEVERE, "Not an AVRO data file", ex);
			throw new ZFileParserException(ZFileParserErrorCodes.INVALID_AVRO_FILE, null, ex, ex.getMessage());
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Failure while parsing the AVRO file", ex);
			throw new ZFileParserException(ZFileParserErrorCodes.AVRO_PARSER_FAILED, null, ex, ex.getMessage());
		}
	}

	/**
	 * Gives the JSON form of an Avro value: records and maps as objects (fields in their order), arrays as arrays,
	 * bytes and fixed as Base64 text, numbers and booleans as they are, and other values (strings, enums, dates,
	 * times) as their text.
	 */
	private static Object toJSONValue(Object value) {
		if (value == null || value instanceof Number || value instanceof Boolean) {
			return value;
		} else if (value instanceof GenericRecord) {
			GenericRecord avroRecord = (GenericRecord) value;
			JSONOrderedObject jsonObject = new JSONOrderedObject();
			for (Schema.Field field : avroRecord.getSchema().getFields()) {
				jsonObject.put(field.name(), toJSONValue(avroRecord.get(field.pos())));
			}
			return jsonObject;
		} else if (value instanceof Map) {
			JSONOrderedObject jsonObject = new JSONOrderedObject();
			((Map<?, ?>) value).forEach((key, mapValue) -> jsonObject.put(key.toString(), toJSONValue(mapValue)));
			return jsonObject;
		} else if (value instanceof Collection) {
			JSONArray jsonArray = new JSONArray();
			((Collection<?>) value).forEach(element -> jsonArray.add(toJSONValue(element)));
			return jsonArray;
		} else if (value instanceof ByteBuffer) {
			ByteBuffer buffer = ((ByteBuffer) value).duplicate();
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			return Base64.getEncoder().encodeToString(bytes);
		} else if (value instanceof GenericFixed) {
			return Base64.getEncoder().encodeToString(((GenericFixed) value).bytes());
		}
		return value.toString();
	}

	private void parseAvroAndWriteToCSV() throws Exception {
		File jsonTempFile = ZWebFileUtil.createTempFile("jsonTempFile".concat(System.currentTimeMillis() + "_" + ZWebFileUtil.getCounter()), ".json", this.tempFileDirectory);
		try (OutputStreamWriter jsonWriter = new OutputStreamWriter(new FileOutputStream(jsonTempFile))) {
			parseAvroAndWriteToJSON(jsonWriter); // Parsing Avro data to JSON and write to temp file

			JsonFileParser fileParserUtil = new JsonFileParser(jsonTempFile.getAbsolutePath(), this.outputWriter, jsonRowsToProcess);
			fileParserUtil.setJSONDataNodeMapSettings(this.retainColNames, this.avroNodesToParse, this.avroNodeToColumnNameMap);
			fileParserUtil.setMaxFileSize(this.jsonMaxFileSize);
			fileParserUtil.convertToCSV();

			parsedAvroNodesAsList = fileParserUtil.getParsedJSONNodesAsList();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failure while parsing the Avro file", e);
			if (e instanceof ZFileParserException) {
				throw e;
			}
			throw new ZFileParserException(ZFileParserErrorCodes.AVRO_PARSER_FAILED, null, e, e.getMessage());
		} finally {
			if (jsonTempFile != null && jsonTempFile.exists() && jsonTempFile.delete()) {
				LOGGER.log(Level.FINE, "Deleting the File/Folder :: {0} ", jsonTempFile.getAbsolutePath());
			}
		}
	}
}
