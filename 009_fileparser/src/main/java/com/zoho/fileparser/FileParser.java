package com.zoho.fileparser;

import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.io.File;
import java.math.BigDecimal;

import org.apache.tika.Tika;

/**
 * A parser that converts one file format to CSV or to JSON.
 */
public interface FileParser {

    void convertToCSV() throws Exception;

    void convertToJSON() throws Exception;

    /**
     * Gives the JSON value of a cell text: a Long, a BigDecimal or a Boolean when the text is exactly that value written out, else the text itself.
     *
     * @param value the text of a cell
     * @return the typed value
     */
    static Object parseString(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf(value);
        }
        char first = value.charAt(0);
        if (first != '-' && (first < '0' || first > '9')) {
            return value;
        }
        try {
            Long longValue = Long.valueOf(value);
            return longValue.toString().equals(value) ? longValue : value;
        } catch (NumberFormatException e) {
            // not a whole number
        }
        try {
            BigDecimal decimalValue = new BigDecimal(value);
            return decimalValue.toString().equals(value) ? decimalValue : value;
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Detects the type of the file from its name and content: "SAS", "SPSS", "XLS" or "XLSX".
     *
     * @param filePath the path of the file
     * @return the file type
     * @throws Exception if the file cannot be read, or its type is none of those
     */
    static String getMIMEFileTypeFromFilePath(String filePath) throws Exception {
        String mimeType = new Tika().detect(new File(filePath));
        switch (mimeType) {
            case "application/x-sas-data":
                return "SAS";
            case "application/x-spss-sav":
                return "SPSS";
            case "application/vnd.ms-excel":
                return "XLS";
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
            case "application/x-tika-ooxml":
                return "XLSX";
            default:
                throw new ZFileParserException(ZFileParserErrorCodes.UNABLE_TO_DETECT_FILETYPE, new Object[]{mimeType}, null);
        }
    }
}
