package com.zoho.fileparser.excel.SAXHandler;

import com.zoho.fileparser.FileParser;
import com.zoho.fileparser.exception.ProcessingCompleteException;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVPrinter;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles SAX events while parsing an XLSX sheet and writes the output as CSV or JSON.
 *
 * <p>This class extends {@link DefaultHandler} and processes XML elements from Excel sheet data,
 * formatting each cell value according to its type and writing the formatted values to a CSV or JSON output.</p>
 *
 * <p>It also supports handling of hidden rows/columns and formatting date values based on
 * Excel-specific formatting rules.</p>
 *
 * <p>Throws {@link ProcessingCompleteException} to signal early termination of SAX parsing
 * when sample mode is enabled and enough rows have been processed.</p>
 */
public class XLSXSheetHandler extends DefaultHandler {

    private static final Logger LOGGER = Logger.getLogger(XLSXSheetHandler.class.getName());
    private final StylesTable styles;
    private final ReadOnlySharedStringsTable strings;
    private final boolean canShowHiddenRows;
    private final boolean canShowHiddenCols;
    private final Set<String> hiddenColumns = new HashSet<>();
    private final Set<String> currentRowHiddenColumns = new HashSet<>();
    JSONOrderedObject jsonObject; // Current row values as JSON object
    private boolean isString;        // Flag indicating if the current cell value is a string
    private short formatIndex;       // Format index of the current cell from styles
    private String formatString;     // Format string of the current cell from styles
    private String currentCellValue; // Value of the current cell being processed
    private String currentCellReference;// Current cell reference (e.g., "A1")
    private boolean isSample = false;
    private int rowCount = 0;
    private int maxRowCount;
    private boolean isHiddenRow;
    private boolean processingComplete;
    private Writer outputWriter;
    private CSVPrinter printer;
    private int flushRowCount;
    private SimpleDateFormat dateFormat;
    private final List<String> jsonHeaderNodes = new ArrayList<>();
    private int colIndex;
    private int nextColumn;          // 1-based column that the next cell of the row should be in
    private boolean isJSONWrite = false;
    private boolean isRowStarted = false;

    // Tracks whether a comma was already written between JSON objects for a row
    // Prevents multiple commas from being added in the same row
    private boolean writtenTrailingComma = false;

    /**
     * Constructs a new XLSXSheetHandler instance.
     *
     * @param styles            Styles table containing cell formatting information.
     * @param strings           Shared strings table containing string cell values.
     * @param canShowHiddenRows Flag indicating whether hidden rows should be included in output.
     * @param canShowHiddenCols Flag indicating whether hidden columns should be included in output.
     */
    public XLSXSheetHandler(StylesTable styles, ReadOnlySharedStringsTable strings, boolean canShowHiddenRows, boolean canShowHiddenCols) {
        this.styles = styles;
        this.strings = strings;
        this.canShowHiddenRows = canShowHiddenRows;
        this.canShowHiddenCols = canShowHiddenCols;
    }

