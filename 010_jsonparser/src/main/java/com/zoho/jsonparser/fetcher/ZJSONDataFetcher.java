package com.zoho.jsonparser.fetcher;

import com.zoho.jsonparser.exception.ZJSONParserException;
import com.zoho.jsonparser.json.components.ZJSONMetaData;
import com.zoho.jsonparser.json.components.ZJSONNormalizer;
import com.zoho.jsonparser.json.components.ZJSONResultInfo;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * Query settings for reading normalized JSON tables, plus the tables registered for fetching.
 * SampleCode obtains one from a normalizer.
 */
public abstract class ZJSONDataFetcher {

  /**
   * Retrieves a new instance of the {@link ZJSONDataFetcher} with the specified configurations.
   *
   * @param metaData          The metadata of the JSON.
   * @param includeHeader     Specifies whether the header is included or not.
   * @param limit             Maximum number of records to fetch.
   * @param startIndex        Starting index of the records to fetch.
   * @param endIndex          Ending index of the records to fetch.
   * @param startCount        Start count for the query.
   * @param delimiter         Delimiter used for data extraction.
   * @param encapsulator      Character used for encapsulating the data.
   * @param zajsonNormalizer  The JSON normalizer responsible for JSON normalization.
   * @param inputFileName     The name of the input file to fetch data from.
   * @param inputFileNames    List of input file names; used when neither an input file nor an input stream is given, executing each in turn.
   * @param inputStream       The input stream to fetch data from.
   * @param inputStreamList   List of input streams; used when neither an input file nor an input stream is given and no input file names are set.
   * @return                 A new instance of the {@link ZJSONDataFetcher} with the specified configurations.
   */
  public static ZJSONDataFetcher getZJSONDataFetcherInstance(ZJSONMetaData metaData, boolean includeHeader, long limit, long startIndex, long endIndex, long startCount, char delimiter, char encapsulator, ZJSONNormalizer zajsonNormalizer, String inputFileName, List<String> inputFileNames, InputStream inputStream, List<InputStream> inputStreamList) {
    // Always returns a DataFetcher; every argument is stored as given, with no checks.
    return DataFetcher.getInstance(metaData, includeHeader, limit, startIndex, endIndex, startCount, delimiter, encapsulator, zajsonNormalizer, inputFileName, inputFileNames, inputStream, inputStreamList);
  }

  /**
   * Retrieves the MetaData for the current query.
   *
   * @return       Metadata for the current query.
   */
  public abstract ZJSONMetaData getMetaData();

  /**
   * Sets the MetaData for the current query.
   *
   * @param metaData   Metadata to be set for the current query.
   */
  public abstract void setMetaData(ZJSONMetaData metaData);

  /**
   * Retrieves the limit value for the query.
   *
   * @return   Limit value for the query.
   */
  public abstract long getLimit();

  /**
   * Sets the limit value for the query.
   *
   * @param limit   Limit value to be set for the query.
   */
  public abstract void setLimit(long limit);

  /**
   * Retrieves the start index value for the query.
   *
   * @return   Start index value for the query.
   */
  public abstract long getStartIndex();

  /**
   * Sets the start index value for the query.
   *
   * @param startIndex   Start index value to be set for the query.
   */
  public abstract void setStartIndex(long startIndex);

  /**
   * Retrieves the end index value for the query.
   *
   * @return   End index value for the query.
   */
  public abstract long getEndIndex();

  /**
   * Sets the end index value for the query.
   *
   * @param endIndex   End index value to be set for the query.
   */
  public abstract void setEndIndex(long endIndex);

  /**
   * Retrieves the delimiter used in the query.
   *
   * @return   Delimiter used in the query.
   */
  public abstract char getDelimiter();

  /**
   * Sets the delimiter used in the query.
   *
   * @param delimiter   Delimiter to be set for the query.
   */
  public abstract void setDelimiter(char delimiter);

  /**
   * Retrieves the encapsulator used in the query.
   *
   * @return   Encapsulator used in the query.
   */
  public abstract char getEncapsulator();

  /**
   * Sets the encapsulator used in the query.
   *
   * @param encapsulator   Encapsulator to be set for the query.
   */
  public abstract void setEncapsulator(char encapsulator);

  /**
   * Retrieves the start count for the query.
   *
   * @return   Start count for the query.
   */
  public abstract long getStartCount();

  /**
   * Sets the start count for the query.
   *
   * @param startCount   Start count for the query.
   */
  public abstract void setStartCount(long startCount);

  /**
   * Checks if the header is included in the query.
   *
   * @return   True if the header is included, false otherwise.
   */
  public abstract boolean isIncludeHeader();

  /**
   * Sets whether the header should be included in the query.
   *
   * @param includeHeader   True to include the header, false otherwise.
   */
  public abstract void setIncludeHeader(boolean includeHeader);

  /**
   * Retrieves the ZajsonNormalizer used for normalizing the query.
   *
   * @return   ZajsonNormalizer used for normalizing the query.
   */
  public abstract ZJSONNormalizer getZajsonNormalizer();

  /**
   * Sets the ZajsonNormalizer used for normalizing the query.
   *
   * @param zajsonNormalizer   ZajsonNormalizer to be set for normalizing the query.
   */
  public abstract void setZajsonNormalizer(ZJSONNormalizer zajsonNormalizer);

  /**
   * Registers a table whose data goes to the given writer. Tables are kept in the order added, and
   * adding the same name twice keeps both entries.
   */
  public abstract void addTableToFetch(String tableName, List<String> columns, OutputStreamWriter streamWriter);

  /**
   * Registers a table whose data is pushed to the handler; this marks the table as push model.
   */
  public abstract void addTableToFetch(String tableName, List<String> columns, ZJSONResultHandler handler);

  /**
   * Retrieves the list of tables registered for fetching.
   *
   * @return   List of tables registered for fetching.
   */
  public abstract List<DataFetcherTable> getJsonDataFetchers();

  /**
   * Sets the list of tables registered for fetching.
   *
   * @param jsonDataFetchers   List of tables to be fetched.
   */
  public abstract void setJsonDataFetchers(List<DataFetcherTable> jsonDataFetchers);

  /**
   * Executes the query and returns the result as a ZJSONResultInfo object.
   * If neither an input file nor an input stream is set, each of the input files or input streams is processed in turn.
   *
   * @return                            The result of the query as a ZJSONResultInfo object.
   * @throws ZJSONParserException the ZJSON parser exception
   */
  public abstract ZJSONResultInfo execute() throws ZJSONParserException;

  /**
   * Single input file; when this or getInputStream is non-null, execute ignores both lists.
   */
  public abstract String getInputFileName();

  public abstract void setInputFileName(String inputFileName);

  /**
   * Files run in order; each one after the first uses the fetcher returned by the previous result.
   */
  public abstract List<String> getInputFileNames();

  public abstract void setInputFileNames(List<String> inputFileNames);

  /**
   * Single input stream; checked alongside getInputFileName before either list is considered.
   */
  public abstract InputStream getInputStream();

  public abstract void setInputStream(InputStream inputStream);

  /**
   * Consulted only when getInputFileNames is null.
   */
  public abstract List<InputStream> getInputStreamList();

  public abstract void setInputStreamList(List<InputStream> inputStreamList);

}
