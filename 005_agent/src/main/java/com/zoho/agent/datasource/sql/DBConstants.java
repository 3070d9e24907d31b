/*
 * Holds the shared key strings, size limits, database type names and task identifiers for the SQL
 * datasource code, together with two small static helpers. Every field is implicitly public,
 * static and final because it is declared in an interface. A class that implements the interface
 * can use the field names unqualified. The static methods are not inherited that way and must be
 * called as DBConstants.getQueryTimeOut() or DBConstants.printErrorLog(e). The two nested enums
 * are implicitly static and public. One predicate tests a JSONObject for a key, and one set lists
 * database types.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.utils.AgentConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public interface DBConstants {

	public static final String STATUS = "STATUS";
	public static final int SYNCFAILURE = 2;
	public static final int SYNCUPLOADED = 7;
	public static final String OBJID = "OBJID";
	public static final String MATCHINGCOLS = "MATCHINGCOLS";
	public static final String CONNECTIONID = "CONNECTIONID";
	public static final String SCHEDULEIMPORTTYPE = "SCHEDULEIMPORTTYPE";
	public static final String ONIMPERROR = "ONIMPERROR";
	public static final String CLOUDSOURCETABLENAME = "CLOUDSOURCETABLENAME";
	public static final String CLOUDSOURCESCHEMANAME = "CLOUDSOURCESCHEMANAME";
	public static final String REPORTSTABLENAME = "REPORTSTABLENAME";
	public static final String QUERYTOEXECUTE = "QUERYTOEXECUTE";
	public static final String RESULT = "RESULT";
	public static final String DATEFORMAT = "DATEFORMAT";
	public static final String REASON = "REASON";
	public static final String VALS = "VALS";
	public static final String IMPORTTYPE = "IMPORTTYPE";
	public static final String IMPORTSTR = "IMPORT_STR";
	public static final String CANADDNEWCOLUMN = "CANADDNEWCOLUMN";
	public static final String FIRSTROWISFIELDS = "FIRSTROWISFIELDS";
	public static final String METATOBEFETCHED = "METATOBEFETCHED";
	public static final String ID = "ID";
	public static final String TABLE = "TABLE";
	public static final String COLUMN = "COLUMN";
	public static final String EXPORTEDKEYS = "EXPORTEDKEYS";
	public static final String IMPORTEDKEYS = "IMPORTEDKEYS";
	public static final String PRIMARYKEYS = "PRIMARYKEYS";
	/**
	 * A comma and a double-quote character, the usual field separator and quote character of CSV
	 * text.
	 */
	public static final char CONSTDELIM = ',';
	public static final char CONSTQUOTE = '"';
	/**
	 * The general batch limit is 1,000,000, and the connector limit below is half of it, 500,000.
	 */
	public static final int MAX_BATCH_SIZE = 1000000;
	public static final int MAX_BATCH_SIZE_FOR_CONNECTOR = 500000;
	public static final String SCHEMAPATTERN = "SCHEMAPATTERN";
	public static final String TABLENAMEPATTERN = "TABLENAMEPATTERN";
	public static final String COLUMNNAMEPATTERN = "COLUMNNAMEPATTERN";
	public static final String CATALOG = "CATALOG";
	public static final String DATABASEVERSION = "DATABASEVERSION";
	public static final String DATASOURCEINFO = "DATASOURCEINFO";
	public static final String ISCONNECTIONSUCCESSFUL = "ISCONNECTIONSUCCESSFUL";
	public static final String DBMODULES = "dbmodules";
	public static final String MODTYPE = "MODTYPE";
	public static final String PREVIEW = "PREVIEW";
	public static final String DBDATASOURCE = "DBDATASOURCE";
	public static final String TABLECONFIG = "TABLECONFIG";
	public static final String FETCHDOCUMENTSIZE = "FETCHDOCUMENTSIZE";
	public static final String ONPREMISEDBNAME = "ONPREMISEDBNAME";
	public static final String ONPREMISEQUERYTYPE = "ONPREMISEQUERYTYPE";
	public static final String ONPREMISETBNAME = "ONPREMISETBNAME";
	public static final String ONPREMISECUSTOMQUERY = "ONPREMISECUSTOMQUERY";
	public static final String PARENTTABLE = "PARENT_TABLE";
	public static final String TBL_NAME = "TBL_NAME";
	public static final String SOURCETABLENAME = "SOURCETABLENAME";
	public static final String METADATA = "METADATA";
	/**
	 * Day-first pattern with a 24-hour clock, read as day/month/year then HH:mm:ss. The timestamp
	 * pattern below is year-first, so its strings sort in time order when compared as text.
	 */
	public static final String DATEFORMATTOIMPORT = "dd/MM/yyyy HH:mm:ss";
	public static final String TIMESTAMPFORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DS_CREDENTIAL = "DS_CREDENTIAL";
	public static final String ZR_CREDENTIAL = "ZR_CREDENTIAL";
	public static final String DS_CRED_TYPE = "ds_Cred_Type";
	public static final String DB_TYPE = "DB_TYPE";
	public static final String AGENT_ID = "AGENT_ID";
	public static final String USER_ZUID = "ZUID";
	public static final String ZSOID = "ZSOID";
	public static final String TASK_ID = "TASK_ID";
	public static final String TASK_STATUS = "TASK_STATUS";
	public static final String DB_NAME = "DB_NAME";
	public static final String CATALOG_NAME = "CATALOG_NAME";
	public static final String SCHEMA_NAME = "SCHEMA_NAME";
	public static final String SQL_CREDENTIAL = "SQL_CREDENTIAL";
	public static final String MODULE = "MODULE";
	public static final String AUTH_TOKEN = "AUTH_TOKEN";
	public static final String DB_OWNER_EMAIL_ID = "DB_OWNER_EMAIL_ID";
	public static final String OWNER_EMAIL_ID = "OWNER_EMAIL_ID";
	public static final String TABLE_NAME = "TABLE_NAME";
	public static final String TABLE_SCHEM = "TABLE_SCHEM";
	public static final String AGENTRESPONSEHANDLER = "AgentResponseHandler";
	public static final String DB_TO_BE_IMPORTED = "DB_TO_BE_IMPORTED";
	public static final String TABLE_TO_BE_IMPORTED = "TABLE_TO_BE_IMPORTED";
	public static final String NAME = "NAME";

	/**
	 * The stored string values are short codes that do not match the constant names. A map keyed
	 * through these constants therefore holds keys like "dbd" and "dbpw", and raw lookups must use
	 * those codes.
	 */
	public static final String DBTYPE = "dbd"; // DBTYPE
	public static final String DBTYPEJSON = "dbjson"; // DBTYPEJSON
	public static final String PASSWORD = "dbpw"; // PASSWORD
	public static final String USERNAME = "dbpu"; // USERNAME
	public static final String USESSH = "dbu"; // USESSH
	public static final String USESSL = "dbl"; // USESSL
	public static final String DRIVERCLASS = "dcn"; // DRIVERCLASS
	public static final String JDBC = "jdbc"; // JDBC
	public static final String MINFETCHSIZE = "mfs"; // MINFETCHSIZE
	public static final String USERNAMEFORTABLESLIST = "unt"; // USERNAMEFORTABLESLIST
	public static final String SELECTQUERY = "seq"; // SELECTQUERY
	public static final String SAMPLEQUERY = "saq"; // SAMPLEQUERY
	public static final String SELECTQUERYWITHSCHEMA = "seqws";  // SELECTQUERYWITHSCHEMA
	public static final String SAMPLEQUERYWITHSCHEMA = "saqws";  // SAMPLEQUERYWITHSCHEMA
	/**
	 * The angle-bracket tokens have no special meaning in Java regular expressions, so they match
	 * the same literal text whether passed to String.replace or String.replaceAll.
	 */
	public static final String TABLENAMEREGEX = "<TABLENAME>";
	public static final String SCHEMANAMEREGEX = "<SCHEMANAME>";
	public static final String ADDITIONALPROPERTY = "addprop";
	
	public static final String FILETYPE = "filetype";
	/**
	 * A fully qualified class name kept as a plain string, so moving or renaming that class is not
	 * caught by the compiler.
	 */
	public static final String DEFAULT_TASK_RESPONSE_HANDLER = "com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler";
    /**
     * The values here are one or two characters long and are all distinct from one another,
     * including HANDLER, RESPONSETYPE, SUCCESS and RESPONSEARRAY below.
     */
    public static final String TASK_TYPE = "T";
    public static final String TASK_CATEGORY = "tc";
    public static final String STATUS_RES = "S";
    public static final String RESPONSE = "R";
	public static final String OPCONNECTORNAME = "OPCONNECTORNAME";

    /**
     * Yields true whenever the object has the OPCONNECTORNAME key, whatever its value, including
     * JSONObject.NULL. Passing a null object throws NullPointerException at value.has. The field
     * is final even without the keyword, because it is declared in an interface.
     */
    public static Predicate<JSONObject> ISOPCONNECTOR = value -> value.has(OPCONNECTORNAME);

    public static final String HANDLER = "H";
    public static final String RESPONSETYPE = "RT";
    public static final String SUCCESS = "SU";
    public static final String RESPONSEARRAY = "RS";
    public static final String BATCH = "BATCH";
    public static final String DEFAULT = "DEFAULT";
	public static final String ERRORCODE = "errCode";
	public static final String STATUSCODE = "STATUSCODE";
	public static final String ERRORNAME = "errorName";
	public static final String ERROR = "error";
	public static final String VALUES = "values";
	public static final String I18NKEY = "i18nKey";
	public static final String EXCEPTIONMESSAGE = "exceptionMessage";
	public static final String TASK_MESSAGE = "MSG";

	/**
	 * The names and values of these two constants are crossed: REQUEST_TYPE holds "REQUESTTYPE"
	 * and REQUESTTYPE holds "REQUEST_TYPE". Choose the constant by the key text it must match.
	 */
	public static final String REQUEST_TYPE = "REQUESTTYPE";
	public static final String REQUESTTYPE = "REQUEST_TYPE";
	public static final String AGENT_REQUEST_ID = "AGENT_REQUEST_ID";
	public static final String REQUESTLIST = "RequestList";
	public static final String CONTENT = "content";
	public static final String LOG_FETCH_TYPE = "LOGFETCHTYPE";
    public static final String PROPERTYKEY = "PROPERTYKEY";
	public static final String PROPERTYVALUE = "PROPERTYVALUE";
	public static final String CONNSTR = "connstr";
	public static final String SRCTBLNAME = "srcTblName";
	public static final String DOCFETCHSIZE = "docFetchSize";
	public static final String PROCESSDOCSIZE = "processDocSize";
	public static final String DONOTDELETE = "DONOTDELETE";
	public static final String ZOHO_ON_IMPORT_ERROR = "ZOHO_ON_IMPORT_ERROR";
	public static final String ZOHO_ON_FORMAT_ERROR = "ZOHO_ON_FORMAT_ERROR";
	/**
	 * These import-error option strings are declared in the order skip, abort, set-empty. The
	 * index constants further down number them differently: set-empty 0, skip 1, abort 2.
	 */
	public static final String SKIP_ROW = "SKIPROW";
	public static final String ABORT = "ABORT";
	public static final String SET_COLUMN_EMPTY = "SETCOLUMNEMPTY";

	public static final String FILESTRING = "FILESTRING";   //No I18N
	public static final String NORM_JSON_BATCH_COUNT = "NORMJSONBATCHCOUNT";   //No I18N
	public static final String PERFORM_TASK = "performtask";   //No I18N
	public static final String USE_TUNNEL = "USE_TUNNEL";   //No I18N
	public static final String SSH_TUNNEL = "SSH_TUNNEL";   //No I18N
	public static final String DB_DETAILS = "DB_DETAILS";   //No I18N
	public static final String IMPORT_USER_ZUID = "IMPORT_USER_ZUID";   //No I18N
	public static final String RESPONSE_JSON_ARRAY = "RESPONSEJSONARRAY";   //No I18N
	public static final String RESULT_SET = "RESULTSET";   //No I18N
	public static final String QUERY_RESULT = "QUERYRESULT";   //No I18N
	public static final String FETCH_TYPE = "FETCHTYPE";   //No I18N
	/**
	 * The trust-store token is a literal angle-bracket placeholder like the ones above. The next
	 * value is the standard JSSE system property that names the trust store file.
	 */
	public static final String TRUSTSTOREREGEX = "<TRUSTSTORE>";   //No I18N
	public static final String SSLTRUSTSTOREPROP = "javax.net.ssl.trustStore";   //No I18N
	public static final String DOWNLOAD_URL = "DOWNLOAD_URL";   //No I18N
	public static final String IS_RESTART_REQUIRED = "ISRESTARTREQUIRED";   //No I18N
	public static final String FILENAME = "FILENAME";   //No I18N
	public static final String FAILURE_STR = "FAILURE";   //No I18N
	public static final String RESPONSE_STR = "RESPONSE";   //No I18N
	public static final String SCH_NAME = "SCH_NAME";
	public static final String ISSAMPLE = "ISSAMPLE";
	public static final String SAMPLEROWCOUNT = "SAMPLEROWCOUNT";
	public static final String TABLENAME = "TABLENAME";
	public static final String SCHEMANAME = "SCHEMANAME";
	public static final String MYSQL = "MySQL";
	public static final String MARIADB = "MariaDB";
	public static final String SQLSERVER = "SQLServer";
	public static final String ORACLE = "Oracle";
	public static final String POSTGRESQL = "PostgreSQL";
	public static final String DB2 = "DB2";
	public static final String VERTICA = "Vertica";
	public static final String SQLITE = "SQLITE";
	public static final String GREENPLUM = "Greenplum";
	public static final String YUGABYTEDB = "YugabyteDB";
	public static final String SAP_HANA = "SAP HANA";
	public static final String MONGODB_BI_CONNECTOR = "MongoDB BI Connector";
	public static final String PRESTO_DB = "Presto DB";
	public static final String TRINO = "Trino";
	/**
	 * Indexes pair with the option strings by name: SETCOLUMNEMPTYIDX 0 with SET_COLUMN_EMPTY,
	 * SKIPROWIDX 1 with SKIP_ROW, ABORTIDX 2 with ABORT.
	 */
	public static final int SETCOLUMNEMPTYIDX = 0;
	public static final int SKIPROWIDX = 1;
	public static final int ABORTIDX = 2;
	/**
	 * Message texts that the JDK networking classes report for refused connections, unreachable
	 * hosts and timeouts. Any String comparison against them is case-sensitive, so "connect timed
	 * out" and "Connection timed out" are different entries.
	 */
	public static final String CONNECTIION_REFUSED = "Connection refused";
	public static final String NO_ROUTE_TO_HOST = "No route to host";
	public static final String CONNECTION_TIME_OUT = "Connection timed out";
	public static final String SOCKET_TIME_OUT = "connect timed out";
	public static final String SERVER_HOST = "SERVER_HOST";

	/**
	 * Double-brace initialization creates an anonymous HashSet subclass holding only the value
	 * "SQLServer". Membership uses exact string equality, so "sqlserver" is not a member.
	 */
	public static final HashSet<String> DB_TYPES_TO_OVERRIDE_RS_OPS = new HashSet<String>() {{ add(SQLSERVER); }};

	public static final String CONNECTIONSTRING = "CONNECTIONSTR";   //No I18N
	public static final String TASKNAME = "TASKNAME";   //No I18N
	public static final String JSONFILE = "JSONFILE";   //No I18N
	public static final String CSVFILE = "CSVFILE";   //No I18N
	public static final String QUERY = "QUERY";   //No I18N

	/**
	 * The constants carry no values, so only name() and ordinal() identify them. Inserting or
	 * reordering entries shifts the ordinal of every entry after the change.
	 */
	enum BinFilesTaskList {
		GET_TABLE_TASK,
		SAMPLE_CSV_TASK,
		UPLOAD_CSV_TASK,
		TEST_CONNECTION_TASK,
		GET_DATASOURCE_INFO_TASK,
		GET_META_TASK,
		GET_DATA_TASK;
	}

	/**
	 * Each constant stores a string equal to its own name, so getValue() currently returns the
	 * same text as name(). The identifier can be renamed without changing the string sent.
	 */
	enum DotNetTaskList {
		FETCHTABLELIST("FETCHTABLELIST"),   //No I18N
		FETCHTABLEDATA("FETCHTABLEDATA"),   //No I18N
		TESTCONNECTION("TESTCONNECTION"),   //No I18N
		FETCHTABLEMETA("FETCHTABLEMETA");   //No I18N

		private final String value;

		private DotNetTaskList(String value) {
			this.value = value;
		}
		public String getValue() {
			return this.value;
		}
	}

	/**
	 * Reads QUERYTIMEOUT from the agent config on every call, trims it and parses it; for example
	 * " 300 " yields 300. A missing property makes trim throw NullPointerException, and
	 * non-numeric text throws NumberFormatException.
	 */
	static int getQueryTimeOut() {
		return Integer.parseInt(AgentConstants.getAgentConfig().getProperty("QUERYTIMEOUT").trim());
	}
	/**
	 * Renders the stack trace into a string, then logs it at SEVERE together with the exception
	 * itself. A handler that also prints the attached throwable therefore shows the trace twice.
	 * The logger named after DBConstants is looked up on each call.
	 */
	static void printErrorLog(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		Logger.getLogger(DBConstants.class.getName()).log(Level.SEVERE, writer.toString(), e);
	}
}
