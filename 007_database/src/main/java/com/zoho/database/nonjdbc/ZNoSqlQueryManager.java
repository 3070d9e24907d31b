/*
 * Static helper returning, unchanged, the query the given wrapper supplies.
 */
package com.zoho.database.nonjdbc;

public class ZNoSqlQueryManager {
    public static ZNoSqlQuery getQuery(ZNoSqlQueryWrapper adapter) {
        return adapter.getQuery();
    }
}
