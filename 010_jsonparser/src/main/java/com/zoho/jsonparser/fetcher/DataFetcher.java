/*
 * Holds every setting of one fetch together with the tables registered for it. addTableToFetch
 * appends entries that execute() later reads, so all tables must be added before execute() is
 * called. When a single file or stream is set, execute() builds a ZJSONNormalizerParam from this
 * object, passes it to ZJSONNormalizerUtil.fetchData and wraps the outcome in a ZJSONResultInfo.
 * Otherwise it walks the file-name list or the stream list, and each result supplies the fetcher
 * for the next source.
 */
package com.zoho.jsonparser.fetcher;

import com.zoho.jsonparser.exception.ZJSONParserException;
import com.zoho.jsonparser.json.components.ZJSONMetaData;
import com.zoho.jsonparser.json.components.ZJSONNormalizer;
import com.zoho.jsonparser.json.components.ZJSONResultInfo;
import com.zoho.jsonparser.json.components.util.ZJSONNormalizerParam;
import com.zoho.jsonparser.json.components.util.ZJSONNormalizerUtil;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

class DataFetcher extends ZJSONDataFetcher {

  private ZJSONMetaData metaData;

  private boolean includeHeader;

  private long limit;

  private long startIndex;

  private long endIndex;

  private long startCount;

  private char delimiter;

  private char encapsulator;

  private ZJSONNormalizer zajsonNormalizer;

  /**
   * Starts empty for every new instance and keeps tables in the order they were added.
   */
  private List<DataFetcherTable> jsonDataFetchers;

  private String inputFileName;

  /**
   * Read only when neither inputFileName nor inputStream is set, and it takes precedence over
   * inputStreamList.
   */
  private List<String> inputFileNames;

  private InputStream inputStream;

  private List<InputStream> inputStreamList;


  /**
   * Stores every argument as given, with no checks, and always starts a new empty table list
   * whatever else is passed.
   */
  public DataFetcher(ZJSONMetaData metaData, boolean includeHeader, long limit, long startIndex, long endIndex, long startCount, char delimiter, char encapsulator, ZJSONNormalizer zajsonNormalizer, String inputFileName, List<String> inputFileNames, InputStream inputStream, List<InputStream> inputStreamList) {
    this.metaData = metaData;
    this.includeHeader = includeHeader;
    this.limit = limit;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.startCount = startCount;
    this.delimiter = delimiter;
    this.encapsulator = encapsulator;
    this.zajsonNormalizer = zajsonNormalizer;
    this.jsonDataFetchers = new ArrayList<>();
    this.inputFileName = inputFileName;
    this.inputFileNames = inputFileNames;
    this.inputStream = inputStream;
    this.inputStreamList = inputStreamList;
  }

  public static ZJSONDataFetcher getInstance(ZJSONMetaData metaData, boolean includeHeader, long limit, long startIndex, long endIndex, long startCount, char delimiter, char encapsulator, ZJSONNormalizer zajsonNormalizer, String inputFileName, List<String> inputFileNames, InputStream inputStream, List<InputStream> inputStreamList) {
    return new DataFetcher(metaData, includeHeader, limit, startIndex, endIndex, startCount, delimiter, encapsulator, zajsonNormalizer, inputFileName, inputFileNames, inputStream, inputStreamList);
  }

  @Override
  public ZJSONMetaData getMetaData() {
    return metaData;
  }

  @Override
  public void setMetaData(ZJSONMetaData metaData) {
    this.metaData = metaData;
  }

  @Override
  public long getLimit() {
    return limit;
  }

  @Override
  public void setLimit(long limit) {
    this.limit = limit;
  }

  @Override
  public long getStartIndex() {
    return startIndex;
  }

  @Override
  public void setStartIndex(long startIndex) {
    this.startIndex = startIndex;
  }

  @Override
  public long getEndIndex() {
    return endIndex;
  }

  @Override
  public void setEndIndex(long endIndex) {
    this.endIndex = endIndex;
  }

  @Override
  public char getDelimiter() {
    return delimiter;
  }

  @Override
  public void setDelimiter(char delimiter) {
    this.delimiter = delimiter;
  }

  @Override
  public char getEncapsulator() {
    return encapsulator;
  }

  @Override
  public void setEncapsulator(char encapsulator) {
    this.encapsulator = encapsulator;
  }

  @Override
  public long getStartCount() {
    return startCount;
  }

  @Override
  public void setStartCount(long startCount) {
    this.startCount = startCount;
  }

  @Override
  public boolean isIncludeHeader() {
    return includeHeader;
  }

  @Override
  public void setIncludeHeader(boolean includeHeader) {
    this.includeHeader = includeHeader;
  }

