/*
 * Wraps a driver result set as a ZNoSqlResultSet of rows. It offers row-by-row iteration and
 * passes the driver result set to the file-writing helper that CassandraDBUtil inherits.
 */
package com.zoho.database.nonjdbc.cassandradb;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.zoho.database.nonjdbc.ZNoSqlResultSet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.function.Consumer;

public class CassandraResultSet implements ZNoSqlResultSet<Row> {

    private ResultSet resultSet;
    /**
     * Created once from the result set, so hasNext and next move the same cursor forward across
     * calls.
     */
    private Iterator<Row> resultsetIterator;
    private final CassandraDBUtil cassandraDBUtil = new CassandraDBUtil();

    public CassandraResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
        this.resultsetIterator = resultSet.iterator();
    }

    @Override
    public void writeResultInFile(FileOutputStream writer, Long size, Long flushRowCount, Long maxFileSize) throws IOException {
        cassandraDBUtil.writeDocumentIntoFile(this.resultSet, writer, size, flushRowCount, maxFileSize);
    }

    @Override
    public void write(FileOutputStream writer, Long maxFileSize) throws IOException{
        // Passes a flush row count of 100 and a null size.
        cassandraDBUtil.writeDocumentIntoFile(this.resultSet, writer, null, 100L, maxFileSize);
    }

    @Override
    public void forEachRemaining(Consumer<? super Row> action) {
        this.resultSet.forEach(action);
    }

    @Override
    public boolean hasNext() {
        return resultsetIterator.hasNext();
    }

    @Override
    public Row next() {
        return this.resultsetIterator.next();
    }

    /**
     * Releases nothing; the session that produced the rows is closed through the connection's
     * close.
     */
    @Override
    public void close() throws Exception {

    }
}
