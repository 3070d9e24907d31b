/*
 * Keeps a processed record count together with the fetcher that produced it, and builds a
 * follow-on fetcher from that fetcher's settings. The new fetcher starts at the processed count,
 * so fetching continues where the previous one stopped.
 */
package com.zoho.jsonparser.json.components;

import com.zoho.jsonparser.fetcher.ZJSONDataFetcher;

import java.io.InputStream;

/**
 * Internal implementation of {@code ZJSONResultInfo}, used to continue fetching from the processed count
 */
class ResultSet extends ZJSONResultInfo {

    /**
     * Used as the start count of the next fetcher; setProcessedCount moves the resume point.
     */
    private long processedCount;
    private final ZJSONDataFetcher zajsonDataFetcher;

    public ResultSet(long processedCount, ZJSONDataFetcher zajsonDataFetcher) {
        this.processedCount = processedCount;
        this.zajsonDataFetcher = zajsonDataFetcher;
    }

    @Override
    public long getProcessedCount() {
        return this.processedCount;
    }

    public void setProcessedCount(long processedCount) {
        this.processedCount = processedCount;
    }

    @Override
    public ZJSONDataFetcher getNextDataFetcher(String filePath) {
        // Copies metadata, limit, start and end index, delimiter, encapsulator and normalizer from
        // the previous fetcher. It passes false for the header flag and puts the processed count
        // in the start count slot, so after 1000 records the new fetcher starts at 1000.
        ZJSONDataFetcher zajsonDataFetcher = ZJSONDataFetcher.getZJSONDataFetcherInstance(this.zajsonDataFetcher.getMetaData(), false, this.zajsonDataFetcher.getLimit(), this.zajsonDataFetcher.getStartIndex(), this.zajsonDataFetcher.getEndIndex(), this.getProcessedCount(), this.zajsonDataFetcher.getDelimiter(), this.zajsonDataFetcher.getEncapsulator(), this.zajsonDataFetcher.getZajsonNormalizer(), filePath, null, null, null);
        // The new fetcher is given the previous fetcher's getJsonDataFetchers value.
        zajsonDataFetcher.setJsonDataFetchers(this.zajsonDataFetcher.getJsonDataFetchers());
        return zajsonDataFetcher;
    }

    @Override
    public ZJSONDataFetcher getNextDataFetcher(InputStream inputStream) {
        // Same as the path form, with the stream in the stream slot.
        ZJSONDataFetcher zajsonDataFetcher = ZJSONDataFetcher.getZJSONDataFetcherInstance(this.zajsonDataFetcher.getMetaData(), false, this.zajsonDataFetcher.getLimit(), this.zajsonDataFetcher.getStartIndex(), this.zajsonDataFetcher.getEndIndex(), this.getProcessedCount(), this.zajsonDataFetcher.getDelimiter(), this.zajsonDataFetcher.getEncapsulator(), this.zajsonDataFetcher.getZajsonNormalizer(), null, null, inputStream, null);
        zajsonDataFetcher.setJsonDataFetchers(this.zajsonDataFetcher.getJsonDataFetchers());
        return zajsonDataFetcher;
    }

}
