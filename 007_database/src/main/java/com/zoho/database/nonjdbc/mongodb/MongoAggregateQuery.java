/*
 * Holds an aggregation pipeline as text, with an optional server time limit and cursor batch size;
 * MongoDBUtil.executeQuery parses the pipeline into a BSON array and runs it.
 */
package com.zoho.database.nonjdbc.mongodb;

import com.zoho.database.nonjdbc.ZNoSqlQuery;

class MongoAggregateQuery implements ZNoSqlQuery {

    private final String aggregateQuery;

    private final Long waitTimeInMS;
    private final Long batchSize;

    public MongoAggregateQuery(String aggregateQuery, Long waitTimeInMS, Long batchSize) {
        this.aggregateQuery = aggregateQuery;
        this.waitTimeInMS = waitTimeInMS;
        this.batchSize = batchSize;
    }

    /**
     * When the time limit and batch size are null, MongoDBUtil uses 180000 ms and 10000.
     */
    public MongoAggregateQuery(String aggregateQuery) {
        this(aggregateQuery, null, null);
    }

    Long getWaitTimeInMS() {
        return waitTimeInMS;
    }

    Long getBatchSize() {
        return batchSize;
    }

    String getAggregateQuery() {
        return aggregateQuery;
    }

}
