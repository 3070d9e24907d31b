/*
 * Wraps one SQL credential in a stateful JDBC helper that opens a connection on demand, runs
 * metadata lookups and queries, and returns results as live result sets, cached row sets, JSON,
 * CSV or an upload response. The connection, statement, callable statement and result set are
 * instance fields shared by every method, so each query or lookup overwrites rs and the close
 * helpers release whatever is currently held. Query paths call setConnection, then executeQuery,
 * which turns auto-commit off and fills rs, then read rs and close in a finally block. Connection
 * failures are translated into ZRAgentException codes by setConnection and
 * sqlExceptionDuringConnection.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.datasource.sql.util.SQLUtil;
import com.zoho.agent.datasource.sql.util.SelectQuery;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;
import com.zoho.database.error.ZDBConnectorError;
import com.zoho.database.error.ZDBConnectorException;
import com.zoho.database.jdbc.DirectJDBCConnection;
import com.zoho.database.jdbc.SSHTunneledConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing LocalDatabaseErrorCodes lets the error codes used below
 * (CONNECTION_ESTABLISH_ERROR, UNKNOWN_DBHOST_ERROR and others) be named without qualification.
 */
public class SQLSource implements LocalDatabaseErrorCodes {

  private static final Logger LOGGER = Logger.getLogger(SQLSource.class.getName());

  private final SQLCredential sqlCredential;
  /**
   * Read once from the agent config and false unless the key is set; when true, every close and
   * the commit check skip the isClosed() call and act directly.
   */
  private final boolean isJre6BelowSupported;

  /**
   * These four handles are reused by every call on the instance; a new query or metadata lookup
   * replaces rs, so only the latest result set is released by closeResultSet or closeConnection.
   */
  private Statement stmt = null;
  private CallableStatement callableStatement = null;
  private ResultSet rs = null;
  private Connection connection = null;
  private String catalog = null;
  /**
   * The flag separates a catalog that was fetched and is null from one not fetched yet, so
   * getCatalog asks the driver at most once per instance.
   */
  private boolean isCatalogFetched = false;

  /**
   * Private, so getInstance is the only way to build one; each call yields a fresh instance with
   * its own connection state.
   */
  private SQLSource(SQLCredential sqlCredential) {
    this.isJre6BelowSupported = Boolean.parseBoolean(AgentConstants.getAgentConfig().
          getProperty("ENABLE_JRE_6_BELOW_BACKWARD_COMPATABILITY","false"));
    this.sqlCredential = sqlCredential;
  }

  public static SQLSource getInstance(SQLCredential sqlCredential) {
    return new SQLSource(sqlCredential);
  }

  /**
   * Opens or reuses the connection first, then caches the driver's catalog; errors are logged and
   * rethrown unchanged.
   */
  public final String getCatalog() throws Exception {
    try {
      setConnection();
      if (!isCatalogFetched) {
        catalog = connection.getCatalog();
        isCatalogFetched = true;
      }

      return catalog;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error occurred while getting catalog", e);
      throw e;
    }
  }

  /**
   * Later checks overwrite earlier ones, so the schema pattern comes from the schema name over the
   * database name over the upper-cased user name, and the catalog comes from the catalog name over
   * the database name. Example: with user "scott" and both the user-name and schema-name flags
   * set, "SCOTT" is replaced by getSchemaName(). Reads connection without calling setConnection,
   * so the caller must have opened it.
   */
  public final ResultSet getTablesFromConnection(String databaseName, boolean catalogToUpper) throws Exception {
    SQLCredential sqlCre = getSQLCredential();
    String catalog = null;
    String schemaPattern = null;

    if (sqlCre.sendUserNameForTableList()) {
      schemaPattern = sqlCre.getUserName().toUpperCase();
    }

    if (sqlCre.sendDbNameAsSchemaPatternForTableList()) {
      schemaPattern = databaseName;
    }
    
    if (sqlCre.sendSchemaNameForTableList()) {
          schemaPattern = sqlCre.getSchemaName();
    }

    if (sqlCre.sendDbNameAsCatalogTableList()) {
      catalog = catalogToUpper ? databaseName.toUpperCase() : databaseName;
    }

    if (sqlCre.sendCatalogNameForTableList()) {
      catalog = sqlCre.getCatalogName();
    }

    // A null table name pattern asks for every table; the result is kept in rs so the close
    // helpers release it.
    rs = connection.getMetaData()
          .getTables(catalog, schemaPattern, null, sqlCre.getTypeArgs());
    return rs;
  }



