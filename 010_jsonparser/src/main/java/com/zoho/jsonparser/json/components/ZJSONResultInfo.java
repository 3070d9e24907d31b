package com.zoho.jsonparser.json.components;

import com.zoho.jsonparser.fetcher.ZJSONDataFetcher;

import java.io.InputStream;

/** This class serves to get the result information
    <p> It will contains the processedCount and nextDataFetcher and will return the arguments which are required to perform the necessary operations.
 */
public abstract class ZJSONResultInfo {
    /** To get instance of ZJSONResultInfo */
    public static ZJSONResultInfo getInstance(ZJSONDataFetcher zajsonDataFetcher , long processedCount) {
        // The argument order is reversed when handed to ResultSet, which takes the count first and
        // the fetcher second.
        return new ResultSet( processedCount , zajsonDataFetcher );
    }

    /** To get the number of records processed */
    public abstract long getProcessedCount();

    /** To get the NextDataFetcher */
    public abstract ZJSONDataFetcher getNextDataFetcher( String inputFilePath );

    /**
     * Stream counterpart of the file-path overload, used when the next batch must read from an
     * InputStream instead of a path.
     */
    public abstract ZJSONDataFetcher getNextDataFetcher( InputStream inputStream );

    /** Used to convert ZJSONResultInfo to String format */
    public String toString() {
        return "[ Number of records processed : "+getProcessedCount() +" ]";
    }
}
