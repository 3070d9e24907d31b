package com.zoho.fileparser.excel;

import com.zoho.fileparser.FileParser;
import com.zoho.fileparser.excel.SAXHandler.XLSXSheetHandler;
import com.zoho.fileparser.excel.SAXHandler.XLSXWorkBookHandler;
import com.zoho.fileparser.exception.ProcessingCompleteException;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.util.IOUtils;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Converts the sheets of an Excel workbook (xls, or xlsx read as a stream of SAX events) to CSV or JSON, each sheet to
 * the writer given for it with {@link #addSheetSettingsForWriter}.
 */
public class ExcelFileParser implements FileParser {

    private static final Logger LOGGER = Logger.getLogger(ExcelFileParser.class.getName());
    private final int rowsToFlush = 50;
    private final InputStream sourceFileInputStream;
    private final int rowsToProcess;
    private final int byteArrayMaxOverride;
    private double minInflateRatio = ZipSecureFile.getMinInflateRatio();
    private String fileType = "XLSX";
    private long maxFileSize = 100L * 1024 * 1024;
    private final Map<String, SheetSettings> sheetSettings = new LinkedHashMap<>();

    /**
     * @param sourceFileInputStream the workbook
     * @param rowsToProcess         the number of rows to write from each sheet, -1 for all
     * @param byteArrayMaxOverride  the largest record POI may read into memory, in bytes (-1 for POI's own limits)
     */
    public ExcelFileParser(InputStream sourceFileInputStream, int rowsToProcess, int byteArrayMaxOverride) {
        this.sourceFileInputStream = sourceFileInputStream;
        this.rowsToProcess = rowsToProcess;
        this.byteArrayMaxOverride = byteArrayMaxOverride;
    }

    public ExcelFileParser(InputStream sourceFileInputStream, int byteArrayMaxOverride) {
        this(sourceFileInputStream, -1, byteArrayMaxOverride);
    }

    /**
     * Sets the smallest ratio of compressed to uncompressed size allowed for the parts of an xlsx file (zip bomb check).
     */
    public void setMinInflateRation(double minInflateRatio) {
        this.minInflateRatio = minInflateRatio;
    }

    /**
     * Sets the type of the workbook (xls or xlsx) from the file's name and content.
     */
    public void setMIMEFileTypeFromFilePath(String sourceFilePath) throws Exception {
        this.fileType = FileParser.getMIMEFileTypeFromFilePath(sourceFilePath);
    }

    /**
     * Sets the largest size of output allowed for a sheet, in characters. Default is 100MB.
     */
    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * Adds a sheet to convert.
     *
     * @param sheetName      the name of the sheet
     * @param showHiddenRows whether hidden rows are written
     * @param showHiddenCols whether hidden columns are written
     * @param dateFormat     the format of date cells
     * @param outputWriter   where the sheet is written
     */
    public void addSheetSettingsForWriter(String sheetName, Boolean showHiddenRows, Boolean showHiddenCols, SimpleDateFormat dateFormat, Writer outputWriter) {
        sheetSettings.put(sheetName, new SheetSettings(showHiddenRows, showHiddenCols, dateFormat, outputWriter));
    }

    /**
     * Gives the names of the sheets that hold values.
     */
    public List<String> getListOfSheets() {
        try {
            applyPOISettings();
            if ("XLS".equals(fileType)) {
                List<String> sheetNames = new ArrayList<>();
                try (HSSFWorkbook workbook = new HSSFWorkbook(sourceFileInputStream)) {
                    for (Sheet sheet : workbook) {
                        if (hasValues(sheet)) {
                            sheetNames.add(sheet.getSheetName());
                        }
                    }
                }
                return sheetNames;
            }
            OPCPackage opcPackage = OPCPackage.open(sourceFileInputStream);
            XSSFReader reader = new XSSFReader(opcPackage);
            try (InputStream workbookData = reader.getWorkbookData()) {
                XLSXWorkBookHandler workBookHandler = new XLSXWorkBookHandler(reader);
                XMLReader xmlReader = XMLHelper.newXMLReader();
                xmlReader.setContentHandler(workBookHandler);
                xmlReader.parse(new InputSource(workbookData));
                return workBookHandler.getSheetNamesAsList();
            } finally {
                opcPackage.revert();
            }
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void convertToCSV() {
        parseSheetsAndWrite(false);
    }

    @Override
    public void convertToJSON() {
        parseSheetsAndWrite(true);
    }

    private void parseSheetsAndWrite(boolean toJSON) {
        try {
            applyPOISettings();
            if ("XLS".equals(fileType)) {
                try (HSSFWorkbook workbook = new HSSFWorkbook(sourceFileInputStream)) {
                    for (Map.Entry<String, SheetSettings> entry : sheetSettings.entrySet()) {
                        Sheet sheet = workbook.getSheet(entry.getKey());
                        if (sheet != null) {
                            writeXLSSheet(sheet, entry.getValue(), toJSON);
                        }
                    }
                }
                return;
            }
            OPCPackage opcPackage = OPCPackage.open(sourceFileInputStream);
            try {
                XSSFReader reader = new XSSFReader(opcPackage);
                ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(opcPackage);
                XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
                while (sheets.hasNext()) {
                    try (InputStream sheetData = sheets.next()) {
                        SheetSettings settings = sheetSettings.get(sheets.getSheetName());
                        if (settings != null) {
                            writeXLSXSheet(reader, strings, sheetData, settings, toJSON);
                        }
                    }
                }
            } finally {
                opcPackage.revert();
            }
        } catch (Exception e) {
            throw failure(e);
        }
    }

    private void writeXLSXSheet(XSSFReader reader, ReadOnlySharedStringsTable strings, InputStream sheetData, SheetSettings settings, boolean toJSON) throws Exception {
        Writer writer = new SizeLimitedWriter(settings.outputWriter);
        XLSXSheetHandler sheetHandler = new XLSXSheetHandler(reader.getStylesTable(), strings, settings.showHiddenRows, settings.showHiddenCols);
        sheetHandler.setDateFormat(settings.dateFormat);
        sheetHandler.setSample(rowsToProcess != -1);
        sheetHandler.setMaxRowCount(rowsToProcess);
        if (toJSON) {
            sheetHandler.setJSONWriterSettings(writer, rowsToFlush);
        } else {
            CSVPrinter printer = new CSVPrinter(writer);
            printer.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
            sheetHandler.setCSVWriterSettings(printer, writer, rowsToFlush);
        }
        XMLReader xmlReader = XMLHelper.newXMLReader();
        xmlReader.setContentHandler(sheetHandler);
        try {
            xmlReader.parse(new InputSource(sheetData));
        } catch (ProcessingCompleteException e) {
            LOGGER.log(Level.FINE, "Sample rows of the sheet written");
        }
        writer.flush();
    }

    private void writeXLSSheet(Sheet sheet, SheetSettings settings, boolean toJSON) throws IOException {
        Writer writer = new SizeLimitedWriter(settings.outputWriter);
        CSVPrinter printer = new CSVPrinter(writer);
        printer.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
        List<String> headers = new ArrayList<>();
        int rowCount = 0;
        if (toJSON) {
            writer.write("[\n");
        }
        for (Row row : sheet) {
            if (rowsToProcess != -1 && rowCount >= rowsToProcess) {
                break;
            }
            if (row.getZeroHeight() && !settings.showHiddenRows) {
                continue;
            }
            List<String> values = new ArrayList<>();
            for (int c = 0; c < row.getLastCellNum(); c++) {
                if (settings.showHiddenCols || !sheet.isColumnHidden(c)) {
                    Cell cell = row.getCell(c);
                    values.add(cell == null ? "" : formatCellValue(cell, cell.getCellType(), settings.dateFormat));
                }
            }
            if (!toJSON) {
                values.forEach(printer::print);
                printer.println();
            } else if (rowCount == 0) {
                headers.addAll(values);
            } else {
                JSONOrderedObject jsonObject = new JSONOrderedObject();
                for (int i = 0; i < Math.min(values.size(), headers.size()); i++) {
                    jsonObject.put(headers.get(i), FileParser.parseString(values.get(i)));
                }
                writer.write((rowCount > 1 ? ",\n" : "") + jsonObject.toJSONString());
            }
            rowCount++;
            if (rowCount % rowsToFlush == 0) {
                writer.flush();
            }
        }
        if (toJSON) {
            writer.write("\n]\n");
        }
        writer.flush();
    }

    private static String formatCellValue(Cell cell, CellType cellType, SimpleDateFormat dateFormat) {
        switch (cellType) {
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case ERROR:
                return FormulaError.forInt(cell.getErrorCellValue()).getString();
            case FORMULA:
                return formatCellValue(cell, cell.getCachedFormulaResultType(), dateFormat);
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return dateFormat.format(cell.getDateCellValue());
                }
                double numericValue = cell.getNumericCellValue();
                // whole numbers without the decimal part, as the xlsx sheet handler writes them
                return numericValue == Math.floor(numericValue) ? String.valueOf((long) numericValue) : String.valueOf(numericValue);
            default:
                return "";
        }
    }

    private static boolean hasValues(Sheet sheet) {
        for (Row row : sheet) {
            for (Cell cell : row) {
                if (cell.getCellType() != CellType.BLANK) {
                    return true;
                }
            }
        }
        return false;
    }

    private void applyPOISettings() {
        ZipSecureFile.setMinInflateRatio(minInflateRatio);
        IOUtils.setByteArrayMaxOverride(byteArrayMaxOverride);
    }

    private ZFileParserException failure(Exception e) {
        LOGGER.log(Level.SEVERE, "Failure while parsing the Excel file", e);
        if (e instanceof ZFileParserException) {
            return (ZFileParserException) e;
        }
        return new ZFileParserException("XLS".equals(fileType) ? ZFileParserErrorCodes.EXCEL_PARSER_FAILED : ZFileParserErrorCodes.EXCEL_OOXML_PARSER_FAILED, null, e, e.getMessage());
    }

    private static class SheetSettings {
        private final boolean showHiddenRows;
        private final boolean showHiddenCols;
        private final SimpleDateFormat dateFormat;
        private final Writer outputWriter;

        SheetSettings(boolean showHiddenRows, boolean showHiddenCols, SimpleDateFormat dateFormat, Writer outputWriter) {
            this.showHiddenRows = showHiddenRows;
            this.showHiddenCols = showHiddenCols;
            this.dateFormat = dateFormat;
            this.outputWriter = outputWriter;
        }
    }

    /**
     * Passes the output of a sheet on to its writer, and fails once it is larger than the allowed size. It throws an
     * unchecked exception, since the CSV printer drops the IOExceptions of its writer.
     */
    private class SizeLimitedWriter extends FilterWriter {
        private long sizeWritten;

        SizeLimitedWriter(Writer outputWriter) {
            super(outputWriter);
        }

        @Override
        public void write(int c) throws IOException {
            super.write(c);
            checkSize(1);
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            super.write(cbuf, off, len);
            checkSize(len);
        }

        @Override
        public void write(String str, int off, int len) throws IOException {
            super.write(str, off, len);
            checkSize(len);
        }

        private void checkSize(long length) {
            sizeWritten += length;
            if (sizeWritten > maxFileSize) {
                throw new ZFileParserException(ZFileParserErrorCodes.EXCEL_PARSER_FAILED, null, new IOException("File size exceeded the limit."));
            }
        }
    }
}