  /**
   * Method to return JSON Array from metadata strings and Resultset
   *
   * @param finalStr Serialised string for Resultset generated using {@link #getSerializedStrForResultSet} method
   * @param respStrName Key name for metadata string in JSON Array
   * @param rs Resultset object
   * @return JsonArray
   * @throws Exception
   */
  public JSONArray getBatchAsJsonArray(String finalStr, String respStrName, ResultSet rs) throws Exception {
    JSONArray jsonArr = new JSONArray();
    int paramLen = finalStr.length();
    int strSize = 0;
    int index = 0;
    // Splitting serialised string into batches of 1000000 characters
    while ((paramLen - strSize) > 1000000) {
      String strBatch = finalStr.substring(strSize, strSize + 1000000);
      strSize = strSize + 1000000;
      JSONObject finalRes = new JSONObject()
            .put(respStrName + index, strBatch);
      jsonArr.put(finalRes);
      index++;
    }
    jsonArr.put(new JSONObject()
          .put(respStrName + index, finalStr.substring(strSize, paramLen))
          .put("RESULTSET", rs));
    return jsonArr;
  }

  /**
   * Serializes the resultset, deflates it and returns it Base64 encoded
   *
   * @param resultset Resultset object
   * @return Encoded string of the serialised data
   */
  public String getSerializedStrForResultSet(ResultSet resultset) {

    // Serializes through ObjectOutputStream into a DeflaterOutputStream into memory; IOExceptions
    // are only logged, so the method never throws and encodes whatever bytes reached the buffer.
    ByteArrayOutputStream baOs = new ByteArrayOutputStream();
    ObjectOutputStream oos = null;

    try {
      DeflaterOutputStream defOutputStr = new DeflaterOutputStream(baOs);
      oos = new ObjectOutputStream(defOutputStr);
      oos.writeObject(resultset);
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "Error occurred while serializing the object", e);
    } finally {
      try {
        if (oos != null) {
            // Closing oos also closes the deflater, which writes its remaining compressed bytes;
            // this must happen before toByteArray below or the output would lack them.
            oos.close();
        }
        baOs.close();
      } catch (IOException e) {
        LOGGER.log(Level.SEVERE, "Error occurred while closing the stream", e);
      }
    }

