/*
 * Holds the settings for normalizing one JSON source, either a file path or an input stream,
 * chosen by the constructor. It also holds a primary key name, a JSON name and a batch count, each
 * checked by its setter. getMetaData passes this object to ZJSONNormalizerUtil.jsonIterator with a
 * sample record count, 500 by default, and casts the result to metadata. The getJSONDataFetcher
 * overloads pass that metadata, this object and a path, path list, stream or stream list to
 * ZJSONDataFetcher.getZJSONDataFetcherInstance, with null in the other three slots. Arguments an
 * overload does not take get fixed values: true for the header flag, -1 for limit and both
 * durations, 0 for the start count, ',' and '"'.
 */
package com.zoho.jsonparser.json.components;

import com.zoho.jsonparser.fetcher.ZJSONDataFetcher;
import com.zoho.jsonparser.json.components.util.ZJSONNormalizerParam;
import com.zoho.jsonparser.json.components.util.ZJSONNormalizerUtil;

import java.io.InputStream;
import java.util.List;

/**
 * Internal implementation of {@code ZJSONNormalizer}, reading json either from a file or from an input stream.
 */
class Normalizer extends ZJSONNormalizer {

    /**
     * May be null, because setPrimaryKey rejects only a zero-length string.
     */
    private String primaryKey;
    private String jsonName;
    private long batchCount;
    /**
     * Stays null for stream sources, because the stream constructor never calls setFileName.
     */
    private String fileName = null;
    /**
     * Stays null for file sources.
     */
    private InputStream inputStream = null;
    /**
     * Records which constructor was used, and so which of fileName and inputStream is set.
     */
    private boolean isFile;

    /**
     * Each setter validates its value. A null or empty path, an empty key, a null or empty JSON
     * name, or a batch count of zero or less throws IllegalArgumentException from the constructor.
     */
    public Normalizer(String filePath, String pkKey, String jsonName, long batchCount) {
        this.setFileName(filePath);
        this.setPrimaryKey(pkKey);
        this.setJsonName(jsonName);
        this.setBatchCount(batchCount);
        this.setFile(true);
    }

    /**
     * Checks run in this order, so with several bad arguments the primary key error is the one
     * raised.
     */
    public Normalizer(String pkKey, String jsonName, long batchCount, InputStream inputStream) {
        this.setPrimaryKey(pkKey);
        this.setJsonName(jsonName);
        this.setBatchCount(batchCount);
        this.setInputStream(inputStream);
        this.setFile(false);
    }

    /**
     * Returns the file-backed form, typed as the abstract ZJSONNormalizer.
     */
    public static ZJSONNormalizer getInstance(String filePath, String pkKey, String jsonName, long batchCount) {
        ZJSONNormalizer normalizer = new Normalizer(filePath, pkKey, jsonName, batchCount);
        return normalizer;
    }

    public static ZJSONNormalizer getInstance(InputStream inputStream, String pkKey, String jsonName, long batchCount) {
        ZJSONNormalizer normalizer = new Normalizer(pkKey, jsonName, batchCount, inputStream);
        return normalizer;
    }


    @Override
    public InputStream getInputStream() {
        return this.inputStream;
    }

    @Override
    public void setInputStream(InputStream inputStream) {
        // A null stream is rejected, so a stream-backed instance always holds one.
        if (inputStream == null) {
            throw new IllegalArgumentException("Input Stream count can't be empty");
        }
        this.inputStream = inputStream;
    }

    @Override
    public String getPrimaryKey() {
        return this.primaryKey;
    }


    @Override
    public void setPrimaryKey(String primaryKey) {
        // Null passes; only a zero-length string is refused.
        if ((primaryKey != null) && (primaryKey.length() <= 0)) {
            throw new IllegalArgumentException("Primary Key count can't be empty");
        }
        this.primaryKey = primaryKey;
    }

    @Override
    public String getJsonName() {
        return this.jsonName;
    }

    @Override
    public void setJsonName(String jsonName) {
        if ((jsonName == null) || (jsonName.length() == 0)) {
            throw new IllegalArgumentException("JSON name can't be null or empty");
        }
        this.jsonName = jsonName;
    }

    @Override
    public long getBatchCount() {
        return this.batchCount;
    }

    @Override
    public void setBatchCount(long batchCount) {
        // Zero is rejected as well as negatives, so the smallest accepted batch is 1.
        if (batchCount <= 0) {
            throw new IllegalArgumentException("Batch count can't less than or equal to zero");
        }
        this.batchCount = batchCount;
    }

    @Override
    public boolean isFile() {
        return this.isFile;
    }

