package com.zoho.agent.datasource.elasticsearch;

/**
 * Key names for the Elastic JSON objects; ELASTICMODULES holds the module array that
 * ElasticDataSource reads and writes.
 */
public interface ElasticConstants {

	//Constants used to access json object within json objects

	public static final String LIST_OF_INDICES="LISTOFINDICES";

	public static final String ROOTINDEX="ROOTINDEX";

	public static final String QUERYTYPE="QUERYTYPE";

	public static final String TABLEDETAILS="TABLEDETAILS";

	public static final String BASIC="Basic";

	public static final String ELASTICMODULES="ELASTICMODULES";

	//Constants used to store json object in configuration file

	public static final String ELASTICDATASOURCE="ELASTICDATASOURCE";

	public static final String ERRORMSG="ERRORMSG";

	public static final String STATUSCODE="STATUSCODE";

	public static final String TABLENAME="TABLENAME";

	public static final String CHILDTABLE="CHILDTABLE";

}
