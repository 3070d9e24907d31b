/*
 * Defines the error-code constants that the local-database side of the agent raises for
 * connection, SSH, query, timeout, data-size and driver-specific failures. Each constant is a
 * ZRAgentErrorCode built from four values: a number, a name string, a dotted zrpt or zrop string,
 * and 400. Fields of an interface are implicitly public static final. So each constant is created
 * once, when the interface is initialized, and every referring class shares that same object.
 */
package com.zoho.agent.datasource.sql.errorcode;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;

/**
 * Holds only constants. A class can implement this interface to use them unqualified. The numbers
 * fall into two ranges, 18001 to 18119 and 7208 to 7212.
 */
public interface LocalDatabaseErrorCodes {
	/**
	 * CONNECTION_ESTABLISH_ERROR and CONNECTION_ESTABLISH_ERROR_GENERAL both carry 18001. Their
	 * name and dotted string differ, so code that must tell them apart has to compare those
	 * strings, not the number.
	 */
	ZRAgentErrorCode CONNECTION_ESTABLISH_ERROR = new ZRAgentErrorCode(18001 , "CONNECTION_ESTABLISH_ERROR","zrpt.databasedataerr.dbconnec.establisherror",400);
	ZRAgentErrorCode CONNECTION_ESTABLISH_ERROR_GENERAL = new ZRAgentErrorCode(18001 , "CONNECTION_ESTABLISH_ERROR_GENERAL","zrpt.databasedata.connerr.sql.exception.general",400);
	ZRAgentErrorCode SSHTUNNELCONN_ESTABLISH_ERROR = new ZRAgentErrorCode(18002 , "SSHTUNNELCONN_ESTABLISH_ERROR","zrpt.databasedataerr.sshconnec_err",400);
	ZRAgentErrorCode SSHLOCALHOST_ERROR = new ZRAgentErrorCode(18003 , "SSHLOCALHOST_ERROR","zrpt.databasedataerr.sshconnec_localhost_err",400);
	ZRAgentErrorCode DBLOCALHOST_ERROR = new ZRAgentErrorCode(18004 , "DBLOCALHOST_ERROR","zrpt.databasedataerr.dbconnec_localhost_err",400);
	ZRAgentErrorCode PARSE_FAILURE = new ZRAgentErrorCode(18005 , "PARSE_FAILURE","zrpt.databasedataerr.selectquery.parse_failure",400);
	ZRAgentErrorCode QUERY_CANNOT_BE_EXECUTED = new ZRAgentErrorCode(18006 , "QUERY_CANNOT_BE_EXECUTED","zrpt.databasedataerr.selectquery.cant.execute",400);
	ZRAgentErrorCode INVALID_SQL = new ZRAgentErrorCode(18007 , "INVALID_SQL","zrpt.databasedataerr.query.invalid_query",400);
	ZRAgentErrorCode INVALID_SQL_NOT_ALLOWED = new ZRAgentErrorCode(18008 , "INVALID_SQL_NOT_ALLOWED","zrpt.databasedataerr.query.invalid_selectquery",400);
	
	ZRAgentErrorCode CONN_PARAM_NOT_MATCH = new ZRAgentErrorCode(18009 , "CONN_PARAM_NOT_MATCH","zrpt.databasedataerr.connparam.notmatch",400);
	
	ZRAgentErrorCode UNKNOWN_SSHHOST_ERROR = new ZRAgentErrorCode(18010 , "UNKNOWN_SSHHOST_ERROR","zrpt.databasedataerr.unknownsshhost_err",400);
	ZRAgentErrorCode UNKNOWN_DBHOST_ERROR = new ZRAgentErrorCode(18011 , "UNKNOWN_DBHOST_ERROR","zrpt.databasedataerr.unknowndbhost_err",400);
	
	ZRAgentErrorCode CONNECTION_NOT_EXIST = new ZRAgentErrorCode(18012 , "CONNECTION_NOT_EXIST","zrpt.databasedataerr.connection.notexist",400);
	
