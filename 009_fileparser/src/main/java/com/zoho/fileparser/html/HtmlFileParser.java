/*
 * Converts one named table from an HTML file into CSV rows or a JSON array of objects, written to
 * a Writer the caller supplies. setHTMLTableNameForWriter must be called before convertToCSV or
 * convertToJSON, and every conversion or table listing re-parses the whole file through
 * initialiseParserAndGetNodeList. A table is identified by its id attribute, then its name, else
 * by "htmlTable_" plus its position, and each table whose identifier matches is written in turn.
 * Row writing stops with an exception once the text written reaches maxFileSize, and failures
 * surface as a ZFileParserException with HTML_PARSER_FAILED.
 */
package com.zoho.fileparser.html;

import com.zoho.fileparser.FileParser;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasChildFilter;
import org.htmlparser.filters.IsEqualFilter;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.filters.NotFilter;
import org.htmlparser.filters.OrFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.EncodingChangeException;
import org.htmlparser.util.NodeList;

public class HtmlFileParser implements FileParser {
    private static final Logger LOGGER = Logger.getLogger(HtmlFileParser.class.getName());
    /**
     * Number of data rows written between periodic flushes of outputWriter, checked against
     * writeRowCount after each row.
     */
    final int rowsToFlush = 50;
    /**
     * -1 means no limit; otherwise at most rowsToProcess + 1 table rows are read, the extra one
     * leaving room for a header row, so 10 on a 30-row table reads rows 0 to 10.
     */
    private final int rowsToProcess;
    private final String sourceFilePath;
    /**
     * Data rows written for the current table; reset to zero for each matching table and used for
     * flush cadence and, in JSON, comma placement.
     */
    int writeRowCount;
    private String htmlTableName;
    private CSVStrategy strategy;
    private Writer outputWriter;
    /**
     * 100 MiB, i.e. 104,857,600 bytes, compared against the UTF-8 size of cell text (CSV) or of
     * each JSON object's text, so delimiters, quotes and brackets are not counted.
     */
    private long maxFileSize = 100 * 1024 * 1024;

    public HtmlFileParser(String sourceFilePath, int rowsToProcess) {
        this.sourceFilePath = sourceFilePath;
        this.rowsToProcess = rowsToProcess;
        this.strategy = CSVStrategy.DEFAULT_STRATEGY;
    }

    public HtmlFileParser(String sourceFilePath) {
        this(sourceFilePath, -1);
    }

    /**
     * Names the table to convert and the destination; this class flushes the writer but never
     * closes it, so the caller owns it.
     */
    public void setHTMLTableNameForWriter(String htmlTableName, Writer outputWriter) {
        this.htmlTableName = htmlTableName;
        this.outputWriter = outputWriter;
    }

