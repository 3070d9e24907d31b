/*
 * Holds CQL text that cannot change, which CassandraDBUtil.executeQuery casts to and runs as
 * given.
 */
package com.zoho.database.nonjdbc.cassandradb;

import com.zoho.database.nonjdbc.ZNoSqlQuery;

public class CassandraSQLQuery implements ZNoSqlQuery {
    private final String query;
    public CassandraSQLQuery(String query) {
        this.query = query;
    }
    public String getQuery() {
        return query;
    }
}