    @Override
    public void setFile(boolean file) {
        // Only the flag changes; fileName and inputStream are left as they are.
        isFile = file;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setFileName(String fileName) {
        if ((fileName == null) || (fileName.length() == 0)) {
            throw new IllegalArgumentException("File name can't be null or empty");
        }
        this.fileName = fileName;
    }

    /**
     * Rejects only negatives: -1 throws, while 0 and positive values pass unchanged. It is applied
     * to counts, limits and durations that callers supply. The -1 defaults the overloads pass
     * themselves never go through this check.
     */
    private long validNumber(long number) {
        if (number <= -1) {
            throw new IllegalArgumentException("Parameters can't be in negative range.");
        }
        return number;
    }

    /**
     * Fails before any fetcher is built when the metadata is null.
     */
    private ZJSONMetaData validMetaObject(ZJSONMetaData obj) {
        if (obj == null) {
            throw new IllegalArgumentException("ZJSONMetaData can't be null");
        }
        return obj;
    }

    @Override
    public ZJSONMetaData getMetaData() {
        // The sample size is fixed at 500, with the same true flag the sampled overload passes.
        // The jsonIterator result is cast, so in this mode it must be a ZJSONMetaData.
        return (ZJSONMetaData) new ZJSONNormalizerUtil().jsonIterator(new ZJSONNormalizerParam(this, true, 500));
    }

    @Override
    public ZJSONMetaData getMetaData(long sampleRecordCount) {
        // A sample count of 0 passes validNumber, but a negative count throws before any reading
        // starts.
        return (ZJSONMetaData) new ZJSONNormalizerUtil().jsonIterator(new ZJSONNormalizerParam(this, true, validNumber(sampleRecordCount)));
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, String filePath) {
        // Uses the defaults: header flag true, no limit or durations (-1), start count 0, comma
        // delimiter and double-quote encapsulator.
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), true, -1, -1, -1, 0, ',', '"', this, filePath, null, null, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, String filePath, long startCount) {
        // Only the start count differs from the defaults. It goes in the sixth position and must
        // not be negative.
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), true, -1, -1, -1, validNumber(startCount), ',', '"', this, filePath, null, null, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, String filePath, long startCount, long limit) {
        // Limit goes in the third position and start count in the sixth. For example, startCount
        // 100 and limit 50 become (…, 50, -1, -1, 100, …).
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), true, validNumber(limit), -1, -1, validNumber(startCount), ',', '"', this, filePath, null, null, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, String filePath, long startCount, long startEndDuration, long endEndDuration) {
        // The two durations fill the fourth and fifth positions while limit stays -1, so this
        // overload cannot combine durations with a limit.
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), true, -1, validNumber(startEndDuration), validNumber(endEndDuration), validNumber(startCount), ',', '"', this, filePath, null, null, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, String filePath, boolean addExtraHeader, char operator, char encapsulator) {
        // The start count is fixed at 0 here, so no validation is needed for it.
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), addExtraHeader, -1, -1, -1, 0, operator, encapsulator, this, filePath, null, null, null);
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, String filePath, boolean addNewHeader, long startCount, char operator, char encapsulator) {
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), addNewHeader, -1, -1, -1, validNumber(startCount), operator, encapsulator, this, filePath, null, null, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, String filePath, boolean addNewHeader, long startCount, long limit, char operator, char encapsulator) {
        // Combines the caller's header flag, delimiter and encapsulator with a validated limit and
        // start count.
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), addNewHeader, validNumber(limit), -1, -1, validNumber(startCount), operator, encapsulator, this, filePath, null, null, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, String filePath, boolean addNewHeader, long startCount, long startEndDuration, long endENdDuration, char operator, char encapsulator) {
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), addNewHeader, -1, validNumber(startEndDuration), validNumber(endENdDuration), validNumber(startCount), operator, encapsulator, this, filePath, null, null, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, List<String> filePath, boolean addExtraHeader, long startCount, char operator, char encapsulator) {
        // The path list takes the eleventh position, and the single-path slot is null.
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), addExtraHeader, -1, -1, -1, validNumber(startCount), operator, encapsulator, this, null, filePath, null, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, InputStream inputStream) {
        // The stream given here goes to the fetcher's stream slot. It is separate from this
        // normalizer's own inputStream field.
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), true, -1, -1, -1, 0, ',', '"', this, null, null, inputStream, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, InputStream inputStream, long startCount) {
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), true, -1, -1, -1, validNumber(startCount), ',', '"', this, null, null, inputStream, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, InputStream inputStream, long startCount, long limit) {
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), true, validNumber(limit), -1, -1, validNumber(startCount), ',', '"', this, null, null, inputStream, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, InputStream inputStream, long startCount, long startEndDuration, long endENdDuration) {
        // Same positions as the path form with durations, but the stream fills the twelfth slot
        // instead of the path.
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), true, -1, validNumber(startEndDuration), validNumber(endENdDuration), validNumber(startCount), ',', '"', this, null, null, inputStream, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, InputStream inputStream, boolean addNewHeader, char operator, char encapsulator) {
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), addNewHeader, -1, -1, -1, 0, operator, encapsulator, this, null, null, inputStream, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, InputStream inputStream, boolean addNewHeader, long startCount, char operator, char encapsulator) {
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), addNewHeader, -1, -1, -1, validNumber(startCount), operator, encapsulator, this, null, null, inputStream, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, InputStream inputStream, boolean addNewHeader, long startCount, long limit, char operator, char encapsulator) {
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), addNewHeader, validNumber(limit), -1, -1, validNumber(startCount), operator, encapsulator, this, null, null, inputStream, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, InputStream inputStream, boolean addNewHeader, long startCount, long startEndDuration, long endENdDuration, char operator, char encapsulator) {
        // Every numeric argument is validated; limit stays -1.
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), addNewHeader, -1, validNumber(startEndDuration), validNumber(endENdDuration), validNumber(startCount), operator, encapsulator, this, null, null, inputStream, null);// No I18N
    }

    @Override
    public ZJSONDataFetcher getJSONDataFetcher(ZJSONMetaData metaData, boolean addNewHeader, long startCount, char operator, char encapsulator, List<InputStream> inputStreamList) {
        // The stream list takes the last position, and all other source slots are null.
        return ZJSONDataFetcher.getZJSONDataFetcherInstance(validMetaObject(metaData), addNewHeader, -1, -1, -1, validNumber(startCount), operator, encapsulator, this, null, null, null, inputStreamList);// No I18N
    }
}