	ZRAgentErrorCode SELECT_QUERY_EXECUTE_ERROR = new ZRAgentErrorCode(18013 , "SELECT_QUERY_EXECUTE_ERROR","zrpt.databasedataerr.query.executeerror",400);
	/**
	 * Timeouts come as a session and schedule pair, 18014 and 18015. Each has its own number and
	 * string.
	 */
	ZRAgentErrorCode DATA_FETCH_SESSION_TIMEOUT_ERROR = new ZRAgentErrorCode(18014 , "DATA_FETCH_SESSION_TIMEOUT_ERROR","zrpt.databasedataerr.data.session.fetch.timeout_err",400);
	ZRAgentErrorCode DATA_FETCH_SCHEDULE_TIMEOUT_ERROR = new ZRAgentErrorCode(18015 , "DATA_FETCH_SCHEDULE_TIMEOUT_ERROR","zrpt.databasedataerr.data.schedule.fetch.timeout_err",400);
	ZRAgentErrorCode SELECT_QUERY_TIMEOUT_ERROR = new ZRAgentErrorCode(18016 , "SELECT_QUERY_TIMEOUT_ERROR","zrpt.databasedataerr.query.timeouterror",400);
	
	/**
	 * Data-size errors follow the same session and schedule pairing, as 18017 and 18018.
	 */
	ZRAgentErrorCode DATA_SIZE_LARGE_SESSION_ERROR = new ZRAgentErrorCode(18017,"DATA_SIZE_LARGE_SESSION_ERROR","zrpt.databasedataerr.data.session.largeerror",400);
	ZRAgentErrorCode DATA_SIZE_LARGE_SCHEDULE_ERROR = new ZRAgentErrorCode(18018,"DATA_SIZE_LARGE_SCHEDULE_ERROR","zrpt.databasedataerr.data.schedule.largeerror",400);
	ZRAgentErrorCode NEW_CONN_SHARED_USER = new ZRAgentErrorCode(18019,"NEW_CONN_SHARED_USER","zrpt.databasedataerr.newconn.shareduser.notallow",400);
	ZRAgentErrorCode DB_TABLE_NOT_PRESENT = new ZRAgentErrorCode(18020,"DB_TABLE_NOT_PRESENT","zrpt.databasedataerr.database.tables.notpresent",400);
	
	/**
	 * 18021 to 18026 use the databasedata.connerr prefix, the same one as
	 * CONNECTION_ESTABLISH_ERROR_GENERAL. Most earlier constants use databasedataerr instead.
	 */
	ZRAgentErrorCode DB_CONN_ERR_CONN_REFUSED = new ZRAgentErrorCode(18021 , "DB_CONN_ERR_CONN_REFUSED","zrpt.databasedata.connerr.connrefused",400);
	ZRAgentErrorCode DB_CONN_ERR_ORCL_IOEXP = new ZRAgentErrorCode(18022 , "DB_CONN_ERR_ORCL_IOEXP","zrpt.databasedata.connerr.oracle.ioexception",400);
	ZRAgentErrorCode DB_CONN_ERR_SQLSERVER_UNABLEGETINFO = new ZRAgentErrorCode(18023 , "DB_CONN_ERR_SQLSERVER_UNABLEGETINFO","zrpt.databasedata.connerr.sqlserver.unablegetinfo",400);
	ZRAgentErrorCode DB_CONN_ERR_NOROUTETOHOST = new ZRAgentErrorCode(18024 , "DB_CONN_ERR_NOROUTETOHOST","zrpt.databasedata.connerr.noroutetohost",400);
	ZRAgentErrorCode DB_CONN_ERR_CONN_TIMEOUT = new ZRAgentErrorCode(18025 , "DB_CONN_ERR_CONN_TIMEOUT","zrpt.databasedata.connerr.conntimeout",400);
	ZRAgentErrorCode DB_CONN_ERR_SOCK_TIMEOUT = new ZRAgentErrorCode(18026 , "DB_CONN_ERR_SOCK_TIMEOUT","zrpt.databasedata.connerr.socktimeout",400);
	