    public void setSample(boolean sample) {
        isSample = sample;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * Whichever writer setter is called last decides the output mode.
     */
    public void setCSVWriterSettings(CSVPrinter printer, Writer outputWriter, int flushRowCount) {
        this.printer = printer;
        this.outputWriter = outputWriter;
        this.flushRowCount = flushRowCount;
        this.isJSONWrite = false;
    }

    /**
     * No CSV printer is used in JSON mode.
     */
    public void setJSONWriterSettings(Writer jsonWriter, int flushRowCount) {
        this.outputWriter = jsonWriter;
        this.flushRowCount = flushRowCount;
        this.isJSONWrite = true;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // The column definitions come before sheetData in the sheet XML, so the hidden set is
        // complete before any cell is read.
        if ("cols".equals(name)) {
            hiddenColumns.clear();
        } else if ("col".equals(name)) {
            String min = attributes.getValue("min");
            String max = attributes.getValue("max");
            String hidden = attributes.getValue("hidden");
            if ("true".equals(hidden)) {
                int minCol = Integer.parseInt(min);
                // Clamp to the sheet's column limit so an oversized max cannot run the loop past
                // real columns. For example, min=2 and max=4 hide B, C and D.
                int maxCol = Math.min(Integer.parseInt(max), SpreadsheetVersion.EXCEL2007.getMaxColumns());
                for (int i = minCol; i <= maxCol; i++) {
                    hiddenColumns.add(columnIndexToName(i));
                }
            }
        } else if ("row".equals(name)) {

            isRowStarted = true;

            // In sample mode, reaching the limit at the start of the next row stops parsing before
            // any of that row is written.
            if (isSample && rowCount >= maxRowCount) {
                processingComplete = true;
                throw new ProcessingCompleteException("End of processing");
            }

            currentRowHiddenColumns.clear();
            nextColumn = 1;
            isHiddenRow = "true".equals(attributes.getValue("hidden"));

            if (isJSONWrite) {
                try {
                    jsonObject = new JSONOrderedObject();
                    colIndex = 0;
                    // In JSON mode the first visible row is the header, so the opening bracket
                    // goes out once, before it.
                    if (rowCount == 0 && (!isHiddenRow || canShowHiddenRows))
                        outputWriter.write("[\n");
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Failure while parsing the file", e);
                    throw new ZFileParserException(ZFileParserErrorCodes.EXCEL_PARSER_FAILED, null, e, e.getMessage());
                }
            }

        } else if ("c".equals(name)) {

            if (isHiddenRow && !canShowHiddenRows)
                return;

            String cellType = attributes.getValue("t");
            // A cell with no type gets an empty buffer, so if it has no value element it is still
            // written as an empty cell when it closes.
            if (cellType == null) {
                currentCellValue = "";
            }

            if (isJSONWrite && isRowStarted) {
                try {
                    // Row 1 is the first data object and needs no separator. The flag keeps a row
                    // with several cells to one comma and is cleared once the row's object is
                    // written.
                    if (rowCount > 1 && !writtenTrailingComma) {
                        outputWriter.write(",\n");
                        writtenTrailingComma = true;
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Failure while parsing the file", e);
                    throw new ZFileParserException(ZFileParserErrorCodes.EXCEL_PARSER_FAILED, null, e, e.getMessage());
                }
            }

            currentCellReference = attributes.getValue("r");
            // Column letters only, e.g. "AB12" becomes "AB".
            String columnReference = currentCellReference.replaceAll("\\d", "");
            if (hiddenColumns.contains(columnReference)) {
                currentRowHiddenColumns.add(columnReference);
            }
            // cells left empty are not in the sheet: keep the later values in their own columns
            for (int column = columnNameToIndex(columnReference); nextColumn < column; nextColumn++) {
                // Gaps that fall in hidden columns get no placeholder unless hidden columns are
                // shown, matching the values dropped when the row's cells end.
                if (canShowHiddenCols || !hiddenColumns.contains(columnIndexToName(nextColumn)))
                    writeEmptyCell();
            }
            // Step past this cell's own column, so the next gap is counted from the column after
            // it.
            nextColumn++;

            isString = "s".equals(cellType);

            String cellStyleStr = attributes.getValue("s");
            if (cellStyleStr != null) {
                int styleIndex = Integer.parseInt(cellStyleStr);
                XSSFCellStyle style = styles.getStyleAt(styleIndex);
                formatIndex = style.getDataFormat();
                formatString = style.getDataFormatString();
            } else {
                formatIndex = -1;
                formatString = null;
            }
        } else if ("v".equals(name)) {
            // The parser may deliver the text in several chunks, so the buffer is reset here and
            // appended in characters().
            currentCellValue = "";
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (currentCellValue != null) {
            currentCellValue += new String(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {

        if (isSample && processingComplete) {
            throw new ProcessingCompleteException("End of processing");
        }

        try {

            if ("v".equals(name)) {
                // A value in a hidden row, or in a column marked hidden in this row, is dropped
                // unless that kind of hidden content is shown.
                if ((isHiddenRow && !canShowHiddenRows) || (currentRowHiddenColumns.contains(currentCellReference.replaceAll("\\d", "")) && !canShowHiddenCols))
                    return;

                String formattedValue = formatCellValue(currentCellValue);
                if (isJSONWrite) {
                    // The first written row supplies the JSON keys by position. Later cells past
                    // the header count are dropped, and their values stay out of the object.
                    if (rowCount == 0)
                        jsonHeaderNodes.add(formattedValue);
                    else if (colIndex < jsonHeaderNodes.size())
                        jsonObject.put(jsonHeaderNodes.get(colIndex), FileParser.parseString(formattedValue));
                    colIndex++;
                } else
                    printer.print(formattedValue);
                // Nulling the buffer stops text outside a value element from being collected. When
                // the cell closes, this tells a cell that had a value apart from one that was
                // empty.
                currentCellValue = null;

            } else if ("row".equals(name)) {

                if (isHiddenRow && !canShowHiddenRows)
                    return;

                if (isJSONWrite) {
                    if (rowCount != 0 && !jsonObject.isEmpty()) {
                        // A row that produced no keyed values writes no object.
                        outputWriter.write(Objects.requireNonNull(jsonObject).toJSONString());
                        writtenTrailingComma = false;
                    }
                } else
                    printer.println();

                rowCount++;
                // flushRowCount must be positive. Zero makes the modulo throw, and the catch below
                // reports it as a parser failure.
                if (rowCount % flushRowCount == 0) {
                    outputWriter.flush();
                }

                // The next endElement call throws at the check above, so in sample mode the
                // closing "]" at sheetData is not written by this handler.
                if (isSample && rowCount >= maxRowCount) {
                    processingComplete = true;
                }

                isRowStarted = false;

            } else if ("sheetData".equals(name)) {
                if (isJSONWrite) {
                    outputWriter.write("\n]\n");
                    outputWriter.flush();
                }
            } else if ("c".equals(name)) {
                // Only cells that never had a value element still hold "" here.
                if (currentCellValue != null && currentCellValue.isEmpty()) {
                    if (isJSONWrite) {
                        if (rowCount == 0)
                            jsonHeaderNodes.add(currentCellValue);
                        else if (colIndex < jsonHeaderNodes.size())
                            jsonObject.put(jsonHeaderNodes.get(colIndex), currentCellValue);
                    } else {
                        printer.print(currentCellValue);
                    }
                    colIndex++;
                }
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failure while parsing the file", e);
            throw new ZFileParserException(ZFileParserErrorCodes.EXCEL_PARSER_FAILED, null, e, e.getMessage());
        }
    }

    private void writeEmptyCell() {
        if (isJSONWrite) {
            if (rowCount == 0)
                jsonHeaderNodes.add("");
            else if (colIndex < jsonHeaderNodes.size())
                jsonObject.put(jsonHeaderNodes.get(colIndex), "");
        } else
            printer.print("");
        colIndex++;
    }

    private String formatCellValue(String cellValue) {
        if (isString) {
            try {
                int idx = Integer.parseInt(cellValue);
                // For shared-string cells the value is an index into the strings table. A
                // non-numeric value is returned as it is.
                return new XSSFRichTextString(String.valueOf(strings.getItemAt(idx))).toString();
            } catch (NumberFormatException e) {
                return cellValue;
            }
        } else if (DateUtil.isADateFormat(formatIndex, formatString)) {
            // Parse and format date values
            try {
                // Excel stores dates as serial day numbers. Converting needs the date format set
                // beforehand, or format() fails on null.
                double dateValue = Double.parseDouble(cellValue);
                return dateFormat.format(DateUtil.getJavaDate(dateValue));
            } catch (NumberFormatException e) {
                return cellValue;
            }
        } else {
            try {
                // Whole numbers print without a fraction, e.g. 42.0 gives "42", while 3.5 stays
                // "3.5".
                double numericValue = Double.parseDouble(cellValue);
                // Convert to long if the value is a whole number, else keep as double
                return numericValue == Math.floor(numericValue) ? String.valueOf((long) numericValue) : String.valueOf(numericValue);
            } catch (NumberFormatException e) {
                // If not a number, treat as string
                return cellValue;
            }
        }
    }

    private int columnNameToIndex(String columnName) {
        int columnIndex = 0;
        for (char c : columnName.toCharArray()) {
            // Letters are base 26 with no zero digit, e.g. "AB" gives 1*26 + 2 = 28.
            columnIndex = columnIndex * 26 + (c - 'A' + 1);
        }
        return columnIndex;
    }

    private String columnIndexToName(int columnIndex) {
        StringBuilder columnName = new StringBuilder();
        while (columnIndex > 0) {
            // Decrementing first maps 1 to 'A' and 26 to 'Z'. For example, 28 becomes 27, giving
            // 'B', then 27/26 = 1, which becomes 0 and gives 'A', so the result is "AB".
            columnIndex--;
            columnName.insert(0, (char) ('A' + columnIndex % 26));
            columnIndex /= 26;
        }
        return columnName.toString();
    }
}
