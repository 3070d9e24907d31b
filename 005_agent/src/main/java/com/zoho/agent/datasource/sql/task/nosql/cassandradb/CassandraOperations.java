/*
 * Adapts the shared NoSQL operations to Cassandra. Each method that reaches the server builds a
 * CassandraConnectionAdapter from six SQLCredential fields: host, port, user name, password,
 * datacenter and keyspace. No connection is kept between calls. Table listing goes through the
 * inherited getTables. Export runs a wrapped query and hands the result set the caller's stream.
 * Metadata is read through the concrete CassandraConnection, using the first module's query.
 */
package com.zoho.agent.datasource.sql.task.nosql.cassandradb;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.task.nosql.NoSQLOperations;
import com.zoho.database.nonjdbc.ZNoSqlConnection;
import com.zoho.database.nonjdbc.ZNoSqlConnectionAdapter;
import com.zoho.database.nonjdbc.ZNoSqlConnectionManager;
import com.zoho.database.nonjdbc.ZNoSqlQuery;
import com.zoho.database.nonjdbc.ZNoSqlQueryManager;
import com.zoho.database.nonjdbc.ZNoSqlResultSet;
import com.zoho.database.nonjdbc.ZNoSqlTimeOut;
import com.zoho.database.nonjdbc.cassandradb.CassandraConnection;
import com.zoho.database.nonjdbc.cassandradb.CassandraConnectionAdapter;
import com.zoho.database.nonjdbc.cassandradb.ZCassandraQueryWrapper;

import java.io.FileOutputStream;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * operations to support Cassandra
 */
public class CassandraOperations extends NoSQLOperations {

    {
        // All four timeout slots stay null for Cassandra, while the Cosmos and Mongo subclasses
        // set one or all of them.
        timeout = new ZNoSqlTimeOut(null, null, null, null);
    }

    private static final Logger LOGGER = Logger.getLogger(CassandraOperations.class.getName());

    /**
     * Returns table names available in the Cassandra
     * @param dbDataSource DBDatasource dbDataSource
     * @return collections of tableNames
     */
    @Override
    public List<String> getTableList(DBDataSource dbDataSource) throws Exception {
        SQLCredential sqlCredential = dbDataSource.getSQLCredential();
        // A new adapter is built per call and passed to getTables as a ZNoSqlConnectionAdapter.
        return getTables(sqlCredential, (ZNoSqlConnectionAdapter) new CassandraConnectionAdapter(sqlCredential.getHost(), sqlCredential.getPort(), sqlCredential.getUserName(),
                sqlCredential.getPassword(), sqlCredential.getDatacenter(), sqlCredential.getKeyspace()));
    }

    @Override
    public String getPrimaryKey() {
        return CassandraConstants.CASSANDRA_PKKEY;
    }

    @Override
    public ZNoSqlQuery getNoSQLQuery(String query, Long processingDocSize) {
        // The query string is wrapped unchanged, so processingDocSize sets no row limit here,
        // unlike the Mongo wrapper.
        return ZNoSqlQueryManager.getQuery(new ZCassandraQueryWrapper(query));
    }

    @Override
    public void writeTableToJson(SQLCredential sqlCredential, String tableName, ZNoSqlQuery noSqlQuery, Long processingDocSize, FileOutputStream os, Long maxFileSize) throws Exception {
        // The result set closes before the connection, even when writing throws. The query targets
        // the credential's database name plus the given table.
        try(ZNoSqlConnection con = ZNoSqlConnectionManager.getConnection(new CassandraConnectionAdapter(sqlCredential.getHost(), sqlCredential.getPort(), sqlCredential.getUserName(),
                sqlCredential.getPassword(), sqlCredential.getDatacenter(), sqlCredential.getKeyspace())); ZNoSqlResultSet resultSet = con.executeQuery(sqlCredential.getDbName(), tableName, noSqlQuery)) {
            // processingDocSize, a fixed 200 and maxFileSize are passed through, and the result
            // set itself writes to os.
            resultSet.writeResultInFile(os, processingDocSize, 200L, maxFileSize);
        }
    }

    @Override
    public String getDatabaseVersion(SQLCredential sqlCredential) throws Exception {
        return null;
    }

    @Override
    public boolean testConnection(SQLCredential sqlCredential) throws Exception {
        try (ZNoSqlConnection con = ZNoSqlConnectionManager.getConnection(new CassandraConnectionAdapter(sqlCredential.getHost(), sqlCredential.getPort(), sqlCredential.getUserName(),
                sqlCredential.getPassword(), sqlCredential.getDatacenter(), sqlCredential.getKeyspace()))) {
            // Success yields true and false comes only from a null connection, while connection
            // errors propagate to the caller as exceptions.
            return con != null;
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param dbDataSource
     * @return
     */
    @Override
    public JSONObject getTableMeta(DBDataSource dbDataSource) throws Exception {
        SQLCredential sqlCredential = dbDataSource.getSQLCredential();
        try (ZNoSqlConnection con = ZNoSqlConnectionManager.getConnection(new CassandraConnectionAdapter(sqlCredential.getHost(), sqlCredential.getPort(), sqlCredential.getUserName(),
                sqlCredential.getPassword(), sqlCredential.getDatacenter(), sqlCredential.getKeyspace()))) {
            // The first DB module's query supplies the metadata query, so at least one module is
            // required. The size of 1 is ignored by getNoSQLQuery here, and the cast requires the
            // manager to return a CassandraConnection.
            return ((CassandraConnection) con).getTableMeta(con, getNoSQLQuery(dbDataSource.getDbModules().get(0).getQueryToExecute(), 1L));
        }catch (Exception e){
            throw e;
        }

    }


}
