/*
 * Wraps one JDBC connection, built from an SQLCredential, to run queries and metadata lookups and
 * to turn their results into JSON, CSV, serialized strings or uploads. setConnection opens the
 * connection only when none is open, either directly or through an SSH tunnel, and later calls
 * reuse it. The statement, callable statement and result set live in shared fields, so each query
 * or lookup replaces the previous handle and one instance serves one operation at a time. The
 * usual flow is setConnection, then executeQuery, then an optional commit, then reading the
 * result, then closeConnection or closeResultSet. Connection failures are turned into
 * ZRAgentException codes by walking the exception's cause chain.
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
 * Implementing LocalDatabaseErrorCodes is what lets the error-code constants below, such as
 * UNKNOWN_DBHOST_ERROR, be used without a qualifier.
 */
public class SQLSource implements LocalDatabaseErrorCodes {

    private static final Logger LOGGER = Logger.getLogger(SQLSource.class.getName());

    private final SQLCredential sqlCredential;
    /**
     * When true, the close and commit checks skip the isClosed() calls and treat any non-null
     * handle as open.
     */
    private final boolean isJre6BelowSupported;
    /**
     * Every query or lookup overwrites these three fields, and the close helpers close whatever
     * was assigned last, so a second call discards the first handle.
     */
    private Statement stmt = null;
    private CallableStatement callableStatement = null;
    private ResultSet rs = null;
    private Connection connection = null;
    private String catalog = null;
    /**
     * A separate flag lets a null catalog from the driver be cached as well, which a null check on
     * catalog alone could not do.
     */
    private boolean isCatalogFetched = false;

    private SQLSource(SQLCredential sqlCredential) {
        // The default of "false" applies when the property is absent, and parseBoolean gives false
        // for anything other than "true" in any case.
        isJre6BelowSupported = Boolean.parseBoolean(AgentConstants.getAgentConfig().getProperty("ENABLE_JRE_6_BELOW_BACKWARD_COMPATABILITY", "false"));
        this.sqlCredential = sqlCredential;
    }

    public static SQLSource getInstance(SQLCredential sqlCredential) {
        return new SQLSource(sqlCredential);
    }

    /**
     * Ensures the connection is open and reads the catalog from the driver only on the first call;
     * later calls return the cached value even after the connection has been reopened. Any failure
     * is logged and rethrown unchanged.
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
     * Does not open the connection, so setConnection must run first. The credential flags pick the
     * filters. The upper-cased user name is used as the schema pattern, but the database name
     * replaces it when both flags are set; for example, user "scott" and database "sales" give the
     * schema pattern "sales".
     */
    public final ResultSet getTablesFromConnection(String databaseName, boolean catalogToUpper) throws Exception {
        SQLCredential sqlCre = this.getSQLCredential();
        String catalog = null;
        String schemaPattern = null;
        if (sqlCre.sendUserNameForTableList()) {
            schemaPattern = sqlCre.getUserName().toUpperCase();
        }
        if (sqlCre.sendDbNameAsSchemaPatternForTableList()) {
            schemaPattern = databaseName;
        }
        if (sqlCre.sendDbNameAsCatalogTableList()) {
            catalog = catalogToUpper ? databaseName.toUpperCase() : databaseName;
        }
        // A null table-name pattern matches every table, and getTypeArgs limits the table types.
        // The result is also kept in rs so closeResultSet can release it.
        rs = connection.getMetaData().getTables(catalog, schemaPattern, null, sqlCre.getTypeArgs());
        return rs;
    }

    /**
     * Splits finalStr into 1,000,000-character chunks keyed respStrName plus an index, and puts
     * the result set on the last entry only. For a length of 2,500,000, chunks 0 and 1 are full
     * and chunk 2 holds the last 500,000. A string of exactly 1,000,000 characters, or an empty
     * one, gives a single entry.
     */
    public JSONArray getBatchAsJsonArray(String finalStr, String respStrName, ResultSet rs) throws Exception {
        JSONArray jsonArr = new JSONArray();
        JSONObject finalRes;
        int paramLen = finalStr.length();
        int strSize = 0;
        int index = 0;
        while (paramLen - strSize > 1000000) {
            String strBatch = finalStr.substring(strSize, strSize + 1000000);
            strSize += 1000000;
            finalRes = new JSONObject().put(respStrName + index, strBatch);
            jsonArr.put(finalRes);
            index++;
        }
        jsonArr.put(new JSONObject().put(respStrName + index, finalStr.substring(strSize, paramLen)).put("RESULTSET", rs));
        return jsonArr;
    }