  @Override
  public ZJSONNormalizer getZajsonNormalizer() {
    return zajsonNormalizer;
  }

  @Override
  public void setZajsonNormalizer(ZJSONNormalizer zajsonNormalizer) {
    this.zajsonNormalizer = zajsonNormalizer;
  }

  @Override
  public List<DataFetcherTable> getJsonDataFetchers() {
    return jsonDataFetchers;
  }

  @Override
  public void setJsonDataFetchers(List<DataFetcherTable> jsonDataFetchers) {
    // Replaces the table list, so later addTableToFetch calls append to the list passed here.
    this.jsonDataFetchers = jsonDataFetchers;
  }

  @Override
  public String getInputFileName() {
    return inputFileName;
  }

  @Override
  public void setInputFileName(String inputFileName) {
    this.inputFileName = inputFileName;
  }

  @Override
  public List<String> getInputFileNames() {
    return inputFileNames;
  }

  @Override
  public void setInputFileNames(List<String> inputFileNames) {
    this.inputFileNames = inputFileNames;
  }

  @Override
  public InputStream getInputStream() {
    return inputStream;
  }

  @Override
  public void setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  @Override
  public List<InputStream> getInputStreamList() {
    return inputStreamList;
  }

  @Override
  public void setInputStreamList(List<InputStream> inputStreamList) {
    this.inputStreamList = inputStreamList;
  }

  @Override
  public void addTableToFetch(String tableName, List<String> columns, OutputStreamWriter streamWriter) {
    // Registers a pull-model table whose rows go to the given writer.
    this.jsonDataFetchers.add(new DataFetcherTable(tableName, columns, streamWriter));
  }

  @Override
  public void addTableToFetch(String tableName, List<String> columns, ZJSONResultHandler handler) {
    // Registers a push-model table whose data is handed to the given handler.
    this.jsonDataFetchers.add(new DataFetcherTable(tableName, columns, handler));
  }

  @Override
  public ZJSONResultInfo execute() throws ZJSONParserException {
    // A single file or a single stream takes this branch, and the two lists are then not
    // consulted.
    if(getInputFileName() != null || getInputStream() != null) {
      // The parameter object is built from this fetcher at call time, so any setter calls made
      // before execute() are applied.
      return ZJSONResultInfo.getInstance(this, new ZJSONNormalizerUtil().fetchData(new ZJSONNormalizerParam(this)));
    }
    else {
      return executeMultipleFiles();
    }
  }

  /**
   * Processes sources one after another and returns only the last result. It returns null when
   * neither list is set or the chosen list is empty.
   */
  private ZJSONResultInfo executeMultipleFiles() {
    int count = 0;
    ZJSONResultInfo zajsonResultInfo = null;
    if(getInputFileNames() != null) {
      for (String fileName : getInputFileNames()) {
        count++;
        // The first source runs on this fetcher itself by setting its single file name. That
        // leaves inputFileName non-null, so a later execute() on this object takes the
        // single-source branch.
        if (count == 1) {
          setInputFileName(fileName);
          zajsonResultInfo = ZJSONResultInfo.getInstance(this, new ZJSONNormalizerUtil().fetchData(new ZJSONNormalizerParam(this)));
        } else {
          // Each later file is run by a fetcher that the previous result supplies. With three
          // files, file 1 runs on this object, file 2 runs on the fetcher from result 1, file 3
          // runs on the fetcher from result 2, and result 3 is returned.
          ZJSONDataFetcher zajsonDataFetcher = zajsonResultInfo.getNextDataFetcher(fileName);
          zajsonResultInfo = ZJSONResultInfo.getInstance(zajsonDataFetcher, new ZJSONNormalizerUtil().fetchData(new ZJSONNormalizerParam(zajsonDataFetcher)));
        }
      }
    }
    else if(getInputStreamList() != null) {
      for (InputStream inputStream : getInputStreamList()) {
        count++;
        if (count == 1) {
          // Handles streams the same way as files: the first stream is set on this fetcher and
          // later ones are chained through each previous result.
          setInputStream(inputStream);
          zajsonResultInfo = ZJSONResultInfo.getInstance(this, new ZJSONNormalizerUtil().fetchData(new ZJSONNormalizerParam(this)));
        } else {
          ZJSONDataFetcher zajsonDataFetcher = zajsonResultInfo.getNextDataFetcher(inputStream);
          zajsonResultInfo = ZJSONResultInfo.getInstance(zajsonDataFetcher, new ZJSONNormalizerUtil().fetchData(new ZJSONNormalizerParam(zajsonDataFetcher)));
        }
      }
    }
    return zajsonResultInfo;
  }

}
