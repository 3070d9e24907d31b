/*
 * Writes one JDBC result-set row into a CSVPrinter and turns each column into text according to
 * its SQL type code. It also builds CSV strategies from delimiter, quote and comment characters. A
 * null column value becomes an empty field in every branch.
 */
package com.zoho.agent.framework;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;

public class CSVUtil implements DBConstants, LocalDatabaseErrorCodes
{
    public static CSVStrategy getCSVStrategy(final char constDelim, final char constQuote, final char constComment) {
        return new CSVStrategy(constDelim, constQuote, constComment);
    }

    /**
     * colTypes is read at indexes 1 to colCount to match JDBC's 1-based columns, so it needs at
     * least colCount+1 entries and slot 0 is never read. A null entry fails on unboxing. The
     * method prints the fields but never ends the record.
     */
    public static void writeRecordInFile(final int colCount, final Integer[] colTypes, final CSVPrinter csvPrinter, final ResultSet rs) throws Exception {
        for (int i = 1; i <= colCount; ++i) {
            final int type = colTypes[i];
            // These are java.sql.Types codes: 12 is VARCHAR, 93 is TIMESTAMP, 91 is DATE, and -2
            // and -3 are BINARY and VARBINARY.
            if (type == 12) {
                String strData = rs.getString(i);
                strData = ((strData == null) ? "" : strData);
                csvPrinter.print(strData);
            }
            else if (type == 93) {
                String formattedDate;
                final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                try {
                    final Timestamp t = rs.getTimestamp(i);
                    formattedDate = ((t == null) ? "" : df.format(t));
                }
                catch (Exception ex) {
                    final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    formattedDate = ((rs.getString(i) == null) ? "" : df.format(formatter.parse(rs.getString(i))));
                }
                csvPrinter.print(formattedDate);
            }
            else if (type == 91) {
                String formattedDate;
                final DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                try {
                    final Date t = rs.getDate(i);
                    formattedDate = ((t == null) ? "" : df.format(t));
                }
                catch (Exception ex) {
                    final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    formattedDate = ((rs.getString(i) == null) ? "" : df.format(formatter.parse(rs.getString(i))));
                }
                csvPrinter.print(formattedDate);
            }
            else if (type == -2 || type == -3) {
                String strData = "";
                final byte[] data = rs.getBytes(i);
                if (data != null) {
                    final StringBuilder sb = new StringBuilder();
                    for (final byte b : data) {
                        // Each byte prints as two hex digits, with negatives taken as unsigned, so
                        // the bytes {0x0A, -1} give 0aff and then the field 0x0AFF.
                        sb.append(String.format("%02x", b));
                    }
                    strData = "0x" + sb.toString().toUpperCase();
                }
                csvPrinter.print(strData);
            }
            else {
                final Object obj = rs.getObject(i);
                csvPrinter.print((obj == null) ? "" : obj.toString());
            }
        }
    }
}