	/**
	 * The name string here, IMPORT_FILE_NUMBER_OF_FIELDS_EXCEEDS_SIZE, differs from the field
	 * name. A lookup by name has to use the string, not the field identifier.
	 */
	ZRAgentErrorCode NUMBER_OF_FIELDS_EXCEEDS_SIZE=new ZRAgentErrorCode(7208, "IMPORT_FILE_NUMBER_OF_FIELDS_EXCEEDS_SIZE",	"zrpt.javaerr.import.number_of_fields_exceeds_size", 400);
	
	/**
	 * 7209 and 7210 use a zrop prefix, where every other constant uses zrpt.
	 */
	ZRAgentErrorCode INVALID_SQL_DATASOURCE_SELECTED = new ZRAgentErrorCode(7209 , "INVALID_SQL_DATASOURCE_SELECTED","zrop.invalid.sql.datasource",400);
	ZRAgentErrorCode CSV_FILE_GENERATION_ERROR = new ZRAgentErrorCode(7210,"CSV_FILE_GENERATION_ERROR","zrop.csv.generate.error",400);
	
	ZRAgentErrorCode FILE_NOT_FOUND = new ZRAgentErrorCode(7211 , "FILE_NOT_FOUND","zrpt.databasedata.connerr.file.not.found",400);
	ZRAgentErrorCode SQL_EXCEPTION = new ZRAgentErrorCode(7212 , "SQL_EXCEPTION","zrpt.databasedata.connerr.sql.exception",400);
	
	/**
	 * These three reuse 18016 and the same dotted string as SELECT_QUERY_TIMEOUT_ERROR. Only their
	 * name strings tell the four apart.
	 */
	ZRAgentErrorCode SELECT_QUERY_TASK_TIMEOUT_ERROR = new ZRAgentErrorCode(18016 , "SELECT_QUERY_TASK_TIMEOUT_ERROR","zrpt.databasedataerr.query.timeouterror",400);
	ZRAgentErrorCode SAMPLE_QUERY_TASK_TIMEOUT_ERROR = new ZRAgentErrorCode(18016 , "SAMPLE_QUERY_TASK_TIMEOUT_ERROR","zrpt.databasedataerr.query.timeouterror",400); 
	ZRAgentErrorCode TABLE_TASK_TIMEOUT_ERROR = new ZRAgentErrorCode(18016 , "TABLE_TASK_TIMEOUT_ERROR","zrpt.databasedataerr.query.timeouterror",400);
	
	ZRAgentErrorCode SSL_CERTIFICATE_ERROR = new ZRAgentErrorCode(18085 , "SSL_CERTIFICATE_ERROR","zrpt.databasedataerr.connerr.sslcert.error",400);
	
	/**
	 * Both Databricks constants carry name strings that begin with INVALID_, so each differs from
	 * its field name.
	 */
	ZRAgentErrorCode DATABRICKSDB_INVALID_CONN_DETAILS_ERR = new ZRAgentErrorCode(18116 , "INVALID_DATABRICKSDB_CONN_CREDENTIALS_ERR","zrpt.databasedata.databricksdb.connerr",400);
	ZRAgentErrorCode DATABRICKSDB_INVALID_SCHEMA_OR_CATALOG_ERR = new ZRAgentErrorCode(18117 , "INVALID_DATABRICKSDB_SCHEMA_OR_CATALOG_ERR","zrpt.databasedata.databricksdb.queryerr",400);
	
	ZRAgentErrorCode DRUID_CONN_DETAILS_ERROR = new ZRAgentErrorCode(18119 , "DRUID_CONN_DETAILS_ERROR","zrpt.databasedata.druid.connerr",400);
	
}
