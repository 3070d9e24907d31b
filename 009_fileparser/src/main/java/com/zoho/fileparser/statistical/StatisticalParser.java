/*
 * Converts a SAS or SPSS data stream into CSV or JSON on a caller-supplied Writer, choosing the
 * format by comparing fileType with "SAS" and sending every other value to the SPSS path. Each
 * conversion builds a library reader over the stream, collects column names and, for SPSS, a
 * per-column type list, then walks the rows in file order. Row loops share writeRowCount, the
 * flush interval, the row limit and the byte limit, so setters must be called before convertToCSV
 * or convertToJSON. Any failure, including exceeding the byte limit, is logged and rethrown as a
 * ZFileParserException with STATISTICAL_PARSER_FAILED.
 */
package com.zoho.fileparser.statistical;

import com.bedatadriven.spss.SpssDataFileReader;
import com.bedatadriven.spss.SpssVariable;
import com.epam.parso.Column;
import com.epam.parso.SasFileReader;
import com.epam.parso.impl.SasFileReaderImpl;
import com.zoho.fileparser.FileParser;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;

/**
 * One instance wraps one input stream and one writer, and the conversion reads that stream through
 * its reader.
 */
public class StatisticalParser implements FileParser {
    private static final Logger LOGGER = Logger.getLogger(StatisticalParser.class.getName());
    /**
     * The writer is flushed each time the running row count is a multiple of this, for example
     * after rows 50, 100 and 150.
     */
    private final int rowsToFlush = 50;
    private final InputStream sourceFileInputStream;
    private String fileType = "SAS";
    private final Writer outputWriter;
    private int writeRowCount;
    /**
     * -1 means every row is written; any other value stops the loop once writeRowCount equals it
     * exactly.
     */
    private int rowsToProcess = -1;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private CSVStrategy strategy;
    /**
     * The default is 100 * 1024 * 1024 = 104,857,600 bytes, measured as UTF-8 bytes of the written
     * data rather than of the input file.
     */
    private long maxFileSize = 100L * 1024 * 1024;
    /**
     * Kept as a field because countSPSSBytes adds to it from inside formatRowAndWriteToCSV while
     * the row loop reads it.
     */
    private long spssBytesWritten;

    /**
     * The CSV strategy starts as the library default until setCSVStrategy replaces it.
     */
    public StatisticalParser(InputStream sourceFileInputStream, Writer outputWriter, int rowsToProcess) {
        this.sourceFileInputStream = sourceFileInputStream;
        this.outputWriter = outputWriter;
        this.rowsToProcess = rowsToProcess;
        this.strategy = CSVStrategy.DEFAULT_STRATEGY;
    }

    public StatisticalParser(InputStream sourceFileInputStream, Writer outputWriter) {
        this(sourceFileInputStream, outputWriter, -1);
    }

