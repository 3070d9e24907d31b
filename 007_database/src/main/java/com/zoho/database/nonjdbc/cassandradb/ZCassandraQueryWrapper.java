/*
 * Wraps CQL text and returns a new CassandraSQLQuery carrying that same text on each getQuery
 * call.
 */
package com.zoho.database.nonjdbc.cassandradb;

import com.zoho.database.nonjdbc.ZNoSqlQuery;
import com.zoho.database.nonjdbc.ZNoSqlQueryWrapper;

public class ZCassandraQueryWrapper implements ZNoSqlQueryWrapper {
    private final String query;
    public ZCassandraQueryWrapper(String query) {
        this.query = query;
    }

    @Override
    public ZNoSqlQuery getQuery() {
        return new CassandraSQLQuery(this.query);
    }
}
