/*
 * Wraps a JDBC Connection held in dbConn and forwards most Connection calls to it unchanged, so
 * statements, metadata and other results come straight from the underlying driver. Subclasses must
 * set dbConn before use, because every forwarded call dereferences it. They can hook in through
 * connectionClosed, which runs after a successful close, and through opsBeforeNewConnection. They
 * can also replace the default cancellation methods, which report no support and do nothing.
 * close, setAutoCommit and the two-int setNetworkTimeout differ from the rest: they catch failures
 * and log them at INFO instead of throwing.
 */
package com.zoho.database.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DBConnection implements Connection
{
	private static final Logger LOGGER = Logger.getLogger(DBConnection.class.getName());
	/**
	 * This is the underlying driver connection. It is protected so subclasses can assign it; it
	 * stays null here, so any call made before then throws NullPointerException.
	 */
	protected Connection dbConn;

	/**
	 * Empty hook that close runs only after dbConn.close has returned normally; override it to
	 * release resources tied to this wrapper.
	 */
	protected void connectionClosed()
	{

	}

	/**
	 * Empty by default; subclasses override it to act on the given data source.
	 */
	protected void opsBeforeNewConnection(ZDataSource ds)
	{

	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return this.dbConn.isWrapperFor(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return this.dbConn.unwrap(iface);
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		this.dbConn.abort(executor);
	}

	@Override
	public void clearWarnings() throws SQLException {
		this.dbConn.clearWarnings();

	}

	@Override
	public final void close() {
		try {
			this.dbConn.close();
			connectionClosed();
		} catch (SQLException e) {
			LOGGER.log(Level.INFO, "Exception while closing the connection : {0}", e.getMessage());
		}
	}

	@Override
	public void commit() throws SQLException {
		this.dbConn.commit();

	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return this.dbConn.createArrayOf(typeName, elements);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return this.dbConn.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return this.dbConn.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return this.dbConn.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return this.dbConn.createSQLXML();
	}

	@Override
	public Statement createStatement() throws SQLException {
		// The statement comes from dbConn, so its getConnection reports the driver's connection,
		// not this wrapper.
		return this.dbConn.createStatement();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.dbConn.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return this.dbConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return this.dbConn.createStruct(typeName, attributes);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return this.dbConn.getAutoCommit();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Any Exception from the driver, SQLException included, is logged at INFO with its message
		// and swallowed. A caller that needs to know the mode took effect must read it back with
		// getAutoCommit.
		try {
			this.dbConn.setAutoCommit(autoCommit);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while setting autoCommit value : {0}", e.getMessage());
		}
	}

	@Override
	public String getCatalog() throws SQLException {
		return this.dbConn.getCatalog();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		this.dbConn.setCatalog(catalog);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return this.dbConn.getClientInfo();
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		this.dbConn.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return this.dbConn.getClientInfo(name);
	}

	@Override
	public int getHoldability() throws SQLException {
		return this.dbConn.getHoldability();
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		this.dbConn.setHoldability(holdability);
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return this.dbConn.getMetaData();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return this.dbConn.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException {
		return this.dbConn.getSchema();
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		this.dbConn.setSchema(schema);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return this.dbConn.getTransactionIsolation();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		this.dbConn.setTransactionIsolation(level);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return this.dbConn.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		this.dbConn.setTypeMap(map);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return this.dbConn.getWarnings();
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports the driver connection's state; close above changes it only when dbConn.close
		// succeeded.
		return this.dbConn.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return this.dbConn.isReadOnly();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		this.dbConn.setReadOnly(readOnly);
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return this.dbConn.isValid(timeout);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return this.dbConn.nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return this.dbConn.prepareCall(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.dbConn.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return this.dbConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// Prepared and callable statements likewise come unwrapped from dbConn.
		return this.dbConn.prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return this.dbConn.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return this.dbConn.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return this.dbConn.prepareStatement(sql, columnNames);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.dbConn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return this.dbConn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		this.dbConn.releaseSavepoint(savepoint);
	}

	@Override
	public void rollback() throws SQLException {
		this.dbConn.rollback();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		this.dbConn.rollback(savepoint);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		this.dbConn.setClientInfo(name, value);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		// This is the standard JDBC variant: the caller supplies the executor, and unlike the
		// two-int overload below, failures propagate.
		this.dbConn.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return this.dbConn.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return this.dbConn.setSavepoint(name);
	}

	/**
	 * Returns false, matching the empty cancelStatement below; a subclass that implements
	 * cancellation can override both.
	 */
	public boolean cancelStatementImplented()
	{
		return false;
	}

	/**
	 * Does nothing by default and never throws here despite its signature; subclasses can override
	 * it with a driver-specific kill.
	 */
	public void killConnection() throws SQLException
	{

	}

	public void cancelStatement()
	{

	}

	/**
	 * This overload differs from the JDBC one by its parameter types. It builds a new
	 * single-thread executor on each call and hands it to the driver with the timeout in
	 * milliseconds, so 30000 asks the driver to wait up to 30 seconds. Exceptions and other
	 * Throwables, Errors included, raised by that driver call are caught separately and logged at
	 * INFO. dbtype appears only in those log lines.
	 */
	public void setNetworkTimeout(int timeoutInMilliSeconds, int dbtype)
	{
		ExecutorService serv = Executors.newSingleThreadExecutor();
		try {
			this.dbConn.setNetworkTimeout(serv, timeoutInMilliSeconds);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while setting Network timeout for Connection for dbtype: {0}", dbtype);
		} catch (Throwable th) {
			LOGGER.log(Level.INFO, "Error while setting Network timeout for Connection for dbtype: {0}", dbtype);
		}
	}
}
