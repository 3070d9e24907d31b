/*
 * Cosmos SQL count query template and the placeholder that is replaced by a container name.
 */
package com.zoho.database.nonjdbc.cosmosdb;

import com.zoho.database.nonjdbc.ZNoSqlConstants;

interface CosmosDBConstants extends ZNoSqlConstants {
  String COUNTQUERY = "select value count(*) from <CONTAINERNAME>";
  
  String CONTAINERNAMESYNTAX = "<CONTAINERNAME>";
}
