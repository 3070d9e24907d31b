/*
 * Supplies the ZNoSqlQuery that ZNoSqlQueryManager.getQuery hands back.
 */
package com.zoho.database.nonjdbc;

public interface ZNoSqlQueryWrapper {
    ZNoSqlQuery getQuery();
}
