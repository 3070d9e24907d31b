/*
 * Declares what a normalizer offers: it is set up with a JSON source (a file name or an
 * InputStream), a primary key name, a JSON name and a batch count, and it produces metadata and
 * data fetchers. Callers get an instance from the protected factories, read the table layout with
 * getMetaData, and then pass that ZJSONMetaData to a getJSONDataFetcher overload along with an
 * output target. ZJSONNormalizerParam reads isFile to choose between the file name and the input
 * stream, so the flag must match whichever source was set.
 */
package com.zoho.jsonparser.json.components;

import com.zoho.jsonparser.fetcher.ZJSONDataFetcher;

import java.io.InputStream;
import java.util.List;

/**
 * This class serves to get the variables which are required for the normalization and to normalize the given json.
 * <p> It will contains the inputFileName, primaryKey, batchCount and jsonName and will return the arguments which are required to perform the necessary operations.
 */
public abstract class ZJSONNormalizer {


    /** To get instance of ZJSONNormalizer */
    protected static ZJSONNormalizer getInstance(String inputFileName , String  primaryKey , String  jsonName , long batchCount )
    {
        // Builds the instance through Normalizer; this abstract type declares no fields, so all
        // configuration lives in the returned subclass.
        return Normalizer.getInstance( inputFileName , primaryKey , jsonName , batchCount );
    }

    /**
     * Stream variant of the factory: the primary key, JSON name and batch count are the same, and
     * only the source differs.
     */
    protected static ZJSONNormalizer getInstance( InputStream inputStream , String primaryKey , String jsonName , long batchCount)
    {
        return Normalizer.getInstance( inputStream , primaryKey , jsonName , batchCount );
    }

    /** To get the input filePath */
    public abstract String getFileName ();

    public abstract void setFileName ( String fileName );

    /** To get the primaryKey */
    public abstract String getPrimaryKey ();

    public abstract void setPrimaryKey ( String primaryKey );

    /** To get the jsonName */
    public abstract String getJsonName ();

    public abstract void setJsonName ( String jsonName );

    /** To get the number of records to process*/
    public abstract long getBatchCount ();

    public abstract void setBatchCount ( long batchCount );

    public abstract InputStream getInputStream();

    public abstract void setInputStream( InputStream inputStream );

    /**
     * ZJSONNormalizerParam copies getFileName when this returns true and getInputStream otherwise,
     * so the other source is never carried into a run.
     */
    public abstract boolean isFile();

    public abstract void setFile( boolean isFile );

    public abstract ZJSONMetaData getMetaData();

    /**
     * In ZJSONNormalizerParam and checkJsonToProcess, a limit of -1 means no bound, and a
     * non-negative limit rejects any record whose running count exceeds it; for example, a limit
     * of 100 rejects count 101.
     */
    public abstract ZJSONMetaData getMetaData( long limit );

    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , String outputFilePath );

    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , String outputFilePath , long limit );

    /**
     * When endIndex is above -1, checkJsonToProcess accepts only counts from startIndex to
     * endIndex inclusive; for example, start 5 and end 10 accept count 7 and reject count 11.
     */
    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , String outputFilePath , long limit , long startIndex );

    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , String outputFilePath , long limit , long startIndex , long endIndex );

    /**
     * writeDataToFile builds its CSVStrategy from delimiter and encapsulator, and writes the
     * header only when includeHeader is true and its batch count is at most 1.
     */
    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , String outputFilePath , boolean includeHeader , char delimiter , char encapsulator );

    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , String outputFilePath , boolean includeHeader , long limit , char delimiter , char encapsulator );

    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , String outputFilePath , boolean includeHeader , long limit , long startIndex , char delimiter , char encapsulator );

    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , String outputFilePath , boolean includeHeader , long limit , long startIndex , long endIndex , char delimiter , char encapsulator);

    /**
     * Takes several output paths at once instead of a single path; the other arguments keep their
     * meaning from the single-path overloads.
     */
    public abstract ZJSONDataFetcher getJSONDataFetcher ( ZJSONMetaData zajsonMetaData , java.util.List<String> outputFilePathList , boolean includeHeader , long limit , char delimiter , char encapsulator );

    public abstract  ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , InputStream inputStream );

    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , InputStream inputStream , long limit );

    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , InputStream inputStream , long limit , long startIndex );

    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , InputStream inputStream , long limit , long startIndex , long endIndex );

    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , InputStream inputStream , boolean includeHeader , char delimiter , char encapsulator );

    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , InputStream inputStream , boolean includeHeader , long limit , char delimiter , char encapsulator );

    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , InputStream inputStream , boolean includeHeader , long limit , long startIndex , char delimiter , char encapsulator );

    public abstract ZJSONDataFetcher getJSONDataFetcher( ZJSONMetaData zajsonMetaData , InputStream inputStream , boolean includeHeader , long limit , long startIndex , long endIndex , char delimiter , char encapsulator);

    public abstract ZJSONDataFetcher getJSONDataFetcher ( ZJSONMetaData zajsonMetaData , boolean includeHeader , long limit , char delimiter , char encapsulator , java.util.List<InputStream> outputStreamList);

    /** Used to convert ZJSONNormalizer to string format */
    public String toString() {
        // Reports only these four configuration values, so the input stream and the isFile flag
        // never appear in the text.
        return  "[ File Name : " + getFileName() + ", Primary Key Column Name : " + getPrimaryKey()+", Batch Count : "+getBatchCount() + ", Json Name : "+getJsonName()+" ]";
    }
}