    String paramRes = Base64.getEncoder().encodeToString(baOs.toByteArray());
    return paramRes;
  }
  
 /**
  * Needs an open connection; the returned row set is a copy, while stmt and rs keep the live
  * objects until a close helper runs.
  */
 public final ResultSet getResultSetFromQuery(String sqlQuery) throws Exception {
    stmt = connection.createStatement();
    rs = stmt.executeQuery(sqlQuery);
    return getCachedRowSetFromResultSet(rs, false);
  }
 
  /**
   * The raw result is wrapped in LocalDBLiveConnectResultSetAdapter before populate, so the row
   * set copies rows as the adapter presents them; populate reads all rows into memory.
   */
  public ResultSet getCachedRowSetFromResultSet(ResultSet result, boolean isFromGetMetaData) throws Exception {
    CachedRowSet rowSetObj = RowSetProvider.newFactory().createCachedRowSet();
    result = new LocalDBLiveConnectResultSetAdapter(result, sqlCredential, isFromGetMetaData);
    rowSetObj.populate(result);
    return rowSetObj;
  }
  
  public boolean isOdbcConnection() {
	  // Exact, case-sensitive match against the credential's database type; setConnection uses the
	  // same two strings to skip opening a JDBC connection.
	  return getSQLCredential().getDatabaseType().equals("ODBC CONNECTION");
  }
  
  public boolean isOledbConnection() {
	  return getSQLCredential().getDatabaseType().equals("OLEDB CONNECTION");
  }

  public final ResultSet getImportKeys(DBModule dbModule, DBDataSource dbDataSource) throws Exception {
    // Unlike the live-connect lookups, this opens the connection itself and passes the cached
    // catalog from getCatalog.
    setConnection();
    rs = connection.getMetaData().getImportedKeys(getCatalog(), dbModule.getSchemaName(), dbModule.getTableName());
    return rs;
  }

  public final ResultSet getTablesForLiveConnect(JSONObject param) throws Exception {
    // For each key, a missing or JSON-null value (isNull covers both) becomes a null argument,
    // which leaves that part of the search unrestricted.
    rs = connection.getMetaData().getTables((param.isNull("CATALOG"))? null: param.getString("CATALOG"),
          (param.isNull("SCHEMAPATTERN"))? null: param.getString("SCHEMAPATTERN"),
          (param.isNull("TABLENAMEPATTERN"))? null: param.getString("TABLENAMEPATTERN"),
          getSQLCredential().getTypeArgs());
    return rs;
  }

  public final String getMetaForODBCLiveConnect(JSONObject param, DBDataSource dataSource) throws Exception {
    return new ODBCLiveConnectResponseProvider(this, dataSource).getMetaData(param);
  }

  public final ResultSet getColumnForLiveConnect(JSONObject param) throws Exception {
    // Same null mapping as the table lookup, with a fourth filter for column names; the connection
    // must already be open.
    rs = connection.getMetaData().getColumns((param.isNull("CATALOG"))? null: param.getString("CATALOG"),
          (param.isNull("SCHEMAPATTERN"))? null: param.getString("SCHEMAPATTERN"),
          (param.isNull("TABLENAMEPATTERN"))? null: param.getString("TABLENAMEPATTERN"),
          (param.isNull("COLUMNNAMEPATTERN"))? null: param.getString("COLUMNNAMEPATTERN"));
    return rs;
  }

  public final ResultSet getImportKeysForLiveConnect(JSONObject param) throws Exception {
    rs = connection.getMetaData().getImportedKeys((param.isNull("CATALOG"))? null: param.getString("CATALOG"),
          (param.isNull("SCHEMAPATTERN"))? null: param.getString("SCHEMAPATTERN"),
          (param.isNull("TABLENAMEPATTERN"))? null: param.getString("TABLENAMEPATTERN"));
    return rs;
  }

  public final ResultSet getExportKeysForLiveConnect(JSONObject param) throws Exception {
    rs = connection.getMetaData().getExportedKeys((param.isNull("CATALOG"))? null: param.getString("CATALOG"),
          (param.isNull("SCHEMAPATTERN"))? null: param.getString("SCHEMAPATTERN"),
          (param.isNull("TABLENAMEPATTERN"))? null: param.getString("TABLENAMEPATTERN"));
    return rs;
  }

  public final ResultSet getPrimaryKeysForLiveConnect(JSONObject param) throws Exception {
    rs = connection.getMetaData().getPrimaryKeys((param.isNull("CATALOG"))? null: param.getString("CATALOG"),
          (param.isNull("SCHEMAPATTERN"))? null: param.getString("SCHEMAPATTERN"),
          (param.isNull("TABLENAMEPATTERN"))? null: param.getString("TABLENAMEPATTERN"));
    return rs;
  }

  private void checkAndCommit() throws SQLException {
    // A non-null callableStatement means a stored procedure ran through executeQuery, which turned
    // auto-commit off, so its work stays in the open transaction unless committed here.
    if (callableStatement != null) {
      if ((isJre6BelowSupported || !callableStatement.isClosed()) &&
            Boolean.parseBoolean(AgentConstants.getAgentConfig().getProperty("STOREDPROCCANCOMMIT"))) {
        connection.commit();
      }
    }
  }

  public JSONObject executeQueryAndUploadData(String query, Map<String, String> importParams,
                                              ZRCredential zrCredential, String dbType, String reportsTableName,
                                              Long objId, String importType, boolean skipValidatingQuery,
                                              DBModule.ModuleType moduleType, String taskId, String serverHost)
        throws Exception {
    // Seeded with OBJID and IMPORTTYPE so every outcome, success or failure, identifies the
    // object; failures add STATUS 2 and a REASON key, and the connection is always closed in
    // finally.
    JSONObject response = new JSONObject()
          .put("OBJID", objId)
          .put("IMPORTTYPE", importType);

    try {
      setConnection();
      executeQuery(query, DBConstants.getQueryTimeOut(), dbType, skipValidatingQuery, moduleType);
      checkAndCommit();

      // Consumes the shared rs filled by executeQuery; it must finish before the finally block
      // closes the connection.
      DataUploader.batchResultSetAndUploadFile(taskId, objId, response, rs, zrCredential, importParams, reportsTableName, serverHost);
    } catch (ZRAgentException zrEx) {
      LOGGER.log(Level.SEVERE, "Error in uploading the data for the table name - {0}", reportsTableName);
      DBConstants.printErrorLog(zrEx);

      if (zrEx.getValsToReplace() != null) {
        // Replacement values are sent as Arrays.toString text, e.g. two values a and b become "[a,
        // b]".
        response.put("VALS", Arrays.toString(zrEx.getValsToReplace()));
      }

      // The sync id from the import params is echoed back when present so a failed response can be
      // matched to its sync.
      if (zrCredential != null && zrCredential.getImportParams() != null &&
            zrCredential.getImportParams().get("ZOHO_SYNC_ID") != null) {
        response.put("ZOHO_SYNC_ID", zrCredential.getImportParams().get("ZOHO_SYNC_ID"));
      }

      return response
            .put("STATUS", 2)
            .put("REASON", zrEx.getZrAgentErrorCode().errorMsgKey);
    } catch (Exception e) {
      DBConstants.printErrorLog(e);
      if (zrCredential != null && zrCredential.getImportParams() != null &&
            zrCredential.getImportParams().get("ZOHO_SYNC_ID") != null) {
        response.put("ZOHO_SYNC_ID", zrCredential.getImportParams().get("ZOHO_SYNC_ID"));
      }

      return response.put("STATUS", 2)
            .put("REASON", "zrpt.unknown.js.error");
    } finally {
      closeConnection();
    }

    // Reached only when the try block completes without an exception; the response then holds what
    // DataUploader added.
    return response;
  }

  public final JSONArray writeQueryResultSetIntoJsonArr(String query, String databaseName) throws Exception {
    try {
      setConnection();
      // Runs as a TABLE module with validation on, so it always uses a plain Statement and never
      // the stored-procedure path.
      executeQuery(query, DBConstants.getQueryTimeOut(), getSQLCredential().getDatabaseType(), false, DBModule.ModuleType.TABLE);
      ResultSetMetaData rsMetaData = rs.getMetaData();
      int colCount = SQLUtil.getColCountFromRS(rs);
      JSONArray jsonArray = new JSONArray();

      // The first rs.next() has already moved to row one, so a do-while processes it before
      // advancing; each row becomes one object keyed by column label, with SQL NULL stored as "",
      // and duplicate labels keep the last column's value.
      if (rs.next()) {
        do {
          JSONObject colObject = new JSONObject();
          for (int i = 1; i <= colCount; i++) {
            String label = rsMetaData.getColumnLabel(i);
            colObject.put(label, (rs.getString(i) != null ? rs.getString(i) : ""));
          }
          jsonArray.put(colObject);
        } while (rs.next());
      } else {
        // With no rows, one object mapping every column label to "" is returned, so callers still
        // see the column list.
        JSONObject singleColObject = new JSONObject();
        for (int i = 1; i <= colCount; i++) {
          singleColObject.put(rsMetaData.getColumnLabel(i), "");
        }
        jsonArray.put(singleColObject);
      }

      return jsonArray;
    } finally {
      closeConnection();
    }
  }

  /**
   * Only the result set is closed afterwards; the connection and statements stay open for later
   * calls on this instance.
   */
  public final String writeQueryResultSetIntoString(String query, String dbType, boolean skipValidatingQuery,
                                                    DBModule.ModuleType moduleType) throws Exception {
    try {
      setConnection();
      executeQuery(query, DBConstants.getQueryTimeOut(), dbType, skipValidatingQuery, moduleType);
      checkAndCommit();
      return SQLUtil.createCSVString(rs);
    } finally {
      closeResultSet();
    }
  }

  /**
   * Keeps only foreign keys whose referenced table is in tblNames; any exception is logged and
   * swallowed, in which case METADATA is not added, and the connection is left open.
   */
  public void fetchAndSetLookUpDetails(DBModule dbModule, DBDataSource dbDataSource, ArrayList<String> tblNames, JSONObject resJsonObject) throws Exception {
    try {
      rs = this.getImportKeys(dbModule, dbDataSource);
      JSONArray metaData = new JSONArray();
      while (rs.next()) {
        String pk_Tbl = rs.getString("PKTABLE_NAME");
        if (tblNames.contains(pk_Tbl)) {
          metaData.put(new JSONObject()
                .put("PKTABLE_NAME", pk_Tbl)
                .put("FKTABLE_NAME", rs.getString("FKTABLE_NAME"))
                .put("PKCOLUMN_NAME", rs.getString("PKCOLUMN_NAME"))
                .put("FKCOLUMN_NAME", rs.getString("FKCOLUMN_NAME")));
        }
      }
      resJsonObject.put("METADATA", metaData);
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Error occured while fetching the lookup details for the  table - {0}", dbModule.getTableName());
    } finally {
      closeResultSet();
    }
  }

  /**
   * A failure to disable auto-commit is logged and the query still runs. Procedures go through
   * prepareCall into callableStatement; other modules get validation and a new Statement with the
   * credential's fetch size. SelectQuery.executeQuery receives both statement fields and the
   * timeout, and its result becomes the shared rs.
   */
  private void executeQuery(String query, int queryTimeout, String dbType, boolean skipValidatingQuery, DBModule.ModuleType moduleType) throws Exception {
    try {
      connection.setAutoCommit(false);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error occurred while setting the auto commit to false", e);
    }

    if (moduleType.equals(DBModule.ModuleType.PROCEDURE)) {
      callableStatement = connection.prepareCall(query);
    } else {
      // equalsIgnoreCase means any casing of "Amazon Timestream" also skips validation.
      if (!dbType.equalsIgnoreCase("Amazon Timestream") && !skipValidatingQuery) {
        SQLUtil.validateSelectQuery(query, dbType);
      }
      stmt = connection.createStatement();
      stmt.setFetchSize(getSQLCredential().getMinFetchSize());
    }

    rs = SelectQuery.executeQuery(stmt, callableStatement, query, queryTimeout);
  }

  public void setConnection() throws Exception {
    String dbType = getSQLCredential().getDatabaseType();
    // ODBC and OLEDB types return without touching connection, so JDBC-based methods get no
    // connection for them.
    if (dbType.equals("ODBC CONNECTION") || dbType.equals("OLEDB CONNECTION")) {
      return;
    }
    try {
      // An open connection is reused; a null or closed one is replaced through an SSH tunnel when
      // the credential allows it, otherwise directly with the driver class and the expanded JDBC
      // URL.
      if (connection == null || connection.isClosed()) {
        connection = getSQLCredential().getCanUseTunnel() ? (Connection) new SSHTunneledConnection(getSQLCredential().getDBDetails(),
              getSQLCredential().getSSHTunnel(), getConnectionProps()).getConnection()
              : (Connection) new DirectJDBCConnection(getDriverClassName(),
              getJdbcUrl(), getConnectionProps(), 30).getConnection();
      }
    } catch (ClassNotFoundException e) {
      throw new ZRAgentException(ZRAgentErrorCodes.CLASS_NOT_FOUND, new Object[]{e.getMessage()}, e);
    } catch (SQLException e) {
      LOGGER.log(Level.SEVERE, "SQLException occurred in creating the connection", e);
      // sqlExceptionDuringConnection always throws, so control never continues past this catch.
      sqlExceptionDuringConnection(e, dbType);
    } catch (ZDBConnectorException e) {
      LOGGER.log(Level.SEVERE, "ZDBConnectorException occurred in creating the connection", e);
      // Compares numeric error codes; both SSH and tunnel failures map to TUNNEL_ERROR and every
      // other connector error to the general connection error.
      if (e.getZdbConnectorErrorCode().errorCode == ZDBConnectorError.EXT_SSH_ERROR.errorCode
            || e.getZdbConnectorErrorCode().errorCode == ZDBConnectorError.TUNNEL_FAILED.errorCode) {
        throw new ZRAgentException(ZRAgentErrorCodes.TUNNEL_ERROR);
      } else {
        throw new ZRAgentException(CONNECTION_ESTABLISH_ERROR_GENERAL);
      }
    } catch (Exception e) {
      throw new ZRAgentException(CONNECTION_ESTABLISH_ERROR, new Object[]{e.getMessage()}, e);
    }
  }

  /**
   * Releases result set, then statement, then callable statement, then connection; each helper
   * catches its own exceptions so one failure does not skip the rest. Fields are not reset, so a
   * later setConnection finds the connection closed and opens a new one.
   */
  public final void closeConnection() {
    try {
      closeResultSet();
      closeStatement();
      closeCallableStatement();
      if (connection != null) {
        if (isJre6BelowSupported || !connection.isClosed())
          connection.close();
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception in closing the connection");
    }
  }

  private void closeResultSet() {
    try {
      if (rs != null) {
        if (isJre6BelowSupported || !rs.isClosed())
          rs.close();
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception in closing the resultset");
    }
  }

  private void closeStatement() {
    try {
      if (stmt != null) {
        if (isJre6BelowSupported || !stmt.isClosed())
          stmt.close();
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception in closing the statement");
    }
  }

  private void closeCallableStatement() {
    try {
      if (callableStatement != null) {
        if (isJre6BelowSupported || !callableStatement.isClosed())
          callableStatement.close();
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception in closing the  callable statement");
    }
  }

  /**
   * User and password are added only when non-null and non-empty; additional properties are merged
   * afterwards, so a "user" or "password" key there overrides the credential's values.
   */
  private Properties getConnectionProps() {
    Properties connectionProps = new Properties();

    if (getSQLCredential().getUserName() != null &&
          !getSQLCredential().getUserName().isEmpty()) {
      connectionProps.put("user", getSQLCredential().getUserName());
    }
    if (getSQLCredential().getPassword() != null &&
          !getSQLCredential().getPassword().isEmpty()) {
      connectionProps.put("password", getSQLCredential().getPassword());
    }

    Properties additionalConnectionProps = getSQLCredential().getAdditionalProperty();
    // Only an existing truststore key is rewritten, to the absolute path of TRUSTSTORE_PATH under
    // the jre.home system property.
    if (additionalConnectionProps.containsKey("javax.net.ssl.trustStore")) {
      additionalConnectionProps.setProperty("javax.net.ssl.trustStore", new File(System.getProperty("jre.home") +
            AgentConstants.TRUSTSTORE_PATH).getAbsolutePath());
    }

    if (!additionalConnectionProps.isEmpty()) {
      connectionProps.putAll(additionalConnectionProps);
    }

    return connectionProps;
  }

  /**
   * Walks the cause chain from sqlEx inward and throws on the first link that matches; a
   * ConnectException with any other message falls through to its cause. Example: an SQLException
   * caused by ConnectException "Connection refused" yields DB_CONN_ERR_CONN_REFUSED carrying the
   * outer message. If nothing matches, the general connection error is thrown, so the method never
   * returns normally.
   */
  private void sqlExceptionDuringConnection(SQLException sqlEx, String dbType) {
    for (Throwable th = sqlEx; th != null; th = th.getCause()) {
      String errMsg = th.getMessage();
      if (th instanceof UnknownHostException) {
        throw new ZRAgentException(UNKNOWN_DBHOST_ERROR);
      } else if (th instanceof ConnectException) {
        if (errMsg.equalsIgnoreCase("Connection refused")) {
          throw new ZRAgentException(DB_CONN_ERR_CONN_REFUSED, new Object[]{sqlEx.getMessage()}, sqlEx);
        } else if (errMsg.equalsIgnoreCase("Connection timed out")) {
          throw new ZRAgentException(DB_CONN_ERR_CONN_TIMEOUT, new Object[]{sqlEx.getMessage()}, sqlEx);
        }
      } else {
        if (th instanceof NoRouteToHostException && errMsg.equalsIgnoreCase("No route to host")) {
          throw new ZRAgentException(DB_CONN_ERR_NOROUTETOHOST, new Object[]{sqlEx.getMessage()}, sqlEx);
        }
        if (th instanceof SocketTimeoutException && errMsg.equalsIgnoreCase("connect timed out")) {
          throw new ZRAgentException(DB_CONN_ERR_SOCK_TIMEOUT, new Object[]{sqlEx.getMessage()}, sqlEx);
        }
        if (th instanceof CertificateException || th instanceof CertPathBuilderException) {
          throw new ZRAgentException(SSL_CERTIFICATE_ERROR, new Object[]{sqlEx.getMessage()}, sqlEx);
        }
        if (th instanceof SQLTimeoutException) {
          throw new ZRAgentException(DB_CONN_ERR_CONN_TIMEOUT);
        }

        // Takes the error code from the outer exception but the message from the current link in
        // the chain.
        if ("Databricks".equals(dbType) && sqlEx.getErrorCode() == 500593
              && th.getMessage().contains("Communication link failure")) {
          throw new ZRAgentException(DATABRICKSDB_INVALID_CONN_DETAILS_ERR);
        }

        // Checks the current link's own SQL error code, so the match can come from a nested
        // SQLException.
        if ("ClickHouse".equals(dbType) && th instanceof SQLException && ((SQLException) th).getErrorCode() == 1002) {
          if (th.getMessage().contains("Unable to tunnel through proxy")) {
            throw new ZRAgentException(UNKNOWN_DBHOST_ERROR);
          }
        }
      }
    }
    throw new ZRAgentException(CONNECTION_ESTABLISH_ERROR, new Object[]{Objects.requireNonNull(sqlEx).getMessage()}, sqlEx);
  }

  public String getSelectQueryForTableName(String tableName, String schemaName, DBModule dbModule) throws Exception {

    // A module-supplied query always wins over the credential's templates.
    if (dbModule.getQueryToExecute() != null) {
      return dbModule.getQueryToExecute();
    }

    // replace substitutes every occurrence as plain text: a template "SELECT * FROM
    // <SCHEMANAME>.<TABLENAME>" with schema "sales" and table "orders" gives "SELECT * FROM
    // sales.orders". A null schema selects the template without schema.
    return (schemaName == null) ? getSQLCredential().getSelectQuery().replace("<TABLENAME>",
          tableName) : getSQLCredential().getSelectQueryWithSchema().replace("<TABLENAME>", tableName)
          .replace("<SCHEMANAME>", schemaName);
  }

  protected SQLCredential getSQLCredential() {
    return this.sqlCredential;
  }

  /**
   * Same precedence and placeholder rules as getSelectQueryForTableName, using the sample
   * templates.
   */
  public String getSampleSelectQueryForTableName(String tableName, String schemaName, DBModule dbModule) throws Exception {
    if (dbModule.getQueryToExecute() != null) {
      return dbModule.getQueryToExecute();
    }
    return (schemaName == null) ? getSQLCredential().getSampleQuery().replace("<TABLENAME>", tableName) : getSQLCredential().getSampleQueryWithSchema().replace("<TABLENAME>", tableName).replace("<SCHEMANAME>", schemaName);
  }

  protected String getDriverClassName() {
    return getSQLCredential().getDriverClassName();
  }

  protected String getJdbcUrl() throws Exception {
    SQLCredential sqlCred = getSQLCredential();
    String jdbcUrl = sqlCred.getJDBCUrl();
    if(Boolean.parseBoolean(AgentConstants.getAgentConfig().getProperty("ENABLE_PROP_APPEND_CONNSTR", "false")))
    {
      File file = new File(AgentConstants.AGENT_CONNECTION_STR_APPEND_FILE);
      if(file.exists()) {
        String content = FileUtil.getStringFromFile(file);
        if(content != null && !content.isEmpty()) {
          org.json.JSONObject data = new org.json.JSONObject(content);
          String dbType = sqlCred.getDatabaseType();
          org.json.JSONArray connStr = data.optJSONArray(dbType);
          if(connStr != null) {
            for(int i = 0; i < connStr.length(); i++) {
              if(!jdbcUrl.contains(connStr.getString(i))) {
                jdbcUrl = jdbcUrl.concat(connStr.getString(i));
              }
            }
          }
        }
      }
    }

    return jdbcUrl.contains("<TRUSTSTORE>") ? jdbcUrl.replace("<TRUSTSTORE>",
          new File(System.getProperty("jre.home") + AgentConstants.TRUSTSTORE_PATH).getAbsolutePath()) : jdbcUrl;
  }

  /**
   * Needs an open connection; any failure is logged and returns "", and a null product version
   * becomes the text "null" through String.valueOf.
   */
  public String getDatabaseVersion(SQLCredential sqlCredential) {
    try {
      return String.valueOf(connection.getMetaData().getDatabaseProductVersion());
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Database version could not be fetched", e);
      return "";
    }
  }

  /**
   * Returns true once setConnection succeeds, rethrows its mapped exception unchanged, and closes
   * the connection either way; for ODBC and OLEDB types it returns true without connecting.
   */
  public boolean testConnection() throws Exception {
    try {
      setConnection();
      return true;
    } catch (Exception e) {
      throw e;
    } finally {
      closeConnection();
    }
  }
}
