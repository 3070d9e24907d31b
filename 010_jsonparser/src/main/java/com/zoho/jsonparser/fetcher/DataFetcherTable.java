/*
 * Describes one table to fetch: its name, its columns and where its data goes. Each constructor
 * sets exactly one sink and leaves the other null. A writer sink sets isPushModel to false and a
 * handler sink sets it to true.
 */
package com.zoho.jsonparser.fetcher;

import java.io.OutputStreamWriter;
import java.util.List;

public class DataFetcherTable {
  private String tableName;
  private List<String> columns;
  private OutputStreamWriter outputStreamWriter;
  private ZJSONResultHandler handler;
  /**
   * Tells which sink is in use: true means data is pushed to the handler, false means it is
   * written to the writer.
   */
  private boolean isPushModel;

  protected DataFetcherTable(String tableName, List<String> columns, OutputStreamWriter outputStreamWriter) {
    this.tableName = tableName;
    this.columns = columns;
    this.outputStreamWriter = outputStreamWriter;
    this.isPushModel = false;
  }

  public DataFetcherTable(String tableName, List<String> columns, ZJSONResultHandler handler) {
    this.tableName = tableName;
    this.columns = columns;
    this.handler = handler;
    this.isPushModel = true;
  }

  public String getTableName() {
    return tableName;
  }

  protected void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public List<String> getColumns() {
    return columns;
  }

  public void setColumns(List<String> columns) {
    this.columns = columns;
  }

  public OutputStreamWriter getOutputStreamWriter() {
    return outputStreamWriter;
  }

  public void setOutputStreamWriter(OutputStreamWriter outputStreamWriter) {
    this.outputStreamWriter = outputStreamWriter;
  }

  public ZJSONResultHandler getHandler() {
    return handler;
  }

  /**
   * Replaces the handler without touching isPushModel, so the flag must be kept in step with
   * setPushModel.
   */
  public void setAdapter(ZJSONResultHandler handler) {
    this.handler = handler;
  }

  public boolean isPushModel() {
    return isPushModel;
  }

  /**
   * Changes only the flag, so the matching sink has to be set separately.
   */
  public void setPushModel(boolean pushModel) {
    isPushModel = pushModel;
  }
}
