/*
 * Checks with the SwisSQL parser that a user query is a read-only SELECT, optionally inside WITH,
 * and turns JDBC result sets into CSV text. The CSV path reads the column count and labels from
 * ResultSetMetaData, checks the count against the configured column limit, then writes sample rows
 * through CSVUtil using the column types gathered here. The column, sample-size and row limits
 * come from AgentConfigCache.
 */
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
import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.function.Predicate;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;

public class SQLUtil implements LocalDatabaseErrorCodes {

	
	public static void validateSelectQuery(String query, String dbType) {
		try {
			SwisSQLAPI sSQLApi = new SwisSQLAPI();
			// Only one trailing semicolon is removed; a query ending in ";;" keeps one and reaches
			// the parser with it.
			if(query.endsWith(";")) {
				query=query.substring(0,query.length()-1);
			}
			sSQLApi.setSQLString(query);
			SwisSQLStatement origSwisStmt = sSQLApi.parse();
			// A SELECT is rejected if it has CREATE, FOR UPDATE or INTO parts, or has no FROM
			// clause unless dbType is exactly "Cubrid"; for example "SELECT 1" fails for every
			// other type.
			Predicate<SelectQueryStatement> selectQueryValidator = p -> p.getCreateStatement() != null
					|| p.getForUpdateStatement() != null || p.getIntoStatement() != null
					|| (!"Cubrid".equals(dbType) && p.getFromClause() == null);

			if(origSwisStmt instanceof SelectQueryStatement) {
				SelectQueryStatement origSelectQuery = (SelectQueryStatement)origSwisStmt;
				if(selectQueryValidator.test(origSelectQuery)) {

					throw new ZRAgentException(INVALID_SQL_NOT_ALLOWED, (Object[])null,(Exception)null,query);
				}
			} else if (origSwisStmt instanceof WithStatement) {
				WithStatement withStatement = (WithStatement )origSwisStmt;
				// Every common table expression, and then the main SELECT of the WITH, is checked
				// with the same rules.
				for(Object cte:withStatement.getCommonTableExpressionList()) {
					SelectQueryStatement selectQueryStatement = ((CommonTableExpression)cte).getSelectQueryStatement();
					if(selectQueryValidator.test(selectQueryStatement)) {
						throw new ZRAgentException(INVALID_SQL_NOT_ALLOWED, (Object[])null,(Exception)null,query);
					}
				}
				if (selectQueryValidator.test(withStatement.getWithSQS())) {
					throw new ZRAgentException(INVALID_SQL_NOT_ALLOWED, (Object[])null,(Exception)null,query);
				}
			}else {
				// Any statement that is neither a SELECT nor a WITH is reported as invalid SQL.
				throw new ZRAgentException(INVALID_SQL, (Object[])null,(Exception)null,query);
			}

		} catch (ParseException pe) {
			// Parser errors and conversion errors map to separate error codes, each carrying the
			// query text.
			throw new ZRAgentException(PARSE_FAILURE, (Object[])null, pe,query);
		} catch (ConvertException ce) {
			throw new ZRAgentException(QUERY_CANNOT_BE_EXECUTED, (Object[])null, ce,query);
		}

	}
	

	public static int getColCountFromRS(ResultSet rs) throws SQLException {
		return rs.getMetaData().getColumnCount();
	}
	

	public static void writeColumnName(ResultSet rs, CSVPrinter csvPrinter)
			throws Exception {
		ResultSetMetaData rsMetaData = rs.getMetaData();
		int colCount = getColCountFromRS(rs);
		// The header is refused when the result has more columns than MAX_COLUMN_COUNT; with a
		// limit of 500 and 620 columns, the error gets the arguments 500, 620 and an empty string.
		int maxColCount = Integer.parseInt(AgentConfigCache.getConfigProperty("MAX_COLUMN_COUNT"));
		if(colCount > maxColCount){
			throw new ZRAgentException(NUMBER_OF_FIELDS_EXCEEDS_SIZE, new Object[]{maxColCount, colCount, ""} , (Exception) null);
		}
		// JDBC column indexes start at 1, so the loop runs from 1 to colCount and prints the
		// labels as one CSV row.
		for (int i = 1; i <= colCount; i++) {
				csvPrinter.print(rsMetaData.getColumnLabel(i));
		}
		csvPrinter.println();
	}

	/**
	 * Writes the header from metadata the caller already holds, without the MAX_COLUMN_COUNT
	 * check.
	 */
	public static void writeColumnName(ResultSetMetaData rsMetaData ,int colCount,CSVPrinter csvPrinter)
			throws Exception {
		for (int i = 1; i <= colCount; i++) {
			csvPrinter.print(rsMetaData.getColumnLabel(i));
		}
		csvPrinter.println();
	}
	
	
	/**
	 * Builds a sample CSV of at most 150 data rows after the header, stopping earlier once the
	 * StringWriter's content exceeds SAMPLEDATASIZE characters.
	 */
	public static String createCSVString(ResultSet rs) throws Exception {
		StringWriter sw = new StringWriter();
		try(Writer writer = new BufferedWriter(sw)) {
			CSVPrinter csvPrinter = new CSVPrinter(writer);
			csvPrinter.setStrategy(CSVUtil.getCSVStrategy(',', '"', CSVStrategy.COMMENTS_DISABLED));
			SQLUtil.writeColumnName(rs, csvPrinter);
			int colCount = SQLUtil.getColCountFromRS(rs);
			Integer[] colTypes = SQLUtil.getColumnTypesFromRS(rs);
			int count = 0;
			int maxsize = Integer.parseInt(AgentConfigCache.getConfigProperty("SAMPLEDATASIZE"));
			while (rs.next() && count < 150) {
				CSVUtil.writeRecordInFile(colCount, colTypes, csvPrinter, rs);
				csvPrinter.println();
				count++;
				// The size check runs after a row is written, so the result can exceed maxsize by
				// the row that crossed it.
				if(sw.getBuffer().length() > maxsize)
				{
					break;
				}
			}
			return sw.getBuffer().toString();
		}
	}
	/**
	 * The array has colCount + 1 slots and leaves index 0 null so java.sql.Types codes line up
	 * with 1-based column indexes; three columns give [null, t1, t2, t3].
	 */
	public static Integer[] getColumnTypesFromRS(ResultSet rs) throws SQLException {
		int colCount = SQLUtil.getColCountFromRS(rs);
		Integer[] colTypes = new Integer[colCount + 1];
		for (int c = 1; c <= colCount; c++) {
			colTypes[c] = rs.getMetaData().getColumnType(c);
		}
		return colTypes;
	}

	
	/**
	 * Same layout as above, built from metadata and a count the caller supplies; colCount must not
	 * exceed the metadata's column count.
	 */
	public static Integer[] getColumnTypesFromRS(ResultSetMetaData resultSetMetaData ,int colCount) throws SQLException {
		Integer[] colTypes = new Integer[colCount + 1];
		for (int c = 1; c <= colCount; c++) {
			colTypes[c] = resultSetMetaData.getColumnType(c);
		}
		return colTypes;
	}

	
}
