/*
 * Unchanging description of a find: filter, projection and sort as JSON text, plus limit, skip,
 * server time limit and cursor batch size. The shorter constructors pass null for the parts they
 * leave out. MongoDBUtil.executeFindQuery turns each null into a default: match all, no limit, no
 * skip, 180000 ms and 10000 documents per batch.
 */
package com.zoho.database.nonjdbc.mongodb;

import com.zoho.database.nonjdbc.ZNoSqlQuery;

class MongoFindQuery implements ZNoSqlQuery {

    private final String find;
    private final String projection;
    private final String sort;
    private final Integer limit;
    private final Integer skip;

    private final Long waitTimeInMS;
    private final Long batchSize;

    /**
     * Filter only; a null or empty filter matches every document.
     */
    public MongoFindQuery(String find) {
        this(find, null, null, null, null, null, null);
    }

    public MongoFindQuery(String find, Long waitTimeInMS, Long batchSize) {
        this(find, null, null, null, null, waitTimeInMS, batchSize);
    }

    public MongoFindQuery(String find, String projection) {
        this(find, projection, null, null, null, null, null);
    }

    public MongoFindQuery(String find, String projection, Long waitTimeInMS, Long batchSize) {
        this(find, projection, null, null, null, waitTimeInMS, batchSize);
    }

    /**
     * Every other constructor delegates here. Values are stored without checks, so malformed JSON
     * only shows up when the query runs.
     */
    public MongoFindQuery(String find, String projection, String sort, Integer limit, Integer skip, Long waitTimeInMS,
            Long batchSize) {
        this.find = find;
        this.projection = projection;
        this.sort = sort;
        this.limit = limit;
        this.skip = skip;
        this.waitTimeInMS = waitTimeInMS;
        this.batchSize = batchSize;
    }

    Long getWaitTimeInMS() {
        return waitTimeInMS;
    }

    Long getBatchSize() {
        return batchSize;
    }

    String getFind() {
        return find;
    }

    String getProjection() {
        return projection;
    }

    String getSort() {
        return sort;
    }

    Integer getLimit() {
        return limit;
    }

    Integer getSkip() {
        return skip;
    }

}
