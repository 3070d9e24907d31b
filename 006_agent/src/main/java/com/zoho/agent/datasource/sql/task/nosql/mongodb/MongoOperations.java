/*
 * Connects the agent's NoSQL task flow to MongoDB. Each call builds a new direct-connection Mongo
 * adapter from the credential's connection string and the timeout set up in the constructor. With
 * it, the class lists collections, reads the server version, or runs a wrapped query and streams
 * the documents to a file. Queries get a row limit from the processing size, and a connection test
 * passes only when collections are found.
 */
package com.zoho.agent.datasource.sql.task.nosql.mongodb;

import static com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoConstants.MONGO_MAX_CONNECTION_LIFETIME_VALUE;
import static com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoConstants.MONGO_MAX_WAIT_TIME_VALUE;
import static com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoConstants.MONGO_SOCKET_CONNECT_TIMEOUT_VALUE;
import static com.zoho.agent.datasource.sql.task.nosql.mongodb.MongoConstants.MONGO_SOCKET_READ_TIMEOUT_VALUE;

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
import com.zoho.database.nonjdbc.mongodb.ZMongoConnectionAdapter;
import com.zoho.database.nonjdbc.mongodb.ZMongoQueryWrapper;

import java.io.FileOutputStream;
import java.util.List;
import java.util.logging.Logger;

import org.bson.Document;

public class MongoOperations extends NoSQLOperations {

    public MongoOperations() {
        // All four configured Mongo timeouts are used here, unlike the Cosmos class. This single
        // object is shared by every adapter this instance creates.
        timeout = new ZNoSqlTimeOut(MONGO_MAX_WAIT_TIME_VALUE, MONGO_MAX_CONNECTION_LIFETIME_VALUE, MONGO_SOCKET_CONNECT_TIMEOUT_VALUE, MONGO_SOCKET_READ_TIMEOUT_VALUE);
    }

    private static final Logger LOGGER = Logger.getLogger(MongoOperations.class.getName());

    @Override
    public List<String> getTableList(DBDataSource dataSource) throws Exception {
        SQLCredential sqlCredential = dataSource.getSQLCredential();
        // The Mongo adapter takes only the connection string; no separate password is passed,
        // unlike Cosmos.
        return getTables(sqlCredential, new ZMongoConnectionAdapter(sqlCredential.getConnStr(),timeout,"DIRECTCONNECTION"));
    }
    @Override
    public String getPrimaryKey() {
        return MongoConstants.MONGO_PKKEY;
    }

    @Override
    public ZNoSqlQuery getNoSQLQuery(String query, Long processingDocSize) {
        // A null size leaves the limit null. Otherwise it is narrowed with intValue, so 500 gives
        // a limit of 500, but values above Integer.MAX_VALUE do not survive the conversion
        // unchanged.
        Integer limit=processingDocSize!=null? processingDocSize.intValue() :null;
        // The configured max wait time is passed with the query as well as through the connection
        // timeout.
        return ZNoSqlQueryManager.getQuery(new ZMongoQueryWrapper(query,null,null,limit,null,MONGO_MAX_WAIT_TIME_VALUE,1000L));
    }

     @Override
    public void writeTableToJson(SQLCredential sqlCredential, String tableName, ZNoSqlQuery noSqlQuery, Long processingDocSize, FileOutputStream os, Long maxFileSize) throws Exception {
         try(ZNoSqlConnection con = ZNoSqlConnectionManager.getConnection(new ZMongoConnectionAdapter(sqlCredential.getConnStr(), timeout, "DIRECTCONNECTION"))) {
             try(ZNoSqlResultSet<Document> resultSet = con.executeQuery(sqlCredential.getDbName(), tableName, noSqlQuery)) {
                 // Documents are written in batches of processingDocSize, with the write capped by
                 // maxFileSize; the result set and connection are closed in reverse order
                 // afterwards.
                 resultSet.writeResultInFile(os,processingDocSize,200L,maxFileSize);
             }
         }
    }

    @Override
    public String getDatabaseVersion(SQLCredential sqlCredential) throws Exception {
        try(ZNoSqlConnection connection=ZNoSqlConnectionManager.getConnection(new ZMongoConnectionAdapter(sqlCredential.getConnStr(),timeout,"DIRECTCONNECTION"))){
            // The version is asked for against the credential's database name, on a connection
            // that is closed once the value is returned.
            return connection.getDocumentDBVersion(sqlCredential.getDbName());
        }
    }

    @Override
    public boolean testConnection(SQLCredential sqlCredential) throws Exception {
        try {
            // A reachable database with no collections returns false, while connection or listing
            // errors propagate to the caller as exceptions.
            return !getTables(sqlCredential,new ZMongoConnectionAdapter(sqlCredential.getConnStr(),timeout,"DIRECTCONNECTION")).isEmpty();
        }
        catch (Exception e){
            throw e;
        }
    }
}
