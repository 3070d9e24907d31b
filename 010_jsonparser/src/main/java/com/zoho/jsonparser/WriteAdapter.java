/*
 * Implements the result handler so a fetcher can push data with its column list to it.
 */
package com.zoho.jsonparser;

import com.zoho.jsonparser.fetcher.ZJSONResultHandler;

import java.util.List;

class WriteAdapter implements ZJSONResultHandler {

  @Override
  public void handleData(List<String> columnList, Object data) throws Exception {

    /**
     Add the logic to process

     */

  }

}
