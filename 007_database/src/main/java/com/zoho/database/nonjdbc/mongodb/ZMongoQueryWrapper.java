/*
 * Public builder for Mongo queries. The constructor chosen decides whether the wrapper describes a
 * find or an aggregation. On each call, getQuery turns the stored fields into a new MongoFindQuery
 * or MongoAggregateQuery to match. Fields that belong to the other kind stay null and are ignored.
 */
package com.zoho.database.nonjdbc.mongodb;

import com.zoho.database.nonjdbc.ZNoSqlQuery;
import com.zoho.database.nonjdbc.ZNoSqlQueryWrapper;

public final class ZMongoQueryWrapper implements ZNoSqlQueryWrapper{

    private final Long waitTimeInMS;
    private final Long batchSize;

    private final boolean isFindQuery;

    private String aggregate;

    private String find;
	private String projection;
	private String sort;
	private Integer limit;
	private Integer skip;


    public ZMongoQueryWrapper(String find, String projection) {
        this(find, projection, null, null, null, null, null);
    }

    /**
     * The no-argument form is a find with every part null, which runs as match-all with the
     * default limits and times.
     */
    public ZMongoQueryWrapper() {
        this(null,null,null,null,null,(Long)null,null);
    }

    public ZMongoQueryWrapper(String find, String projection, String sort, Integer limit, Integer skip, Long waitTimeInMS, Long batchSize) {
        this.find = find;
        this.projection = projection;
        this.sort = sort;
        this.limit = limit;
        this.skip = skip;
        this.waitTimeInMS = waitTimeInMS;
        this.batchSize = batchSize;
        this.isFindQuery = Boolean.TRUE;
    }

    /**
     * A single String means an aggregation pipeline, not a find filter; a find with only a filter
     * needs the two-argument constructor with a null projection.
     */
    public ZMongoQueryWrapper(String aggregate) {
       this(aggregate, null, null);
    }

    public ZMongoQueryWrapper(String aggregate, Long waitTimeInMS, Long batchSize) {
        this.aggregate = aggregate;
        this.waitTimeInMS = waitTimeInMS;
        this.batchSize = batchSize;
        this.isFindQuery = Boolean.FALSE;
        
    }

	@Override
    public ZNoSqlQuery getQuery() {
        // The wrapper's fields are passed on unchanged, so reading the same wrapper twice gives
        // two equal but separate query objects.
        return isFindQuery ? getMongoFindQuery(this.find, this.projection, this.sort, this.limit, this.skip, this.waitTimeInMS, this.batchSize) : 
        getMongoAggregateQuery(this.aggregate, this.waitTimeInMS, this.batchSize);
    }
    
	private ZNoSqlQuery getMongoFindQuery(String find, String projection, String sort, Integer limit, Integer skip, Long waitTimeInMS, Long batchSize) {
        return new MongoFindQuery(find, projection, sort, limit, skip, waitTimeInMS, batchSize);
    }
    
	private ZNoSqlQuery getMongoAggregateQuery(String aggregate, Long waitTimeInMS, Long batchSize) {
        return new MongoAggregateQuery(aggregate,waitTimeInMS, batchSize);
    }
}