    public void setCSVStrategy(CSVStrategy strategy) {
        this.strategy = strategy;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * Lists table identifiers in document order using the same naming rule as the conversions, so
     * each entry can be passed to setHTMLTableNameForWriter; duplicate ids appear as duplicate
     * entries.
     */
    public List<String> getListOfTables() {
        List<String> tableNames = new ArrayList<>();
        try {
            NodeList htmlNodeList = this.initialiseParserAndGetNodeList();
            for (int i = 0; i < htmlNodeList.size(); i++) {
                TableTag tbl = (TableTag) htmlNodeList.elementAt(i);
                // An id that is present but empty wins over name and then falls back to the index,
                // so id="" name="t1" at index 2 yields "htmlTable_2".
                String tableName = tbl.getAttribute("id") != null ? tbl.getAttribute("id") : tbl.getAttribute("name");
                if (tableName == null || tableName.isEmpty()) {
                    // The index counts only tables kept by initialiseParserAndGetNodeList, so it
                    // matches the numbering the conversion methods use.
                    tableName = "htmlTable_".concat(String.valueOf(i));
                }
                tableNames.add(tableName);
            }
            return tableNames;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting tables list ::", e);
            // Failures from initialiseParserAndGetNodeList arrive here already wrapped and are
            // wrapped a second time.
            throw new ZFileParserException(ZFileParserErrorCodes.HTML_PARSER_FAILED, null, e, e.getMessage());
        }

    }

    /**
     * The loop does not stop at the first match, so two tables sharing an identifier are written
     * one after another to the same writer.
     */
    private void parseHTMLFileAndWriteToCSV() {
        try {
            NodeList htmlNodeList = this.initialiseParserAndGetNodeList();
            for (int i = 0; i < htmlNodeList.size(); i++) {
                TableTag tbl = (TableTag) htmlNodeList.elementAt(i);
                TableRow[] rowArr = tbl.getRows();
                String tableNameFromSource = tbl.getAttribute("id") != null ? tbl.getAttribute("id") : tbl.getAttribute("name");
                if (tableNameFromSource == null || tableNameFromSource.isEmpty()) {
                    tableNameFromSource = "htmlTable_".concat(String.valueOf(i));
                }
                // Exact, case-sensitive match; if nothing matches, nothing is written and no error
                // is raised. A null htmlTableName throws here once any table exists, and the catch
                // wraps it.
                if (htmlTableName.equals(tableNameFromSource)) {
                    CSVPrinter printer = new CSVPrinter(outputWriter);
                    printer.setStrategy(strategy);
                    this.writeRowCount = 0;
                    // When a th-based header was printed, writeRowDataForCSV starts at row 1 so
                    // the first row is not printed twice.
                    boolean headersWritten = this.writeHeadersForCSV(tbl, rowArr, printer);
                    // Row limit, e.g. rowsToProcess 10 on a 5-row table gives min(11, 5) = 5.
                    writeRowDataForCSV(rowArr, rowsToProcess != -1 ? Math.min(rowsToProcess + 1, rowArr.length) : rowArr.length, printer, headersWritten);
                    outputWriter.flush();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while parsing HTML file ::", e);
            throw new ZFileParserException(ZFileParserErrorCodes.HTML_PARSER_FAILED, null, e, e.getMessage());
        }
    }

    /**
     * Same table selection as the CSV path, but headers are gathered into a list that supplies the
     * keys of each row object.
     */
    private void parseHTMLFileAndWriteToJSON() {
        try {
            NodeList htmlNodeList = this.initialiseParserAndGetNodeList();
            for (int i = 0; i < htmlNodeList.size(); i++) {
                TableTag tbl = (TableTag) htmlNodeList.elementAt(i);
                TableRow[] rowArr = tbl.getRows();
                String tableNameFromSource = tbl.getAttribute("id") != null ? tbl.getAttribute("id") : tbl.getAttribute("name");
                if (tableNameFromSource == null || tableNameFromSource.isEmpty()) {
                    tableNameFromSource = "htmlTable_".concat(String.valueOf(i));
                }
                if (htmlTableName.equals(tableNameFromSource)) {
                    this.writeRowCount = 0;
                    List<String> jsonHeaderNodes = new ArrayList<>();
                    this.writeHeadersForJSON(tbl, rowArr, jsonHeaderNodes);
                    this.writeRowDataForJSON(rowArr, rowsToProcess != -1 ? Math.min(rowsToProcess + 1, rowArr.length) : rowArr.length, jsonHeaderNodes);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while parsing HTML file ::", e);
            throw new ZFileParserException(ZFileParserErrorCodes.HTML_PARSER_FAILED, null, e, e.getMessage());
        }
    }

    /**
     * A table matches only if no descendant at any depth is also a table, so of nested tables just
     * the innermost are kept; rss tags also match the filter, but the final class filter keeps
     * TableTag nodes only.
     */
    private NodeList initialiseParserAndGetNodeList() {
        try {
            Parser htmlParser = new Parser(sourceFilePath);
            NodeFilter nf = new TagNameFilter("table");
            nf = new AndFilter(nf, new NotFilter(new HasChildFilter(nf, true)));
            nf = new OrFilter(nf, new TagNameFilter("rss"));
            NodeList htmlNodeList;
            try {
                htmlNodeList = htmlParser.extractAllNodesThatMatch(nf);
            } catch (EncodingChangeException ece) {
                htmlParser.reset();
                htmlNodeList = htmlParser.parse(nf);
            }
            htmlNodeList.keepAllNodesThatMatch(new NodeClassFilter(TableTag.class));
            return htmlNodeList;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failure while initialising the Node list for HTML", e);
            throw new ZFileParserException(ZFileParserErrorCodes.HTML_PARSER_FAILED, null, e, e.getMessage());
        }
    }

    /**
     * Decodes only these eight named entities, in this order; others, such as numeric references,
     * stay as written. Because &amp; is handled first, "&amp;lt;" ends up as "<".
     */
    private String revertSpecialChars(String value) {
        value = value.replaceAll("&amp;", "&");
        value = value.replaceAll("&apos;", "'");
        value = value.replaceAll("&quot;", "\"");
        value = value.replaceAll("&ldquo;", "\"");
        value = value.replaceAll("&rdquo;", "\"");
        value = value.replaceAll("&lt;", "<");
        value = value.replaceAll("&gt;", ">");
        value = value.replaceAll("&nbsp;", " ");
        return value;
    }

    /**
     * Takes every th anywhere in the table as the header, not just those in the first row, and
     * only when the table has more than one row; a single-row table returns false and its row is
     * printed as data. The result tells the caller whether to skip row 0.
     */
    private boolean writeHeadersForCSV(TableTag tbl, TableRow[] rowArr, CSVPrinter printer) {
        if (rowArr.length > 1) {
            NodeList headerNodeList = new NodeList();
            NodeFilter headerFilter = new TagNameFilter("th");
            tbl.collectInto(headerNodeList, headerFilter);
            if (headerNodeList.size() > 0) {
                for (int hdr = 0; hdr < headerNodeList.size(); hdr++) {
                    String headerVal = this.revertSpecialChars(headerNodeList.elementAt(hdr).toPlainTextString().trim());
                    if (printer != null) {
                        printer.print(headerVal);
                    }
                }
                if (printer != null) {
                    printer.println();
                }
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same header rule as the CSV version, but leaves the list empty instead of returning a flag;
     * an empty list makes writeRowDataForJSON take its keys from row 0.
     */
    private void writeHeadersForJSON(TableTag tbl, TableRow[] rowArr, List<String> headers) {
        if (rowArr.length > 1) {
            NodeList headerNodeList = new NodeList();
            NodeFilter headerFilter = new TagNameFilter("th");
            tbl.collectInto(headerNodeList, headerFilter);
            if (headerNodeList.size() > 0) {
                for (int hdr = 0; hdr < headerNodeList.size(); hdr++) {
                    String headerVal = this.revertSpecialChars(headerNodeList.elementAt(hdr).toPlainTextString().trim());
                    headers.add(headerVal);
                }
            }
        }
    }

    /**
     * Writes one object per data row, keyed by header text in column order, with values passed
     * through FileParser.parseString.
     */
    private void writeRowDataForJSON(TableRow[] rowArr, int rowCount, List<String> headers) throws Exception {
        long bytesWritten = 0;
        outputWriter.write("[\n");
        for (int rc = 0; rc < rowCount; rc++) {
            TableRow tr = rowArr[rc];
            NodeList rowNodeList = new NodeList();
            NodeFilter rowfilter = new TagNameFilter("th");
            rowfilter = new OrFilter(rowfilter, new TagNameFilter("td"));
            tr.collectInto(rowNodeList, rowfilter);
            if (rc == 0 && !headers.isEmpty()) {
                continue; // skip headers if they are already processed
            }

            if (rc == 0 && headers.isEmpty()) {
                // No th headers, so the cells of row 0 become the keys.
                for (int i = 0; i < rowNodeList.size(); i++) {
                    String val = this.getValueOfCell(tr, rowNodeList, i);
                    if (!val.equals("z_continue")) {
                        headers.add(val);
                    }
                }
            } else {
                JSONOrderedObject jsonObject = new JSONOrderedObject();
                for (int child = 0; child < rowNodeList.size(); child++) {
                    String val = this.getValueOfCell(tr, rowNodeList, child);
                    // Cells past the last header are dropped, so a row of 5 cells under 3 headers
                    // yields 3 keys.
                    if (!val.equals("z_continue") && child < headers.size()) {
                        jsonObject.put(headers.get(child), FileParser.parseString(val));
                    }
                }

                String data = Objects.requireNonNull(jsonObject).toJSONString();
                outputWriter.write(data);
                long dataSize = data.getBytes("UTF-8").length;
                bytesWritten += dataSize;
                writeRowCount++;

                if (writeRowCount % rowsToFlush == 0) {
                    outputWriter.flush(); // Flush only periodically
                }
                // The check runs after the object is written, so the object that crosses the limit
                // is already in the output and the closing bracket is never written;
                // parseHTMLFileAndWriteToJSON wraps the IOException.
                if (bytesWritten >= maxFileSize) {
                    throw new IOException("File size exceeded the limit.");
                }
                // Counts on row 0 being a header: with rowCount 4, objects 1 and 2 are followed by
                // a comma, and object 3, where writeRowCount reaches 3, is not.
                if (writeRowCount != rowCount - 1) {
                    outputWriter.write(",\n");
                }
            }
        }
        outputWriter.write("\n]\n");
        outputWriter.flush();
    }


    /**
     * Prints each row's cells, then ends the record; a row whose cells were all skipped still
     * yields an empty record.
     */
    private void writeRowDataForCSV(TableRow[] rowArr, int rowCount, CSVPrinter printer, boolean headersWritten) throws Exception {
        long bytesWritten = 0;
        for (int rc = headersWritten ? 1 : 0; rc < rowCount; rc++) {
            TableRow tr = rowArr[rc];
            NodeList rowNodeList = new NodeList();
            NodeFilter rowfilter = new TagNameFilter("th");
            rowfilter = new OrFilter(rowfilter, new TagNameFilter("td"));
            tr.collectInto(rowNodeList, rowfilter);
            for (int child = 0; child < rowNodeList.size(); child++) {
                String val = this.getValueOfCell(tr, rowNodeList, child);
                if (!val.equals("z_continue")) {
                    printer.print(val);
                    // Only cell text is counted; separators, quoting and line breaks added by the
                    // printer are not.
                    long dataSize = val.getBytes("UTF-8").length;
                    bytesWritten += dataSize;
                }
            }
            printer.println();
            writeRowCount++;
            if (writeRowCount % rowsToFlush == 0) {
                outputWriter.flush(); // Flush only periodically
            }
            // Same post-write check as the JSON path; the row that crosses the limit is already
            // printed.
            if (bytesWritten >= maxFileSize) {
                throw new IOException("File size exceeded the limit.");
            }
        }
    }

    /**
     * Returns the trimmed, entity-decoded text of one cell, or the marker "z_continue" when the
     * cell's direct parent is not this row, which callers use to skip it; a cell whose own text is
     * exactly z_continue is skipped as well.
     */
    private String getValueOfCell(TableRow tr, NodeList rowNodeList, int childIndex) {
        TagNode tg = (TagNode) rowNodeList.elementAt(childIndex);
        Node parentNode = tg.getParent();
        IsEqualFilter iEqFilter = new IsEqualFilter(parentNode);
        // IsEqualFilter matches only the same node object, so only cells whose parent is tr itself
        // pass.
        if (!iEqFilter.accept(tr)) {
            return "z_continue";
        }
        String val = tg.toPlainTextString();
        return this.revertSpecialChars(val.trim());
    }

    /**
     * Both conversion entry points delegate to the private parse methods, and each reads the file
     * again from sourceFilePath.
     */
    @Override
    public void convertToCSV() {
        this.parseHTMLFileAndWriteToCSV();
    }

    @Override
    public void convertToJSON() {
        this.parseHTMLFileAndWriteToJSON();
    }


}
