/*
 * Holds the settings for one normalization run: the source, key names, record range, CSV format,
 * output tables and metadata. It is filled in one of three ways: from a ZJSONNormalizer for a
 * metadata pass, optionally with a limit; from a ZJSONDataFetcher, which supplies the range, CSV
 * settings, tables and metadata; or by copying another instance. ZJSONNormalizerMethods reads it
 * while processing, with checkJsonToProcess using limit, startIndex and endIndex, and
 * writeDataToFile using the fetchers, delimiter, encapsulator and includeHeader. The setters
 * assign values directly without checking them.
 */
package com.zoho.jsonparser.json.components.util;

import com.zoho.jsonparser.fetcher.DataFetcherTable;
import com.zoho.jsonparser.fetcher.ZJSONDataFetcher;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;
import com.zoho.jsonparser.json.components.ZJSONMetaData;
import com.zoho.jsonparser.json.components.ZJSONNormalizer;

import java.io.InputStream;
import java.util.List;

public class ZJSONNormalizerParam {



    private String fileName;
    private String primaryKey;
    private String jsonName;
    /**
     * A value of -1 turns off the range check; otherwise a record is processed only when
     * startIndex <= count <= endIndex.
     */
    private long startIndex;
    private long endIndex;
    private boolean isMetaOp;
    private long batchCount;
    /**
     * A value of -1 means no limit. checkJsonToProcess tests the limit before the range, so a
     * count above the limit is rejected even if it falls inside the range.
     */
    private long limit;
    private long startCount;
    private char delimiter;
    private char encapsulator;
    /**
     * A header row is written only when this is true and the batch count given to writeDataToFile
     * is at most 1.
     */
    private boolean includeHeader;
    private ZJSONMetaData metaData;
    /**
     * Each entry is one output table. writeDataToFile skips tables that have no columns, passes
     * push-model tables to their handler, and writes the others as CSV to the table's writer.
     */
    private java.util.List<DataFetcherTable> jsonDataFetchers;
    /**
     * Only the copy constructor and the setters assign this field and the two after it, so a newly
     * built instance holds false, null and 0.
     */
    private boolean isJsonObject;
    private JSONOrderedObject keyRelation;
    private long arrayCount;
    private InputStream inputStream;

    public ZJSONNormalizerParam(ZJSONNormalizer param, boolean isMetaOp )
    {
        // Defaults for a metadata pass: limit, start index, end index and start count are all -1,
        // there are no fetchers or metadata, the delimiter is a comma, the encapsulator is a
        // double quote, and the header is on. The null path and stream make the main constructor
        // fall back to the normalizer's own source.
        this( param , null , null , isMetaOp ,  -1, -1, -1 , -1 , null, ',', '\"', true, null);
    }

    public ZJSONNormalizerParam(ZJSONNormalizer param, boolean isMetaOp , long limit)
    {
        // Uses the same defaults, except that the caller supplies the limit.
        this( param , null , null , isMetaOp , limit, -1, -1, -1 , null , ',', '\"', true, null);

    }

    public ZJSONNormalizerParam( ZJSONDataFetcher zajsonDataFetcher )
    {
       // Takes every run setting from the fetcher, including its own input file name or stream,
       // and always sets isMetaOp to false.
       this( zajsonDataFetcher.getZajsonNormalizer() , zajsonDataFetcher.getInputFileName(), zajsonDataFetcher.getInputStream() , false ,
               zajsonDataFetcher.getLimit() , zajsonDataFetcher.getStartIndex() , zajsonDataFetcher.getEndIndex() , zajsonDataFetcher.getStartCount(),
               zajsonDataFetcher.getJsonDataFetchers() , zajsonDataFetcher.getDelimiter() , zajsonDataFetcher.getEncapsulator(),
               zajsonDataFetcher.isIncludeHeader() , zajsonDataFetcher.getMetaData());

    }

