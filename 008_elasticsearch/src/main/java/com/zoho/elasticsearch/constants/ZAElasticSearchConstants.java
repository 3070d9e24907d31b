package com.zoho.elasticsearch.constants;

/**
 * This is util interface for ElasticSearch connection,  component and its endpoints.
 */
public interface ZAElasticSearchConstants 
{
    /**
     * Get the list of indices available in elasticSearch on the es server
     */
    String GET_INDICES_LIST_AS_JSON = "/_cat/indices?format=json";

    /**
     * Get sampling data for a given es index with the query parameter size
     * filter_path=hits.hits._source,hits.hits._id
     */
    String SAMPLE_SIZE_FILTER_PATH_API = "?filter_path=hits.hits._source,hits.hits._id&size=";

    /**
     * GET Get docs without specifying size
     * filter_path=hits.hits._source,hits.hits._id
     */
    String FILTER_PATH_API = "?filter_path=hits.hits._source,hits.hits._id";

    /**
     * GET Get sampling data request API to get specific sample size data
     */
    String GET_SAMPLE_FOR_SINGLE_INDEX = "/_search?filter_path=hits.hits._source,hits.hits._id&size=";

    /**
     * GET Get data request for a given index with the query parameter from
     */
    String GET_DATA_FOR_SINGLE_INDEX = "/_search?filter_path=hits.hits._source,hits.hits._id&from=";

    /**
     * Get data for a single index using the scroll API
     */
    String GET_DATA_FOR_INDEX_SCROLL_API = "/_search?scroll=";

    /**
     * filter path for scroll api
     */
    String FILTER_PATH_FOR_SCROLL = "&filter_path=hits.hits._source,hits.hits._id,_scroll_id";

    /**
     * get the consecutive scroll data
     */
    String GET_CONSECUTIVE_DATA_SCROLL_API = "/_search/scroll?filter_path=hits.hits._source,hits.hits._id,_scroll_id";

    /**
     * GET Get count of documents in the index default API
     */
    String GET_COUNT_OF_DOCS_API = "/_count";

    /**
     * SIZE_QUERY_PARAM - size parameter for query param
     */
    String SIZE_QUERY_PARAM = "&size=";

    /**
     *  INDEX - Name of the index
     */
    String INDEX = "index";

    /**
     *  ERROR - Error field
     */
    String ERROR = "error";

    /**
     *  REASON - Reason for error
     */
    String REASON = "reason";

    /**
     *  STATUS - status-code returned
     */
    String STATUS = "status";

    /**
     *  HITS - hits field of elasticSearch data
     */
    String HITS = "hits";

    /**
     *  SCROLL_ID - scroll_id used in scroll API
     */
    String SCROLL_ID = "_scroll_id";

    /**
     *  COUNT - count of the given index
     */
    String COUNT = "count";

    /**
     *  ID - _id of the document
     */
    String ID = "_id";

    /**
     *  SOURCE - records in a single document
     */
    String SOURCE = "_source";
}
