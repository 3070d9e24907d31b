/*
 * Connects the agent's NoSQL task flow to Azure Cosmos DB. Each operation builds a new
 * direct-connection Cosmos adapter from the credential's connection string and password, plus the
 * timeout set up in the constructor. With that adapter it lists tables, tests connectivity, or
 * runs a wrapped query and streams the resulting documents into a file.
 */
package com.zoho.agent.datasource.sql.task.nosql.cosmosdb;

import static com.zoho.agent.datasource.sql.task.nosql.cosmosdb.CosmosConstants.COSMOS_SOCKET_CONNECT_TIMEOUT_VALUE;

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
import com.zoho.database.nonjdbc.cosmosdb.ZCosmoQueryWrapper;
import com.zoho.database.nonjdbc.cosmosdb.ZCosmosConnectionAdapter;

import java.io.FileOutputStream;
import java.util.List;
import java.util.logging.Logger;

import org.bson.Document;

public class CosmosOperations extends NoSQLOperations {

    public CosmosOperations() {
        // Only the third slot gets a value, the configured Cosmos timeout; the other three are
        // null. This one object is reused by every adapter this instance creates.
        timeout = new ZNoSqlTimeOut(null, null,COSMOS_SOCKET_CONNECT_TIMEOUT_VALUE, null);
    }

    private static final Logger LOGGER = Logger.getLogger(CosmosOperations.class.getName());
    @Override
    public List<String> getTableList(DBDataSource dataSource) throws Exception {
        SQLCredential sqlCredential = dataSource.getSQLCredential();
        // Table listing is delegated to the inherited getTables, so only the Cosmos-specific
        // adapter is chosen here.
        return  getTables(sqlCredential, new ZCosmosConnectionAdapter(sqlCredential.getConnStr(), sqlCredential.getPassword(),timeout,"DIRECTCONNECTION"));
    }

    @Override
    public String getPrimaryKey() {
        return CosmosConstants.COSMOS_PKKEY;
    }

    @Override
    public ZNoSqlQuery getNoSQLQuery(String query, Long processingDocSize) {
        // The query text is wrapped as-is; no size-based limit is attached, unlike the Mongo
        // version.
        return ZNoSqlQueryManager.getQuery(new ZCosmoQueryWrapper(query));
    }

    @Override
    public void writeTableToJson(SQLCredential sqlCredential, String tableName, ZNoSqlQuery noSqlQuery,  Long processingDocSize, FileOutputStream os, Long maxFileSize) throws Exception {
        // Both resources use try-with-resources, so the result set closes before the connection,
        // even when writing fails.
        try(ZNoSqlConnection con = ZNoSqlConnectionManager.getConnection(new ZCosmosConnectionAdapter(sqlCredential.getConnStr(), sqlCredential.getPassword(), timeout, "DIRECTCONNECTION"))) {
            try(ZNoSqlResultSet<Document> resultSet=con.executeQuery(sqlCredential.getDbName(),tableName,noSqlQuery)){
                // Documents are written in batches of processingDocSize, with the write capped by
                // maxFileSize.
                resultSet.writeResultInFile(os,processingDocSize,200L,maxFileSize);
            }
        }
    }

    @Override
    public String getDatabaseVersion(SQLCredential sqlCredential) {
         return  null;
    }

    @Override
    public boolean testConnection(SQLCredential sqlCredential) throws Exception {
        // Success means only that a connection could be obtained; it is closed right away.
        // Connection failures reach the caller as exceptions rather than a false return.
        try(ZNoSqlConnection connection=ZNoSqlConnectionManager.getConnection(new ZCosmosConnectionAdapter(sqlCredential.getConnStr(),sqlCredential.getPassword(),timeout,"DIRECTCONNECTION"))){
            return connection!=null;
        }
        catch (Exception e){
            throw e;
        }
    }
}
