/*
 * Callback that receives fetched data with its columns and may throw.
 */
package com.zoho.jsonparser.fetcher;

import java.util.List;

public interface ZJSONResultHandler {
  void handleData(List<String> columnList, Object data) throws Exception;
}
