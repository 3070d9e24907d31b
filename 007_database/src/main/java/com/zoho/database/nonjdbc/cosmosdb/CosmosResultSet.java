/*
 * Wraps a Cosmos paged query result as a NoSQL result set of JSON nodes. Reading row by row goes
 * through one iterator taken at construction. The file-writing methods instead pass the paged
 * iterable to the writer that CosmosDBUtil inherits, then call close.
 */
package com.zoho.database.nonjdbc.cosmosdb;

import com.azure.cosmos.util.CosmosPagedIterable;
import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.database.nonjdbc.ZNoSqlResultSet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.function.Consumer;

class CosmosResultSet implements ZNoSqlResultSet<JsonNode> {
  private final CosmosPagedIterable<JsonNode> cosmosPagedIterable;
  private final CosmosDBUtil cosmosDBUtil = CosmosDBUtil.getInstance();
  private final Iterator<JsonNode> jsonNodeIterator;

  public CosmosResultSet(CosmosPagedIterable<JsonNode> cosmosPagedIterable) {
    this.cosmosPagedIterable = cosmosPagedIterable;
    // Taken once, so hasNext, next and forEachRemaining all advance the same cursor.
    this.jsonNodeIterator = this.cosmosPagedIterable.iterator();
  }

  public CosmosPagedIterable<JsonNode> getCosmosPagedIterable() {
    return this.cosmosPagedIterable;
  }
  
  public Iterator<JsonNode> getJsonNodeIterator() {
    return this.jsonNodeIterator;
  }

  @Override
  public void writeResultInFile(FileOutputStream writer,Long size, Long flushRowCount, Long maxFileSize) throws IOException {
    this.cosmosDBUtil.writeDocumentIntoFile(getCosmosPagedIterable(), writer, size,flushRowCount, maxFileSize);
    // close runs only if the write returns without throwing.
    close();
  }

  @Override
  public void write(FileOutputStream writer, Long maxFileSize) throws IOException {
    // No size is passed, and the flush row count is fixed at 100.
    this.cosmosDBUtil.writeDocumentIntoFile(getCosmosPagedIterable(), writer,null,100L, maxFileSize);
    close();    
  }

  @Override
  public void forEachRemaining(Consumer<? super JsonNode> action) {
    getJsonNodeIterator().forEachRemaining(action);
  }

  @Override
  public boolean hasNext() {
    return getJsonNodeIterator().hasNext();
  }

  @Override
  public JsonNode next() {
    return getJsonNodeIterator().next();
  }

  @Override
  public void close() {
    if(getCosmosPagedIterable() != null) {
      getCosmosPagedIterable().stream().close();
    }
  }
}
