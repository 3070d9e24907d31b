package com.zoho.agent.datasource.sql.util;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.insert.CommonTableExpression;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.WithStatement;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.CSVUtil;
import com.zoho.agent.utils.AgentConstants;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.function.Predicate;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;

/** Utility methods related to SQL queries */
public class SQLUtil implements LocalDatabaseErrorCodes {

    /** Validate the Custom SQL query */
    public static void validateSelectQuery(String query, String dbType) {
        // Accepts only a plain SELECT, or a WITH statement whose common table expressions and
        // final query all pass the same check. Anything else throws ZRAgentException. One trailing
        // semicolon is stripped first, so "SELECT a FROM t;" is parsed as "SELECT a FROM t".
        try {
            SwisSQLAPI sSQLApi = new SwisSQLAPI();
            if (query.endsWith(";")) {
                query = query.substring(0, (query.length() - 1));
            }

            /*parse the sql query statement*/
            sSQLApi.setSQLString(query);
            SwisSQLStatement origSwisStmt = sSQLApi.parse();

            // Rejects a SELECT carrying a CREATE, FOR UPDATE or INTO part. Except for Cubrid, it
            // also rejects a SELECT with no FROM clause.
            Predicate<SelectQueryStatement> selectQueryValidator =
                    selectQueryStatement1 ->
                            selectQueryStatement1.getCreateStatement() != null
                                    || selectQueryStatement1.getForUpdateStatement() != null
                                    || selectQueryStatement1.getIntoStatement() != null
                                    || (!"Cubrid".equals(dbType)
                                    && selectQueryStatement1.getFromClause() == null);

            if (origSwisStmt instanceof SelectQueryStatement) {
                SelectQueryStatement origSelectQuery = (SelectQueryStatement) origSwisStmt;
                if (selectQueryValidator.test(origSelectQuery)) {
                    throw new ZRAgentException(INVALID_SQL_NOT_ALLOWED, null, null, query);
                }
            } else if (origSwisStmt instanceof WithStatement) {
                WithStatement withStatement = (WithStatement) origSwisStmt;
                // Each CTE body is checked as well as the final query.
                for (Object cte : withStatement.getCommonTableExpressionList()) {
                    SelectQueryStatement selectQueryStatement =
                            ((CommonTableExpression) cte).getSelectQueryStatement();
                    if (selectQueryValidator.test(selectQueryStatement)) {
                        throw new ZRAgentException(INVALID_SQL_NOT_ALLOWED, null, null, query);
                    }
                }

                SelectQueryStatement selectQueryStatement = withStatement.getWithSQS();
                if (selectQueryValidator.test(selectQueryStatement)) {
                    throw new ZRAgentException(INVALID_SQL_NOT_ALLOWED, null, null, query);
                }
            } else {
                // Any other statement kind, for example INSERT or DELETE, is reported as
                // INVALID_SQL.
                throw new ZRAgentException(INVALID_SQL, null, null, query);
            }
        } catch (ParseException pe) {
            throw new ZRAgentException(PARSE_FAILURE, null, pe, query);

        } catch (ConvertException ce) {
            throw new ZRAgentException(QUERY_CANNOT_BE_EXECUTED, null, ce, query);
        }
    }

    /**
     * Extracts colCount information from ResultSet
     *
     * @param rs ResultSet
     * @return number of columns
     * @throws SQLException on access errors
     */
    public static int getColCountFromRS(ResultSet rs) throws SQLException {
        return rs.getMetaData().getColumnCount();
    }