    /**
     * Writes the object through Java serialization into a deflate stream and then Base64-encodes
     * the bytes. An IOException, such as one for a non-serializable object, is only logged, and
     * whatever bytes were written are still encoded.
     */
    public String getSerializedStrForResultSet(ResultSet resultset) {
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
                    oos.close();
                }
                baOs.close();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Error occurred while closing the stream", e);
            }
        }
        // The bytes are read only after the finally block has closed oos, because closing it also
        // finishes the deflate stream; read earlier, the compressed data would be incomplete.
        String paramRes = Base64.getEncoder().encodeToString(baOs.toByteArray());
        return paramRes;
    }

    /**
     * Needs an already open connection. The rows are copied into an in-memory CachedRowSet, so the
     * returned object can still be read after the live rs and the statement are closed.
     */
    public final ResultSet getResultSetFromQuery(String sqlQuery) throws Exception {
        stmt = connection.createStatement();
        rs = stmt.executeQuery(sqlQuery);
        return getCachedRowSetFromResultSet(rs);
    }

    public ResultSet getCachedRowSetFromResultSet(ResultSet result) throws Exception {
        CachedRowSet rowSetObj = RowSetProvider.newFactory().createCachedRowSet();
        // populate reads from the cursor's current position to the end, so the source result set
        // is fully consumed.
        rowSetObj.populate(result);
        return rowSetObj;
    }

    /**
     * Opens the connection if needed and uses the cached catalog, so repeated lookups do not query
     * the catalog again.
     */
    public final ResultSet getImportKeys(DBModule dbModule, DBDataSource dbDataSource) throws Exception {
        setConnection();
        rs = connection.getMetaData().getImportedKeys(getCatalog(), dbModule.getSchemaName(), dbModule.getTableName());
        return rs;
    }

    public final ResultSet getTablesForLiveConnect(JSONObject param) throws Exception {
        // A CATALOG, SCHEMAPATTERN or TABLENAMEPATTERN key that is missing or holds JSON null
        // counts as isNull and becomes null, which tells JDBC not to filter on that part. The
        // connection must already be open.
        rs = connection.getMetaData().getTables(param.isNull("CATALOG") ? null : param.getString("CATALOG"), param.isNull("SCHEMAPATTERN") ? null : param.getString("SCHEMAPATTERN"), param.isNull("TABLENAMEPATTERN") ? null : param.getString("TABLENAMEPATTERN"), this.getSQLCredential().getTypeArgs());
        return rs;
    }

    public final ResultSet getColumnForLiveConnect(JSONObject param) throws Exception {
        // Works like getTablesForLiveConnect, with COLUMNNAMEPATTERN as a fourth optional filter.
        rs = connection.getMetaData().getColumns(param.isNull("CATALOG") ? null : param.getString("CATALOG"), param.isNull("SCHEMAPATTERN") ? null : param.getString("SCHEMAPATTERN"), param.isNull("TABLENAMEPATTERN") ? null : param.getString("TABLENAMEPATTERN"), param.isNull("COLUMNNAMEPATTERN") ? null : param.getString("COLUMNNAMEPATTERN"));
        return rs;
    }

    public final ResultSet getImportKeysForLiveConnect(JSONObject param) throws Exception {
        // The JDBC key methods here and below take exact catalog, schema and table names rather
        // than patterns, even though the same JSON keys are used.
        rs = connection.getMetaData().getImportedKeys(param.isNull("CATALOG") ? null : param.getString("CATALOG"), param.isNull("SCHEMAPATTERN") ? null : param.getString("SCHEMAPATTERN"), param.isNull("TABLENAMEPATTERN") ? null : param.getString("TABLENAMEPATTERN"));
        return rs;
    }

    public final ResultSet getExportKeysForLiveConnect(JSONObject param) throws Exception {
        rs = connection.getMetaData().getExportedKeys(param.isNull("CATALOG") ? null : param.getString("CATALOG"), param.isNull("SCHEMAPATTERN") ? null : param.getString("SCHEMAPATTERN"), param.isNull("TABLENAMEPATTERN") ? null : param.getString("TABLENAMEPATTERN"));
        return rs;
    }

    public final ResultSet getPrimaryKeysForLiveConnect(JSONObject param) throws Exception {
        rs = connection.getMetaData().getPrimaryKeys(param.isNull("CATALOG") ? null : param.getString("CATALOG"), param.isNull("SCHEMAPATTERN") ? null : param.getString("SCHEMAPATTERN"), param.isNull("TABLENAMEPATTERN") ? null : param.getString("TABLENAMEPATTERN"));
        return rs;
    }

    /**
     * Commits only when a callable statement has been created and the STOREDPROCCANCOMMIT setting
     * is "true"; when the setting is absent, parseBoolean(null) gives false. Because executeQuery
     * turns auto-commit off, this is the only commit this code makes.
     */
    private void checkAndCommit() throws SQLException {
        if (callableStatement != null && (isJre6BelowSupported || (!callableStatement.isClosed()))) {
            if (Boolean.parseBoolean(AgentConstants.getAgentConfig().getProperty("STOREDPROCCANCOMMIT"))) {
                connection.commit();
            }
        }
    }

    /**
     * The response always carries OBJID and IMPORTTYPE. On success DataUploader fills in the rest.
     * A ZRAgentException gives STATUS 2 with its message key and, when present, VALS, and any
     * other exception gives STATUS 2 with a generic key. The finally block closes the connection
     * before either early return completes.
     */
    public JSONObject executeQueryAndUploadData(String query, Map<String, String> importParams, ZRCredential zrCredential, String dbType, String reportsTableName, Long objId, String importType) throws Exception {
        JSONObject response = new JSONObject().put("OBJID", objId).put("IMPORTTYPE", importType);
        try {
            setConnection();
            executeQuery(query, DBConstants.getQueryTimeOut(), dbType);
            checkAndCommit();
            DataUploader.batchResultSetAndUploadFile(response, rs, zrCredential, importParams, reportsTableName);
        } catch (ZRAgentException zrEx) {
            LOGGER.log(Level.SEVERE, "Error in uploading the data for the table name - {0}", new Object[]{reportsTableName});
            DBConstants.printErrorLog(zrEx);
            if (zrEx.getValsToReplace() != null) {
                response.put("VALS", Arrays.toString(zrEx.getValsToReplace()));
            }
            return response.put("STATUS", 2).put("REASON", zrEx.getZrAgentErrorCode().errorMsgKey);
        } catch (Exception e) {
            DBConstants.printErrorLog(e);
            return response.put("STATUS", 2).put("REASON", "zrpt.unknown.js.error");
        } finally {
            closeConnection();
        }
        return response;
    }

    /**
     * Turns each row into an object keyed by column label, with SQL NULL stored as "". When there
     * are no rows, it returns a single object with every label mapped to "", so columns ID and
     * NAME with no rows give [{"ID":"","NAME":""}]. If two columns share a label, the later
     * column's value replaces the earlier one.
     */
    public final JSONArray writeQueryResultSetIntoJsonArr(String query, String databaseName) throws Exception {
        try {
            setConnection();
            executeQuery(query, DBConstants.getQueryTimeOut(), null);
            ResultSetMetaData rsMetaData = rs.getMetaData();
            int colCount = SQLUtil.getColCountFromRS(rs);
            JSONArray jsonArray = new JSONArray();
            JSONObject colObject;
            if (rs.next()) {
                do {
                    colObject = new JSONObject();
                    for (int i = 1; i <= colCount; i++) {
                        String label = rsMetaData.getColumnLabel(i);
                        colObject.put(label, rs.getString(i) != null ? rs.getString(i) : "");
                    }
                    jsonArray.put(colObject);
                } while (rs.next());
            } else {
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
     * Only the result set is closed here. The connection and statements stay open, so a following
     * setConnection reuses them until closeConnection is called.
     */
    public final String writeQueryResultSetIntoString(String query, String dbType) throws Exception {
        try {
            setConnection();
            executeQuery(query, DBConstants.getQueryTimeOut(), dbType);
            checkAndCommit();
            return SQLUtil.createCSVString(rs);
        } finally {
            closeResultSet();
        }
    }

    /**
     * Keeps only imported keys whose primary-key table is in tblNames and stores them under
     * METADATA. Any failure is logged and swallowed, which leaves resJsonObject without METADATA.
     */
    public void fetchAndSetLookUpDetails(DBModule dbModule, DBDataSource dbDataSource, ArrayList<String> tblNames, JSONObject resJsonObject) throws Exception {
        try {
            rs = getImportKeys(dbModule, dbDataSource);
            JSONArray metaData = new JSONArray();
            while (rs.next()) {
                String pk_Tbl = rs.getString("PKTABLE_NAME");
                if (tblNames.contains(pk_Tbl)) {
                    metaData.put(new JSONObject().put("PKTABLE_NAME", pk_Tbl).put("FKTABLE_NAME", rs.getString("FKTABLE_NAME")).put("PKCOLUMN_NAME", rs.getString("PKCOLUMN_NAME")).put("FKCOLUMN_NAME", rs.getString("FKCOLUMN_NAME")));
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
     * Chooses the statement type from the query text. A query that starts with "select" after
     * trimming, in any case, is validated (except for one database type named in the code) and
     * runs on a plain Statement with the credential's fetch size; "  SELECT * FROM t" takes this
     * path. Any other text, including a query that starts with WITH, is prepared as a
     * CallableStatement.
     */
    private void executeQuery(String query, int queryTimeout, String dbType) throws Exception {
        try {
            // A driver that rejects this setting only causes a log entry, and the query still
            // runs.
            connection.setAutoCommit(false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while setting the auto commit to false", e);
        }
        if (query.trim().toLowerCase().startsWith("select")) {
            if (!"Amazon Timestream".equalsIgnoreCase(dbType)) {
                SQLUtil.validateSelectQuery(query, dbType);
            }
            stmt = connection.createStatement();
            stmt.setFetchSize(getSQLCredential().getMinFetchSize());
        } else {
            callableStatement = connection.prepareCall(query);
        }
        // Both statement fields are passed in, and the result replaces rs, which the callers then
        // read.
        rs = SelectQuery.executeQuery(stmt, callableStatement, query, queryTimeout);
    }

    /**
     * Opens a new connection only when none exists or the current one is closed, for example after
     * closeConnection. ClassNotFoundException becomes CLASS_NOT_FOUND. SQLException is mapped by
     * sqlExceptionDuringConnection, which always throws. A connector error becomes TUNNEL_ERROR
     * for the SSH and tunnel codes, compared by numeric code, and the general connection error
     * otherwise. Other exceptions pass through unchanged.
     */
    public void setConnection() throws Exception {
        try {
            if (connection == null || connection.isClosed()) {
                connection = (Connection) ((getSQLCredential().getCanUseTunnel()) ? new SSHTunneledConnection(getSQLCredential().getDBDetails(), getSQLCredential().getSSHTunnel(), getConnectionProps()).getConnection() : new DirectJDBCConnection(this.getDriverClassName(), this.getJdbcUrl(), this.getConnectionProps(), 30).getConnection());
            }
        } catch (ClassNotFoundException e) {
            throw new ZRAgentException(ZRAgentErrorCodes.CLASS_NOT_FOUND, new Object[]{e.getMessage()}, e);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "SQLException occurred in creating the connection", e);
            sqlExceptionDuringConnection(e);
        } catch (ZDBConnectorException e) {
            LOGGER.log(Level.SEVERE, "ZDBConnectorException occurred in creating the connection", e);
            if (e.getZdbConnectorErrorCode().errorCode == ZDBConnectorError.EXT_SSH_ERROR.errorCode || e.getZdbConnectorErrorCode().errorCode == ZDBConnectorError.TUNNEL_FAILED.errorCode) {
                throw new ZRAgentException(ZRAgentErrorCodes.TUNNEL_ERROR);
            } else {
                throw new ZRAgentException(CONNECTION_ESTABLISH_ERROR_GENERAL);
            }
        }
    }

    /**
     * Closes the result set and both statements before the connection. Each helper catches its own
     * failure, so one failed close does not stop the rest. The fields keep their closed objects,
     * which is why setConnection also checks isClosed.
     */
    public final void closeConnection() {
        try {
            closeResultSet();
            closeStatement();
            closeCallableStatement();
            if (connection != null && (isJre6BelowSupported || (!connection.isClosed()))) {
                connection.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in closing the connection");
        }
    }

    private void closeResultSet() {
        try {
            if (rs != null && (isJre6BelowSupported || (!rs.isClosed()))) {
                rs.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in closing the resultset");
        }
    }

    private void closeStatement() {
        try {
            if (stmt != null && (isJre6BelowSupported || (!stmt.isClosed()))) {
                stmt.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in closing the statement");
        }
    }

    private void closeCallableStatement() {
        try {
            if (callableStatement != null && (isJre6BelowSupported || (!callableStatement.isClosed()))) {
                callableStatement.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in closing the  callable statement");
        }
    }

    /**
     * User and password are added only when they are non-empty. The additional properties are
     * added last, so they can override both.
     */
    private Properties getConnectionProps() {
        Properties connectionProps = new Properties();
        if (getSQLCredential().getUserName() != null && !getSQLCredential().getUserName().isEmpty()) {
            connectionProps.put("user", getSQLCredential().getUserName());
        }
        if (getSQLCredential().getPassword() != null && !getSQLCredential().getPassword().isEmpty()) {
            connectionProps.put("password", getSQLCredential().getPassword());
        }
        Properties additionalConnectionProps = getSQLCredential().getAdditionalProperty();
        if (additionalConnectionProps.containsKey("javax.net.ssl.trustStore")) {
            // Whatever trust-store value was supplied is replaced with the absolute path built
            // from the jre.home system property and TRUSTSTORE_PATH.
            additionalConnectionProps.setProperty("javax.net.ssl.trustStore", new File(System.getProperty("jre.home") + AgentConstants.TRUSTSTORE_PATH).getAbsolutePath());
        }
        if (!additionalConnectionProps.isEmpty()) {
            connectionProps.putAll(additionalConnectionProps);
        }
        return connectionProps;
    }

    /**
     * Walks from the exception through its causes and throws on the first match, checking the
     * exception itself first. A ConnectException with any other message lets the walk continue.
     * For example, a SQLException caused by ConnectException "Connection refused" gives
     * DB_CONN_ERR_CONN_REFUSED carrying the outer message, and a SQLTimeoutException matches on
     * the first step. When nothing matches, it throws CONNECTION_ESTABLISH_ERROR, so this method
     * never returns normally.
     */
    private void sqlExceptionDuringConnection(SQLException sqlEx) {
        Throwable th = sqlEx;
        while (th != null) {
            String errMsg = th.getMessage();
            if (th instanceof UnknownHostException) {
                throw new ZRAgentException(UNKNOWN_DBHOST_ERROR);
            }
            if (th instanceof ConnectException) {
                if ("Connection refused".equalsIgnoreCase(errMsg)) {
                    throw new ZRAgentException(DB_CONN_ERR_CONN_REFUSED, new Object[]{sqlEx.getMessage()}, sqlEx);
                } else if ("Connection timed out".equalsIgnoreCase(errMsg)) {
                    throw new ZRAgentException(DB_CONN_ERR_CONN_TIMEOUT, new Object[]{sqlEx.getMessage()}, sqlEx);
                }
            } else if (th instanceof NoRouteToHostException && "No route to host".equalsIgnoreCase(errMsg)) {
                throw new ZRAgentException(DB_CONN_ERR_NOROUTETOHOST, new Object[]{sqlEx.getMessage()}, sqlEx);
            } else if (th instanceof SocketTimeoutException && "connect timed out".equalsIgnoreCase(errMsg)) {
                throw new ZRAgentException(DB_CONN_ERR_SOCK_TIMEOUT, new Object[]{sqlEx.getMessage()}, sqlEx);
            } else if (th instanceof CertificateException) {
                throw new ZRAgentException(SSL_CERTIFICATE_ERROR, new Object[]{sqlEx.getMessage()}, sqlEx);
            } else if (th instanceof SQLTimeoutException) {
                throw new ZRAgentException(DB_CONN_ERR_CONN_TIMEOUT);
            }
            th = th.getCause();
        }
        throw new ZRAgentException(CONNECTION_ESTABLISH_ERROR, new Object[]{Objects.requireNonNull(sqlEx).getMessage()}, sqlEx);
    }

    public String getSelectQueryForTableName(String tableName, String schemaName, DBModule dbModule) throws Exception {
        // A query set on the module takes priority. Otherwise the credential's template has every
        // <TABLENAME>, and every <SCHEMANAME> when a schema is given, replaced. For a template
        // like "SELECT * FROM <SCHEMANAME>.<TABLENAME>", schema "dbo" and table "orders" give
        // "SELECT * FROM dbo.orders". An empty schema still takes the schema path.
        return dbModule.getQueryToExecute() != null ? dbModule.getQueryToExecute() : schemaName == null ? getSQLCredential().getSelectQuery().replace("<TABLENAME>", tableName) : getSQLCredential().getSelectQueryWithSchema().replace("<TABLENAME>", tableName).replace("<SCHEMANAME>", schemaName);
    }

    /**
     * Every credential read in this class goes through this method, so a subclass can supply
     * different credentials by overriding it.
     */
    protected SQLCredential getSQLCredential() {
        return this.sqlCredential;
    }

    public String getSampleSelectQueryForTableName(String tableName, String schemaName, DBModule dbModule) throws Exception {
        // Follows the same priority and substitution as getSelectQueryForTableName, but uses the
        // credential's sample templates.
        return dbModule.getQueryToExecute() != null ? dbModule.getQueryToExecute() : schemaName == null ? getSQLCredential().getSampleQuery().replace("<TABLENAME>", tableName) : getSQLCredential().getSampleQueryWithSchema().replace("<TABLENAME>", tableName).replace("<SCHEMANAME>", schemaName);
    }

    /**
     * It is used to get the driver class name to be used to make connection with
     * database
     *
     * @return driverClassName
     */
    protected String getDriverClassName() {
        return getSQLCredential().getDriverClassName();
    }

    /**
     * It is used to get the JDBC URL to be used to make connection with database.
     * <br>
     * Only the JDBC URL is returned which includes the host, port, schema, etc. of
     * database. The additional information like username, password, etc. is passed
     * in {@code connectionProps} variable
     *
     * @return JDBCUrl
     * @throws Exception
     */
    protected String getJdbcUrl() throws Exception {
        SQLCredential sqlCred = this.getSQLCredential();
        String jdbcUrl = sqlCred.getJDBCUrl();
        if (Boolean.parseBoolean(AgentConstants.getAgentConfig().getProperty("ENABLE_PROP_APPEND_CONNSTR", "false"))) {
            File file = new File(AgentConstants.AGENT_CONNECTION_STR_APPEND_FILE);
            if (file.exists()) {
                String content = FileUtil.getStringFromFile(file);
                if (content != null && !content.isEmpty()) {
                    JSONObject data = new JSONObject(content);
                    String dbType = sqlCred.getDatabaseType();
                    JSONArray connStr = data.optJSONArray(dbType);
                    if (connStr != null) {
                        for (int i = 0; i < connStr.length(); i++) {
                            if (jdbcUrl.contains(connStr.getString(i))) {
                                continue;
                            }
                            jdbcUrl = jdbcUrl.concat(connStr.getString(i));
                        }
                    }
                }
            }
        }
        // Every <TRUSTSTORE> placeholder is replaced with the same absolute trust-store path used
        // in getConnectionProps.
        return jdbcUrl.contains("<TRUSTSTORE>") ? jdbcUrl.replace("<TRUSTSTORE>", new File(System.getProperty("jre.home") + AgentConstants.TRUSTSTORE_PATH).getAbsolutePath()) : jdbcUrl;
    }

    /**
     * Reads the version from the currently open connection. On any failure, such as no open
     * connection, it logs the error and returns "". A driver that returns null gives the string
     * "null".
     */
    public String getDatabaseVersion(SQLCredential sqlCredential) {
        String response = "";
        try {
            response = String.valueOf(connection.getMetaData().getDatabaseProductVersion());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Database version could not be fetched", e);
        }
        return response;
    }

    /**
     * Never returns false: it returns true or throws the mapped ZRAgentException. Either way the
     * connection is closed afterwards.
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
