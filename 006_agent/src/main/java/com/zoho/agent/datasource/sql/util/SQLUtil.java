/*
 * Helpers for running user-supplied SQL and turning JDBC results into CSV text.
 * validateSelectQuery parses a query with SwisSQL and accepts only a plain SELECT. The other
 * methods read column labels and types from result metadata and write a header row and sample rows
 * through a CSVPrinter, with limits from agent config on the column count and on the sample size.
 */
package com.zoho.agent.datasource.sql.util;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.CSVUtil;
import com.zoho.agent.utils.AgentConstants;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;

public class SQLUtil implements LocalDatabaseErrorCodes{

	/**
	 * This is a static check with no database access. Every rejection becomes a ZRAgentException
	 * carrying the original query text.
	 */
	public static void validateSelectQuery(String query, String dbType){
		try {
			SwisSQLAPI sSQLApi = new SwisSQLAPI();
			// Only one trailing semicolon is removed, so "select 1;;" still keeps a semicolon.
			if(query.endsWith(";")) {
				query = query.substring(0, query.length()-1);
			}
			sSQLApi.setSQLString(query);
			SwisSQLStatement origSwisStmt = sSQLApi.parse();

			// Any statement type other than a select, such as an update or a delete, is rejected
			// before the clause checks.
			if(!(origSwisStmt instanceof SelectQueryStatement)) {
				throw new ZRAgentException(INVALID_SQL,null,null,query);
			}
			SelectQueryStatement origSelectQuery = (SelectQueryStatement)origSwisStmt;
			// A SELECT that creates a table, locks rows FOR UPDATE or selects INTO a target is
			// refused, as is one with no FROM clause.
			if(origSelectQuery.getCreateStatement() != null || origSelectQuery.getForUpdateStatement() != null || origSelectQuery.getIntoStatement() != null || ("Cubrid".equals(dbType) ? false: origSelectQuery.getFromClause() == null)) { //Cubrid executes queries without a FROM clause (e.g. Select 1), so the FROM clause check is skipped for it.
				throw new ZRAgentException(INVALID_SQL_NOT_ALLOWED,null,null,query);
			}
		} catch (ParseException pe) {
			throw new ZRAgentException(PARSE_FAILURE,null,pe,query);
		} catch (ConvertException ce) {
			throw new ZRAgentException(QUERY_CANNOT_BE_EXECUTED,null,ce,query);
		}
	}

	public static int getColCountFromRS(ResultSet rs) throws SQLException {
		return rs.getMetaData().getColumnCount();
	}

	/**
	 * Enforces MAX_COLUMN_COUNT before writing anything. For example, with a maximum of 500, a
	 * 600-column result throws with the arguments 500, 600 and an empty string. Column labels are
	 * used, so aliases from the query become the headers.
	 */
	public static void writeColumnName(ResultSet rs, CSVPrinter csvPrinter) throws Exception {
		ResultSetMetaData rsMetaData = rs.getMetaData();
		int colCount = getColCountFromRS(rs);
		// Validating the no of columns that has to be fetched from the driver
		int maxColCount=Integer.parseInt(AgentConstants.getAgentConfig().getProperty("MAX_COLUMN_COUNT")); //No I18n
		if(colCount>maxColCount){
			throw new ZRAgentException(NUMBER_OF_FIELDS_EXCEEDS_SIZE, new Object[]{maxColCount, colCount, ""} ,null);
		}
		for(int i=1;i<=colCount; i++) {
			csvPrinter.print(rsMetaData.getColumnLabel(i));
		}
		csvPrinter.println();
	}

	/**
	 * This overload does not check the column limit, so callers that need it must apply it
	 * themselves.
	 */
	public static void writeColumnName(ResultSetMetaData rsMetaData,int colCount,CSVPrinter csvPrinter) throws Exception {
		for(int i=1;i<=colCount; i++) {
			csvPrinter.print(rsMetaData.getColumnLabel(i));
		}
		csvPrinter.println();
	}

	/**
	 * Builds an in-memory CSV sample: a header row, then at most 150 data rows. It stops earlier
	 * once the text passes SAMPLEDATASIZE characters.
	 */
	public static String createCSVString(ResultSet rs) throws Exception{
		try(
				StringWriter sw = new StringWriter ();
				BufferedWriter writer = new BufferedWriter (sw);
				) {
			CSVPrinter csvPrinter = new CSVPrinter (writer);
			csvPrinter.setStrategy(CSVUtil.getCSVStrategy(','/*delimeter*/,'"'/*encapsulator*/,CSVStrategy.COMMENTS_DISABLED));
			writeColumnName(rs, csvPrinter);
			int colCount = getColCountFromRS(rs);
			Integer[] colTypes=getColumnTypesFromRS(rs);
			int count=0;
			int maxsize=Integer.parseInt(AgentConstants.getAgentConfig().getProperty("SAMPLEDATASIZE"));
			// The row limit is tested after rs.next(), so reaching 150 rows also advances the
			// cursor one row past the last written row.
			while(rs.next() && count<150) {
				CSVUtil.writeRecordInFile(colCount, colTypes, csvPrinter, rs);
				csvPrinter.println();    		
				count++;
				// The size check runs after a row is written. With a limit of 1000 and a buffer at
				// 990, a 50-character row is kept, and the sample ends at about 1040 characters.
				if(sw.getBuffer().length() > maxsize) {
					break;
				}
			}
			return sw.getBuffer().toString();
		}
	}

	/**
	 * Returns an array indexed from 1 to match JDBC column numbers. Slot 0 is left null, so a
	 * 3-column result gives an array of length 4.
	 */
	public static Integer[] getColumnTypesFromRS(ResultSet rs) throws SQLException {
		int colCount = getColCountFromRS(rs);
		Integer[] colTypes = new Integer[colCount + 1];
		for (int c = 1; c <= colCount; c++) {
			colTypes[c]=rs.getMetaData().getColumnType(c);
		}
		return colTypes;
	}

	/**
	 * Same 1-based layout as the overload above, but it uses metadata and a column count the
	 * caller has already fetched.
	 */
	public static Integer[] getColumnTypesFromRS(ResultSetMetaData resultSetMetaData,int colCount) throws SQLException {
		Integer[] colTypes = new Integer[colCount + 1];
		for (int c = 1; c <= colCount; c++) {
			colTypes[c]=resultSetMetaData.getColumnType(c);
		}
		return colTypes;
	}
}