    /**
     * This method sets the CSV strategy for formatting and parsing CSV files.
     * @param strategy the {@link CSVStrategy} to be used during CSV processing
     */
    public void setCSVStrategy(CSVStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * This method sets the format for date, time, and datetime for reading the SPSS file.
     * @param dateFormat the SimpleDateFormat to use for date formatting
     * @param timeFormat the SimpleDateFormat to use for time formatting
     * @param dateTimeFormat the SimpleDateFormat to use for datetime formatting
     */
    public void setDateTimeFormat(SimpleDateFormat dateFormat, SimpleDateFormat timeFormat, SimpleDateFormat dateTimeFormat) {
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.dateTimeFormat = dateTimeFormat;
    }

    /**
     * Sets the maximum file size in bytes for processing a file.
     * @param maxFileSize the maximum allowed file size, in bytes
     */
    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * Sets the MIME file type based on the given source file path.
     * @param sourceFilePath the path of the source file
     * @throws Exception if an error occurs while determining the MIME type
     */
    public void setMIMEFileTypeFromFilePath(String sourceFilePath) throws Exception {
        // The returned type is only ever compared with "SAS" in convertToCSV and convertToJSON.
        this.fileType = FileParser.getMIMEFileTypeFromFilePath(sourceFilePath);
    }

    /**
     * SAS rows are read with readNext(headers), so the header list must be filled before the row
     * loop starts.
     */
    private void parseSASTypeFileAndWriteToCSV() {
        try {
            SasFileReader sas = new SasFileReaderImpl(sourceFileInputStream);
            CSVPrinter printer = new CSVPrinter(outputWriter);
            printer.setStrategy(strategy);
            List<String> headers = new ArrayList<>();
            writeHeadersForSASType(sas, headers, printer);
            writeRowDataForSASType(sas, headers, printer);
            outputWriter.flush();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failure while converting Statistical SAS file to CSV", e);
            throw new ZFileParserException(ZFileParserErrorCodes.STATISTICAL_PARSER_FAILED, null, e);
        }
    }

    /**
     * SAS type parsing and writing data into a JSON format.
     */
    private void parseSASTypeFileAndWriteToJSON() {
        try {
            SasFileReader sas = new SasFileReaderImpl(sourceFileInputStream);
            List<String> headers = new ArrayList<>();
            readHeadersForSASType(sas, headers);
            writeRowDataForSASTypeToJSON(sas,headers);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failure while converting Statistical SAS file to CSV", e);
            throw new ZFileParserException(ZFileParserErrorCodes.STATISTICAL_PARSER_FAILED, null, e);
        }
    }

    /**
     * Prints the header row and collects the same names for readNext. String.valueOf turns a null
     * column name into the text "null" in both places.
     */
    private void writeHeadersForSASType(SasFileReader sas, List<String> headerValues, CSVPrinter printer) {
        List<Column> headers = sas.getColumns();
        headers.forEach( header -> {
            printer.print(String.valueOf(header.getName()));
            headerValues.add(String.valueOf(header.getName()));
        });
        printer.println();
    }

    private void readHeadersForSASType(SasFileReader sas, List<String> headerValues) {
        List<Column> headers = sas.getColumns();
        headers.forEach(header -> {
            headerValues.add(String.valueOf(header.getName()));
        });
    }

    /**
     * Null cells become empty fields. The byte count covers cell text only, not delimiters, quotes
     * or line breaks.
     */
    private void writeRowDataForSASType(SasFileReader sas, List<String> headers, CSVPrinter printer) throws IOException {
        long bytesWritten = 0L;
        Object[] row = sas.readNext(headers);
        while (row != null) {
            for (Object val : row) {
                String data;
                if (val == null) {
                    data = "";
                } else {
                    data = String.valueOf(val);
                }
                printer.print(data);
                long dataSize = data.getBytes("UTF-8").length;
                bytesWritten += dataSize;
            }
            printer.println();
            writeRowCount++;
            // The modulo check uses the instance-wide count, so the flush points carry on from any
            // rows counted earlier on this instance.
            if (writeRowCount % rowsToFlush == 0) {
                outputWriter.flush();
            }
            // The limit is tested after the row is printed, so the row that crosses it is already
            // written when the IOException is raised. The catch in the caller turns that exception
            // into a ZFileParserException.
            if (bytesWritten >= maxFileSize) {
                throw new IOException("File size exceeded the limit.");
            } else if (rowsToProcess != -1 && writeRowCount == rowsToProcess) {
                outputWriter.flush();
                break;
            }
            row = sas.readNext(headers);
        }
    }

    /**
     * Builds one ordered JSON object per row, taking keys from headers by column position. For
     * that reason the row length must match the header list.
     */
    private void writeRowDataForSASTypeToJSON(SasFileReader sas, List<String> headers) throws IOException{
        long bytesWritten = 0L;
        boolean flag = false;
        // A row after the first is prefixed with ",\n", so two rows produce
        // "[\n{...},\n{...}\n]\n" and an empty file produces "[\n\n]\n".
        outputWriter.write("[\n");
        Object[] row = sas.readNext(headers);
        while(row != null) {
            int colIndex = 0;
            JSONOrderedObject jsonObject = new JSONOrderedObject();
            if(flag) {
                outputWriter.write(",\n");
            } else {
                flag = Boolean.TRUE;
            }
            for (Object val : row) {
                String value;
                if (val == null) {
                    value = "";
                } else {
                    value = String.valueOf(val);
                }
                jsonObject.put(headers.get(colIndex), FileParser.parseString(value));
                colIndex++;
            }
            String data = Objects.requireNonNull(jsonObject).toJSONString();
            outputWriter.write(data);
            // Here the whole serialized object, keys and braces included, counts toward the limit,
            // unlike the CSV path, which counts only values.
            long dataSize = data.getBytes("UTF-8").length;
            bytesWritten += dataSize;
            writeRowCount++;
            if (writeRowCount % rowsToFlush == 0) {
                outputWriter.flush();
            }
            if (bytesWritten >= maxFileSize) {
                throw new IOException("File size exceeded the limit.");
            } else if (rowsToProcess != -1 && writeRowCount == rowsToProcess) {
                break;
            }
            row = sas.readNext(headers);
        }
        // The closing bracket is written only when the loop ends normally or through the row
        // limit.
        outputWriter.write("\n]\n");
        outputWriter.flush();
    }

    /**
     * The type list comes from the same reader.getVariables order as the headers. Index i in
     * dataTypes therefore lines up with column i in the case values.
     */
    private void parseSPSSTypeFileAndWriteToCSV() {
        try {
            CSVPrinter printer = new CSVPrinter(outputWriter);
            printer.setStrategy(strategy);
            SpssDataFileReader reader = new SpssDataFileReader(sourceFileInputStream);
            List<String> dataTypes = StatisticalFileUtil.getVariableTypes(reader);
            writeHeadersForSPSSType(reader, printer);
            writeRowDataForSPSSType(reader, dataTypes, printer);
            outputWriter.flush();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failure while parsing SPSS file and writing to CSV", e);
            throw new ZFileParserException(ZFileParserErrorCodes.STATISTICAL_PARSER_FAILED, null, e);
        }
    }

    /**
     * SPSS type parsing and writing data into a JSON format.
     */
    private void parseSPSSTypeFileAndWriteToJSON() {
        try {
            SpssDataFileReader reader = new SpssDataFileReader(sourceFileInputStream);
            List<String> dataTypes = StatisticalFileUtil.getVariableTypes(reader);
            List<String> headers = new ArrayList<>();
            readHeadersForSPSSType(reader, headers);
            writeRowDataForSPSSTypeToJSON(reader, dataTypes, headers);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failure while parsing SPSS file and writing to CSV", e);
            throw new ZFileParserException(ZFileParserErrorCodes.STATISTICAL_PARSER_FAILED, null, e);
        }
    }

    /**
     * Only prints names here, because SPSS rows are written by index through dataTypes rather than
     * by a header list.
     */
    private void writeHeadersForSPSSType(SpssDataFileReader reader, CSVPrinter printer) {
        List<SpssVariable> variables = reader.getVariables();
        variables.forEach(variable -> {
            printer.print(variable.getVariableName());
        });
        printer.println();
    }

    private void readHeadersForSPSSType(SpssDataFileReader reader,  List<String> headers) {
        List<SpssVariable> variables = reader.getVariables();
        variables.forEach(variable -> {
            headers.add(variable.getVariableName());
        });
    }

    /**
     * The loop advances one case per readNextCase call and ends when it returns false.
     */
    private void writeRowDataForSPSSType(SpssDataFileReader reader, List<String> dataTypes, CSVPrinter printer) throws Exception {
        // The shared counter is reset so the limit applies to this conversion only.
        spssBytesWritten = 0L;
        while (reader.readNextCase()) {
            formatRowAndWriteToCSV(reader, dataTypes, printer);
            printer.println();
            writeRowCount++;
            if (writeRowCount % rowsToFlush == 0) {
                outputWriter.flush();
            }
            // spssBytesWritten has already been raised by every countSPSSBytes call made while
            // formatting this row.
            if (spssBytesWritten >= maxFileSize) {
                throw new IOException("File size exceeded the limit.");
            } else if (rowsToProcess != -1 && writeRowCount == rowsToProcess) {
                outputWriter.flush();
                break;
            }
        }
    }

    /**
     * Uses the same array framing and byte accounting as the SAS JSON writer. Dates and times are
     * stored as formatted strings, while numeric and string columns go through
     * FileParser.parseString.
     */
    private void writeRowDataForSPSSTypeToJSON(SpssDataFileReader reader, List<String> dataTypes, List<String> headers) throws Exception {
        long bytesWritten = 0L;
        boolean flag = false;
        outputWriter.write("[\n");
        while (reader.readNextCase()) {
            JSONOrderedObject jsonObject = new JSONOrderedObject();
            if(flag) {
                outputWriter.write(",\n");
            } else {
                flag = Boolean.TRUE;
            }
            formatRowAndWriteToJSON(reader, dataTypes, headers, jsonObject);
            String data = Objects.requireNonNull(jsonObject).toJSONString();
            outputWriter.write(data);
            bytesWritten += data.getBytes("UTF-8").length;
            writeRowCount++;
            if (writeRowCount % rowsToFlush == 0) {
                outputWriter.flush();
            }
            if (bytesWritten >= maxFileSize) {
                throw new IOException("File size exceeded the limit.");
            } else if (rowsToProcess != -1 && writeRowCount == rowsToProcess) {
                break;
            }
        }
        outputWriter.write("\n]\n");
        outputWriter.flush();
    }

    /**
     * Each column is rendered according to its type label. Date, Time and DateTime values pass
     * through parseDate and the matching SimpleDateFormat, numbers use Double.toString, and
     * anything else is read as a string.
     */
    private void formatRowAndWriteToCSV(SpssDataFileReader reader, List<String> dataTypes, CSVPrinter printer) {
        for (int index = 0; index < dataTypes.size(); index++) {
            switch (dataTypes.get(index)) {
                // The three date-like cases differ only in which configurable format renders the
                // Date built by parseDate.
                case "Date" : {
                    Object ob = StatisticalFileUtil.parseDate(reader.getDoubleValue(index));
                    printer.print(countSPSSBytes(dateFormat.format(ob)));
                }
                break;
                case "Time" : {
                    Object ob = StatisticalFileUtil.parseDate(reader.getDoubleValue(index));
                    printer.print(countSPSSBytes(timeFormat.format(ob)));
                }
                break;
                case "DateTime" : {
                    Object ob = StatisticalFileUtil.parseDate(reader.getDoubleValue(index));
                    printer.print(countSPSSBytes(dateTimeFormat.format(ob)));
                }
                break;
                case "Numeric" : {
                    double doubleVal = reader.getDoubleValue(index);
                    printer.print(countSPSSBytes(Double.toString(doubleVal)));
                }
                break;
                // The "String" label and any other label fall through to getStringValue.
                default : printer.print(countSPSSBytes(reader.getStringValue(index)));
                    break;
            }
        }
    }

    /**
     * Returns its argument unchanged so it can wrap each value passed to printer.print. A null
     * value adds nothing to the count.
     */
    private String countSPSSBytes(String data) {
        if (data != null) {
            spssBytesWritten += data.getBytes(StandardCharsets.UTF_8).length;
        }
        return data;
    }

    /**
     * Uses the same type dispatch as formatRowAndWriteToCSV, but places each value under the
     * header name at the same index.
     */
    private void formatRowAndWriteToJSON(SpssDataFileReader reader, List<String> dataTypes, List<String> headers, JSONOrderedObject jsonObject){
        for (int index = 0; index < dataTypes.size(); index++) {
            switch (dataTypes.get(index)) {
                case "Date" : {
                    Object ob = StatisticalFileUtil.parseDate(reader.getDoubleValue(index));
                    jsonObject.put(headers.get(index), dateFormat.format(ob));
                }
                break;
                case "Time" : {
                    Object ob = StatisticalFileUtil.parseDate(reader.getDoubleValue(index));
                    jsonObject.put(headers.get(index), timeFormat.format(ob));
                }
                break;
                case "DateTime" : {
                    Object ob = StatisticalFileUtil.parseDate(reader.getDoubleValue(index));
                    jsonObject.put(headers.get(index), dateTimeFormat.format(ob));
                }
                break;
                case "Numeric" : {
                    double doubleVal = reader.getDoubleValue(index);
                    jsonObject.put(headers.get(index), FileParser.parseString(Double.toString(doubleVal)));
                }
                break;
                default : {
                    jsonObject.put(headers.get(index), FileParser.parseString(reader.getStringValue(index)));
                    break;
                }
            }
        }
    }

    /**
     * This method takes a file stream Object of SAS or SPSS file and converts it to a CSV file.
     */
    @Override
    public void convertToCSV() {
        // Only the exact string "SAS" selects the SAS reader. For example, a fileType of "SPSS" or
        // any other text goes to the SPSS reader.
        if (fileType.equals("SAS")) {
            parseSASTypeFileAndWriteToCSV();
        } else {
            parseSPSSTypeFileAndWriteToCSV();
        }
    }

    /**
     * This method takes a file stream Object of SAS or SPSS file and converts it to a JSON file.
     */
    @Override
    public void convertToJSON() {
        if (fileType.equals("SAS")) {
            parseSASTypeFileAndWriteToJSON();
        } else {
            parseSPSSTypeFileAndWriteToJSON();
        }
    }
}