    ZJSONNormalizerParam( ZJSONNormalizerParam param )
    {
        // The copy is shallow because each setter only assigns: the fetcher list, metadata, key
        // relation and input stream are shared with the source. Unlike the main constructor, this
        // copies both fileName and inputStream.
        this.setLimit( param.getLimit() );
        this.setPrimaryKey( param.getPrimaryKey() );
        this.setJsonName( param.getJsonName() );
        this.setMetaOp( param.getMetaOp() );
        this.setBatchCount( param.getBatchCount() );
        this.setStartIndex( param.getStartIndex() );
        this.setEndIndex( param.getEndIndex() );
        this.setJsonDataFetchers( param.getJsonDataFetchers() );
        this.setDelimiter( param.getDelimiter() );
        this.setEncapsulator( param.getEncapsulator() );
        this.setIncludeHeader( param.isIncludeHeader());
        this.setMetaData( param.getMetaData() );
        this.setStartCount( param.getStartCount() );
        this.setFileName( param.getFileName() );
        this.setKeyRelation( param.getKeyRelation() );
        this.setMetaData( param.getMetaData() );
        this.setArrayCount( param.getArrayCount() );
        this.setJsonObject( param.isJsonObject() );
        this.setInputStream( param.getInputStream() );
    }


    public ZJSONNormalizerParam( ZJSONNormalizer param, String inputFilePath ,  InputStream inputStream , boolean isMetaOp , long limit , long startIndex , long endIndex , long startCount , java.util.List<DataFetcherTable> jsonDataFetcher
            , char delimiter , char encapsulator , boolean includeHeader , ZJSONMetaData zajsonMetaData)
    {
        // Takes the primary key, JSON name and batch count from the normalizer, and everything
        // else from the arguments.
        this.setLimit( limit );
        this.setPrimaryKey( param.getPrimaryKey() );
        this.setJsonName( param.getJsonName() );
        this.setMetaOp( isMetaOp );
        this.setBatchCount( param.getBatchCount() );
        this.setStartIndex( startIndex );
        this.setEndIndex( endIndex );
        this.setJsonDataFetchers( jsonDataFetcher );
        this.setDelimiter( delimiter );
        this.setEncapsulator( encapsulator );
        this.setIncludeHeader( includeHeader );
        this.setMetaData( zajsonMetaData );
        this.setStartCount( startCount );
        // Only one source is stored: for a file-based normalizer the stream stays null, and
        // otherwise fileName stays null. A null argument falls back to the normalizer's own path
        // or stream.
        if( param.isFile() )
        {
            this.setFileName( inputFilePath == null ? param.getFileName() : inputFilePath );
        }
        else
        {
            this.setInputStream( inputStream == null ? param.getInputStream() : inputStream );
        }

    }

    public long getArrayCount() {
        return arrayCount;
    }

    public void setArrayCount(long arrayCount) {
        this.arrayCount = arrayCount;
    }

    public long getBatchCount()
    {
        return batchCount;
    }

    public void setBatchCount(long batchCount)
    {
        this.batchCount = batchCount;
    }

    public boolean getMetaOp()
    {
        return isMetaOp;
    }

    public void setMetaOp(boolean metaOp)
    {
        isMetaOp = metaOp;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getPrimaryKey()
    {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public String getJsonName()
    {
        return jsonName;
    }

    public void setJsonName(String jsonName)
    {
        this.jsonName = jsonName;
    }

    public long getStartIndex()
    {
        return startIndex;
    }

    public void setStartIndex(long startIndex)
    {
        this.startIndex = startIndex;
    }

    public long getLimit()
    {
        return limit;
    }

    public void setLimit(long limit)
    {
        this.limit = limit;
    }

    public long getEndIndex()
    {
        return endIndex;
    }

    public void setEndIndex(long endIndex)
    {
        this.endIndex = endIndex;
    }

    public long getStartCount() {
        return startCount;
    }

    public void setStartCount(long startCount)
    {
        this.startCount = startCount;
    }

    public char getDelimiter()
    {
        return delimiter;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public char getEncapsulator() {
        return encapsulator;
    }

    public void setEncapsulator(char encapsulator) {
        this.encapsulator = encapsulator;
    }

    public boolean isIncludeHeader() {
        return includeHeader;
    }

    public void setIncludeHeader(boolean includeHeader) {
        this.includeHeader = includeHeader;
    }

    public java.util.List<DataFetcherTable> getJsonDataFetchers() {
        return jsonDataFetchers;
    }

    public void setJsonDataFetchers(java.util.List<DataFetcherTable> jsonDataFetchers) {
        this.jsonDataFetchers = jsonDataFetchers;
    }

    public ZJSONMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(ZJSONMetaData metaData) {
        this.metaData = metaData;
    }

    public boolean isJsonObject() {
        return isJsonObject;
    }

    public void setJsonObject(boolean jsonObject) {
        isJsonObject = jsonObject;
    }

    public JSONOrderedObject getKeyRelation() {
        return keyRelation;
    }

    public void setKeyRelation(JSONOrderedObject keyRelation) {
        this.keyRelation = keyRelation;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
