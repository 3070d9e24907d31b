/*
 * Builds MongoClientSettings and runs queries for the Mongo connection classes. Both settings
 * builders keep any read preference and read concern given in the connection string, fall back to
 * primaryPreferred and majority otherwise, and turn on retryable reads. executeQuery turns a query
 * object into a cursor wrapped in MongoResultSet. It parses the JSON text into BSON and replaces
 * null limit, skip, time limit and batch size with defaults.
 */
package com.zoho.database.nonjdbc.mongodb;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.zoho.database.nonjdbc.ZNoSqlConstants;
import com.zoho.database.nonjdbc.ZNoSqlQuery;
import com.zoho.database.nonjdbc.ZNoSqlResultSet;
import com.zoho.database.nonjdbc.ZNoSqlUtil;

import java.util.concurrent.TimeUnit;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.Document;

class MongoDBUtil extends ZNoSqlUtil implements ZNoSqlConstants{
	
	private MongoDBUtil() {
		
	}
	
	/**
	 * Returns a new instance on every call; the class declares no fields of its own.
	 */
	static MongoDBUtil getInstance() {
        return new MongoDBUtil();
    }
	
	ConnectionString getConnectionString(String connectionString) {
		return new ConnectionString(connectionString);
	}
	
	/**
	 * Timed variant, with all times in milliseconds. Pool idle time is fixed at 90 seconds and
	 * pool size at 5. Every Long argument is unboxed, so a null one throws NullPointerException.
	 * The socket timeouts go through intValue, so values above Integer.MAX_VALUE wrap.
	 */
	MongoClientSettings getMongoClientSettings(ConnectionString connectionString, Long maxWaitTime, Long maxConnectionLifeTime, Long socketConnectTimeout, Long socketReadTimeout) {
		return MongoClientSettings.builder()
				// Use the MongoDb Connection String
				.applyConnectionString(connectionString)
				// Use our pooling settings
				.applyToConnectionPoolSettings(builder -> builder.maxWaitTime(maxWaitTime, TimeUnit.MILLISECONDS)
						.maxConnectionIdleTime(90, TimeUnit.SECONDS).maxConnectionLifeTime(maxConnectionLifeTime, TimeUnit.MILLISECONDS).maxSize(5).build())
				// Use our socket timeouts
				.applyToSocketSettings(socketBuilder ->
					socketBuilder
					.connectTimeout(socketConnectTimeout.intValue(), TimeUnit.MILLISECONDS)
					.readTimeout(socketReadTimeout.intValue(), TimeUnit.MILLISECONDS))
				// Use retry reads
				.retryReads(Boolean.TRUE)
				// Use readPreference as per connection string or primary preferred
				.readPreference(getReadPreference(connectionString))
				// Use readConcern as per connection string or majority
				.readConcern(getReadConcern(connectionString))
				// Build mongo client settings
				.build();
	}

	/**
	 * Untimed variant: the driver's default timeouts, with the pool capped at 10 connections.
	 */
	MongoClientSettings getMongoClientSettings(ConnectionString connectionString) {
		return MongoClientSettings.builder()
				.applyConnectionString(connectionString)
				.applyToConnectionPoolSettings(builder -> builder.maxSize(10).build()).retryReads(Boolean.TRUE)
				.readPreference(getReadPreference(connectionString)).readConcern(getReadConcern(connectionString))
				.build();
	}
	
	private ReadPreference getReadPreference(ConnectionString connectionString) {
		ReadPreference readPreference = connectionString.getReadPreference();
		if(readPreference== null) {
			readPreference = ReadPreference.primaryPreferred();
		}
		return readPreference;
	}
	
	private ReadConcern getReadConcern(ConnectionString connectionString) {
		ReadConcern readConcern = connectionString.getReadConcern();
		if(readConcern== null) {
			readConcern = ReadConcern.MAJORITY;
		}
		return readConcern;
	}

	/**
	 * Any query that is not a MongoFindQuery is cast to MongoAggregateQuery, so any other
	 * ZNoSqlQuery type throws ClassCastException here.
	 */
	ZNoSqlResultSet<Document> executeQuery(MongoCollection<Document> mongoCollection, ZNoSqlQuery mongoQuery){
		if(mongoQuery instanceof MongoFindQuery) {
			MongoFindQuery mongoFindQuery = (MongoFindQuery) mongoQuery;
			return new MongoResultSet(executeFindQuery(mongoCollection, mongoFindQuery.getFind(), mongoFindQuery.getProjection(), mongoFindQuery.getSort(), mongoFindQuery.getLimit(), mongoFindQuery.getSkip(), mongoFindQuery.getWaitTimeInMS(), mongoFindQuery.getBatchSize()));
		} else {
			MongoAggregateQuery mongoAggregateQuery = (MongoAggregateQuery) mongoQuery;
			return new MongoResultSet(executeAggregateQuery(mongoCollection, mongoAggregateQuery.getAggregateQuery(), mongoAggregateQuery.getWaitTimeInMS(), mongoAggregateQuery.getBatchSize()));
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	MongoCursor<Document> executeFindQuery(MongoCollection mongoCollection, String find, String projection, String sort, Integer limit, Integer skip, Long waitTimeInMS, Long batchSize){
		BsonDocument findQuery = parseBsonDocument(find);
		BsonDocument projectionQuery = parseBsonDocument(projection);
		BsonDocument sortQuery = parseBsonDocument(sort);
		// For the driver, a limit of 0 means no limit and a skip of 0 skips nothing, so null limit
		// and skip mean no restriction.
		int limitValue = limit == null ? 0 : limit.intValue();
		int skipValue = skip == null ? 0 : skip.intValue();
		// Example: a null waitTimeInMS and batchSize give a 180000 ms (three minute) server time
		// limit and batches of 10000 documents.
		long waitTime = waitTimeInMS == null ? 180000L : waitTimeInMS;
		Long bSize = batchSize == null ? 10000 : batchSize;
		// A null or empty filter becomes an empty document, which matches every document; a null
		// projection or sort is passed on as null.
		return mongoCollection.find(findQuery == null ? new BsonDocument() : findQuery)
				.projection(projectionQuery).sort(sortQuery).limit(limitValue).skip(skipValue).maxTime(waitTime, TimeUnit.MILLISECONDS).batchSize(bSize.intValue()).iterator();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	MongoCursor<Document> executeAggregateQuery(MongoCollection mongoCollection, String aggregate, Long waitTimeInMS, Long batchSize){
		// The text must be a JSON array of stages, such as [{"$match": {}}]; it is parsed without
		// a null check.
		BsonArray aggregateQuery = parseBsonArray(aggregate);
		long waitTime = waitTimeInMS == null ? 180000L : waitTimeInMS;
		long bSize = batchSize == null ? 10000 : batchSize;
		// The batch size is narrowed with an int cast, so values above Integer.MAX_VALUE wrap.
		return mongoCollection.aggregate(aggregateQuery).maxTime(waitTime, TimeUnit.MILLISECONDS).batchSize((int)bSize).iterator();
	}

	/**
	 * Returning null for null or empty text lets callers tell "not given" apart from an explicit
	 * {}.
	 */
	private BsonDocument parseBsonDocument(String query) {
		if(query == null || query.isEmpty()) {
			return null;
		}
		return BsonDocument.parse(query);
	}

	private BsonArray parseBsonArray(String query) {
		return BsonArray.parse(query);
	}
}