    /**
     * prepare columns names from resultset
     *
     * @param rs ResultSet
     * @param csvPrinter prepared csv printer instance
     * @throws Exception on access errors
     */
    public static void writeColumnName(ResultSet rs, CSVPrinter csvPrinter) throws Exception {
        ResultSetMetaData rsMetaData = rs.getMetaData();
        int colCount = getColCountFromRS(rs);
        // MAX_COLUMN_COUNT caps the result width, and exceeding it throws before any header label
        // is printed.
        int maxColCount =
                Integer.parseInt(AgentConstants.getAgentConfig().getProperty("MAX_COLUMN_COUNT"));
        if (colCount > maxColCount) {
            throw new ZRAgentException(
                    NUMBER_OF_FIELDS_EXCEEDS_SIZE,
                    new Object[] {maxColCount, colCount, ""},
                    null);
        }

        // JDBC column indexes are 1-based. Labels are printed, so aliases appear instead of
        // underlying column names.
        for (int i = 1; i <= colCount; i++) {
            csvPrinter.print(rsMetaData.getColumnLabel(i));
        }

        csvPrinter.println();
    }

    /**
     * prepare columns names from resultset metadata
     *
     * @param rsMetaData ResultSet metadata
     * @param colCount number of columns
     * @param csvPrinter prepared csv printer instance
     * @throws Exception on access errors
     */
    public static void writeColumnName(
            ResultSetMetaData rsMetaData, int colCount, CSVPrinter csvPrinter) throws Exception {
        // This overload trusts the caller's colCount and does not apply the MAX_COLUMN_COUNT
        // check.
        for (int i = 1; i <= colCount; i++) {
            csvPrinter.print(rsMetaData.getColumnLabel(i));
        }

        csvPrinter.println();
    }

    /**
     * prepares a sample csv string with at most 150 records from the given result set
     *
     * @param rs ResultSet instance for the given query
     * @return samplecsvstring
     * @throws Exception on access errors
     */
    public static String createCSVString(ResultSet rs) throws Exception {
        StringWriter sw = new StringWriter();
        try (Writer writer = new BufferedWriter(sw)) {
            CSVPrinter csvPrinter = new CSVPrinter(writer);
            csvPrinter.setStrategy(
                    CSVUtil.getCSVStrategy(',', '"', CSVStrategy.COMMENTS_DISABLED));

            // The header is written first, so the column-count limit is enforced before any row is
            // read.
            writeColumnName(rs, csvPrinter);

            int colCount = getColCountFromRS(rs);

            // get column types from ResultSet and store them in an array
            Integer[] colTypes = getColumnTypesFromRS(rs);

            // Row output stops after 150 rows, or earlier once the StringWriter buffer holds more
            // than SAMPLEDATASIZE characters. That size check runs after each row.
            int count = 0;
            int maxsize =
                    Integer.parseInt(AgentConstants.getAgentConfig().getProperty("SAMPLEDATASIZE"));
            while (rs.next() && count < 150) {
                CSVUtil.writeRecordInFile(colCount, colTypes, csvPrinter, rs);
                csvPrinter.println();
                count++;
                if (sw.getBuffer().length() > maxsize) {
                    break;
                }
            }
            return sw.getBuffer().toString();
        }
    }

    /**
     * Get Column types from Resultset metadata
     *
     * @param rs ResultSet instance for the given query
     * @return column types
     * @throws SQLException on access errors
     */
    public static Integer[] getColumnTypesFromRS(ResultSet rs) throws SQLException {
        int colCount = getColCountFromRS(rs);
        // The array is sized colCount + 1 and filled from index 1 so slots line up with 1-based
        // JDBC indexes, and index 0 stays null. For example, 3 columns give an array of length 4
        // with slots 1 to 3 set.
        Integer[] colTypes = new Integer[colCount + 1];
        for (int c = 1; c <= colCount; c++) {
            colTypes[c] = rs.getMetaData().getColumnType(c);
        }

        return colTypes;
    }

    /**
     * Get Column types from Resultset metadata
     *
     * @param resultSetMetaData metadata of query
     * @param colCount number of columns
     * @return column types
     * @throws SQLException on access errors
     */
    public static Integer[] getColumnTypesFromRS(ResultSetMetaData resultSetMetaData, int colCount)
            throws SQLException {
        // Same 1-based layout as the ResultSet overload, but using the caller's colCount.
        Integer[] colTypes = new Integer[colCount + 1];
        for (int c = 1; c <= colCount; c++) {
            colTypes[c] = resultSetMetaData.getColumnType(c);
        }

        return colTypes;
    }
}
