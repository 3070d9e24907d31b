/*
 * Wraps a driver's ResultSetMetaData so that column type codes can be adjusted per credential:
 * getColumnType may rewrite one vendor-specific code to a standard JDBC type, and every other
 * method passes straight through to the wrapped object.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.datasource.sql.credential.SQLCredential;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class LocalDBLiveConnectResultSetMetaData implements ResultSetMetaData {

	/**
	 * Driver metadata that every call delegates to; it must be non-null before any method is used,
	 * as no method checks it.
	 */
	protected ResultSetMetaData rsmd = null;
	/**
	 * Decides whether type codes are rewritten and which database type they are compared against.
	 */
	protected SQLCredential sqlCred; 

	public LocalDBLiveConnectResultSetMetaData(ResultSetMetaData rsmd, SQLCredential sqlCred) {
		this.rsmd = rsmd;
		this.sqlCred = sqlCred;
	}

	@Override
	public int getColumnType(int i) throws SQLException {
		// With override off the driver's code is returned unchanged, and the database type is not
		// consulted at all.
		if(sqlCred.isOverrideRequired() == false) {
			return rsmd.getColumnType(i);
		}
		// Example: with override on and the credential matching the SQLServer type, a column
		// reported as -155 comes back as Types.TIMESTAMP (93); any other code, or any other
		// database type, is returned as the driver gave it.
		int colType = rsmd.getColumnType(i);
		// SQL Server vendor type -155 is reported as TIMESTAMP
		if(sqlCred.dbTypeEquals("SQLServer") && -155 == colType) {
			return Types.TIMESTAMP;
		}
		return colType;
	}

	@Override
	public int getColumnCount() throws SQLException {
		return rsmd.getColumnCount();
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		return rsmd.isAutoIncrement(column);
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		return rsmd.isCaseSensitive(column);
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		return rsmd.isSearchable(column);
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		return rsmd.isCurrency(column);
	}

	@Override
	public int isNullable(int column) throws SQLException {
		return rsmd.isNullable(column);
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		return rsmd.isSigned(column);
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		return rsmd.getColumnDisplaySize(column);
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		return rsmd.getColumnLabel(column);
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		return rsmd.getColumnName(column);
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		return rsmd.getSchemaName(column);
	}

	@Override
	public int getPrecision(int column) throws SQLException {
		return rsmd.getPrecision(column);
	}

	@Override
	public int getScale(int column) throws SQLException {
		return rsmd.getScale(column);
	}

	@Override
	public String getTableName(int column) throws SQLException {
		return rsmd.getTableName(column);
	}

	@Override
	public String getCatalogName(int column) throws SQLException {
		return rsmd.getCatalogName(column);
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		return rsmd.getColumnTypeName(column);
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		return rsmd.isReadOnly(column);
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		return rsmd.isWritable(column);
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		return rsmd.isDefinitelyWritable(column);
	}

	@Override
	public String getColumnClassName(int column) throws SQLException {
		return rsmd.getColumnClassName(column);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwrapping goes to the driver object, so it yields the driver's own implementation,
		// which lacks the getColumnType rewrite.
		return rsmd.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return rsmd.isWrapperFor(iface);
	}
}
