/*
 * Shared keys, codes and helpers for the database side of the agent. Most members are string keys
 * for fields in task messages, data source JSON, credential maps and responses, so changing a
 * value changes the key written to or read from that JSON. The rest are numeric codes, size caps,
 * date patterns, query placeholders and error-message fragments. Two static helpers log an
 * exception and read the query timeout from agent config, and two nested enums list task names.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.utils.AgentConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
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
    public static final String EXPORTEDKEYS= "EXPORTEDKEYS";
    public static final String IMPORTEDKEYS= "IMPORTEDKEYS";
    public static final String PRIMARYKEYS= "PRIMARYKEYS";
    /**
     * This one declaration gives two char constants: a comma as the CSV field delimiter and a
     * double quote as the quote character.
     */
    public static final char CONSTDELIM = ',', CONSTQUOTE = '"';
    /**
     * These are batch size caps, and the connector cap is half the general one: 500,000 against
     * 1,000,000.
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
    /**
     * The value is lower-case "dbmodules", unlike most keys here. DBDataSource reads and writes
     * its module array under this same literal.
     */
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
     * Both date patterns use SimpleDateFormat letters. The import pattern puts the day first with
     * slashes, the timestamp pattern puts the year first with dashes, and both use 24-hour HH.
     */
    public static final String DATEFORMATTOIMPORT = "dd/MM/yyyy HH:mm:ss";
    public static final String TIMESTAMPFORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DS_CREDENTIAL = "DS_CREDENTIAL";
    public static final String ZR_CREDENTIAL = "ZR_CREDENTIAL";
    /**
     * The value is mixed case, and JSON lookups are case sensitive, so the literal must match
     * exactly.
     */
    public static final String DS_CRED_TYPE = "ds_Cred_Type";
    public static final String DB_TYPE = "DB_TYPE";
    public static final String AGENT_ID = "AGENT_ID";
    public static final String USER_ZUID = "ZUID";
    public static final String ZSOID = "ZSOID";
    public static final String TASK_ID = "TASK_ID";
    public static final String TASK_STATUS = "TASK_STATUS";
    public static final String DB_NAME = "DB_NAME";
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
     * From here to SAMPLEQUERYWITHSCHEMA the values are short codes that are spelled unlike their
     * names. To trace where a key is used, search for the constant rather than the string.
     */
    public static final String DBTYPE = "dbd";
    public static final String DBTYPEJSON = "dbjson";
    public static final String PASSWORD = "dbpw";
    public static final String USERNAME = "dbpu";
    public static final String USESSH = "dbu";
    public static final String USESSL = "dbl";
    public static final String DRIVERCLASS = "dcn";
    public static final String JDBC = "jdbc";
    public static final String MINFETCHSIZE = "mfs";
    public static final String USERNAMEFORTABLESLIST = "unt";
    public static final String SELECTQUERY = "seq";
    public static final String SAMPLEQUERY = "saq";
    public static final String SELECTQUERYWITHSCHEMA = "seqws";
    public static final String SAMPLEQUERYWITHSCHEMA = "saqws";
    /**
     * These are angle-bracket tokens. Because < and > are not regex metacharacters,
     * String.replaceAll matches them literally.
     */
    public static final String TABLENAMEREGEX = "<TABLENAME>";
    public static final String SCHEMANAMEREGEX = "<SCHEMANAME>";
    public static final String ADDITIONALPROPERTY = "addprop";
    public static final String FILETYPE = "filetype";
    /**
     * The fully qualified class name is held as a string, so renaming that class is not caught by
     * the compiler.
     */
    public static final String DEFAULT_TASK_RESPONSE_HANDLER = "com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler";

    /**
     * Four keys are declared on one line. STATUS_RES ("S") is a different key from STATUS
     * ("STATUS") above.
     */
    public static final String TASK_TYPE = "T", TASK_CATEGORY = "tc", STATUS_RES = "S", RESPONSE = "R";
    public static final String OPCONNECTORNAME = "OPCONNECTORNAME";

    /**
     * Returns true when the key is present at all, whatever its value, including JSONObject.NULL.
     * A null argument throws NullPointerException.
     */
    public static final Predicate<JSONObject> ISOPCONNECTOR = (js) -> { return js.has(DBConstants.OPCONNECTORNAME);};

    public static final String HANDLER = "H";
    public static final String RESPONSETYPE = "RT";
    public static final String SUCCESS = "SU";
    public static final String RESPONSEARRAY = "RS";
    public static final String BATCH = "BATCH";

    public static final String DEFAULT = "DEFAULT";
    /**
     * The error field keys below are lower or camel case. Their values must match exactly, because
     * JSON lookups are case sensitive.
     */
    public static final String ERRORCODE = "errCode";
    public static final String STATUSCODE = "STATUSCODE";
    public static final String ERRORNAME = "errorName";    
    public static final String ERROR = "error";
    public static final String VALUES = "values";
    public static final String I18NKEY = "i18nKey";
    public static final String EXCEPTIONMESSAGE = "exceptionMessage";

    public static final String TASK_MESSAGE = "MSG";
    /**
     * REQUEST_TYPE holds "REQUESTTYPE" and REQUESTTYPE holds "REQUEST_TYPE", the reverse of what
     * each name suggests. Pick the constant by the exact key string you need.
     */
    public static final String REQUEST_TYPE = "REQUESTTYPE";
    public static final String REQUESTTYPE = "REQUEST_TYPE";
    public static final String AGENT_REQUEST_ID = "AGENT_REQUEST_ID";
    public static final String REQUESTLIST = "RequestList";
    public static final String CONTENT = "content";
    public static final String LOG_FETCH_TYPE = "LOGFETCHTYPE";
    public static final String PROPERTYKEY = "PROPERTYKEY";
    public static final String PROPERTYVALUE = "PROPERTYVALUE";
    public static final String MYSQL  = "MySQL";
    public static final String MARIADB = "MariaDB";
    public static final String CONNSTR = "connstr";
    public static final String SRCTBLNAME = "srcTblName";
    public static final String DOCFETCHSIZE = "docFetchSize";
    public static final String PROCESSDOCSIZE = "processDocSize";
    public static final String DONOTDELETE = "DONOTDELETE";
    public static final String ZOHO_ON_IMPORT_ERROR = "ZOHO_ON_IMPORT_ERROR";
    public static final String ZOHO_ON_FORMAT_ERROR = "ZOHO_ON_FORMAT_ERROR";
    public static final String SKIP_ROW = "SKIPROW";
    public static final String ABORT = "ABORT";
    public static final String SET_COLUMN_EMPTY = "SETCOLUMNEMPTY";
    public static final String FILESTRING = "FILESTRING";
    public static final String NORM_JSON_BATCH_COUNT = "NORMJSONBATCHCOUNT";
    public static final String PERFORM_TASK = "performtask";
    public static final String USE_TUNNEL = "USE_TUNNEL";
    public static final String SSH_TUNNEL = "SSH_TUNNEL";
    public static final String DB_DETAILS = "DB_DETAILS";
    public static final String IMPORT_USER_ZUID = "IMPORT_USER_ZUID";
    public static final String RESPONSE_JSON_ARRAY = "RESPONSEJSONARRAY";
    public static final String RESULT_SET = "RESULTSET";
    public static final String QUERY_RESULT = "QUERYRESULT";
    public static final String FETCH_TYPE = "FETCHTYPE";
    /**
     * TRUSTSTOREREGEX is an angle-bracket token like the table and schema ones. SSLTRUSTSTOREPROP
     * is the standard JSSE system property that names the trust store file.
     */
    public static final String TRUSTSTOREREGEX = "<TRUSTSTORE>";
    public static final String SSLTRUSTSTOREPROP = "javax.net.ssl.trustStore";
    public static final String DOWNLOAD_URL = "DOWNLOAD_URL";
    public static final String IS_RESTART_REQUIRED = "ISRESTARTREQUIRED";
    public static final String FILENAME = "FILENAME";
    public static final String FAILURE_STR = "FAILURE";
    public static final String RESPONSE_STR = "RESPONSE";
    public static final String SCH_NAME = "SCH_NAME";
    public static final String ISSAMPLE = "ISSAMPLE";
    public static final String SAMPLEROWCOUNT = "SAMPLEROWCOUNT";
    public static final String TABLENAME = "TABLENAME";
    public static final String SCHEMANAME = "SCHEMANAME";

    /**
     * These indexes 0 to 2 are named after the three option strings above. Their order (set empty,
     * skip row, abort) differs from the order in which those strings are declared.
     */
    public static final int SETCOLUMNEMPTYIDX = 0;
    public static final int SKIPROWIDX = 1;
    public static final int ABORTIDX = 2;

    /**
     * These are text fragments found in common java.net exception messages. SOCKET_TIME_OUT is the
     * lower-case "connect timed out", which differs from CONNECTION_TIME_OUT.
     */
    public static final String CONNECTIION_REFUSED = "Connection refused";
    public static final String NO_ROUTE_TO_HOST = "No route to host";
    public static final String CONNECTION_TIME_OUT = "Connection timed out";
    public static final String SOCKET_TIME_OUT = "connect timed out";

    public static final String SERVER_HOST = "SERVER_HOST";
    public static final String CONNECTIONSTRING = "CONNECTIONSTR";
    public static final String TASKNAME = "TASKNAME";
    public static final String JSONFILE = "JSONFILE";
    public static final String CSVFILE = "CSVFILE";
    public static final String QUERY = "QUERY";
    
    /**
     * Writes the full stack trace into a string and logs it at SEVERE together with the exception
     * itself, so a handler that prints the throwable shows the trace twice. Logger.getLogger
     * returns the same named logger on every call, so fetching it here on each call adds no new
     * logger after the first.
     */
    public static void printErrorLog(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        final Logger LOGGER = Logger.getLogger(DBConstants.class.getName());
        LOGGER.log(Level.SEVERE, writer.toString(), e);
    }
    
    /**
     * Reads QUERYTIMEOUT from agent config on every call and trims whitespace before parsing, so "
     * 300 " becomes 300. No default is applied, and a non-numeric value throws
     * NumberFormatException.
     */
    public static int getQueryTimeOut() {
        final int QUERYTIMEOUT = Integer.parseInt(AgentConstants.getAgentConfig().getProperty("QUERYTIMEOUT").trim());
        return QUERYTIMEOUT;
    }

    /**
     * Like every member type of an interface, this enum is implicitly public. The order of the
     * constants fixes ordinal() and the order of values().
     */
    static enum BinFilesTaskList
    {
        GET_TABLE_TASK, SAMPLE_CSV_TASK, UPLOAD_CSV_TASK, TEST_CONNECTION_TASK, GET_DATASOURCE_INFO_TASK;
    }
    
    static enum DotNetTaskList
    {
    	/**
    	 * Each string value equals its constant's name, so getValue() and name() give the same
    	 * result. The separate field lets the two differ without renaming a constant.
    	 */
    	FETCHTABLELIST("FETCHTABLELIST"),
    	FETCHTABLEDATA("FETCHTABLEDATA"),
    	TESTCONNECTION("TESTCONNECTION");
    	
    	private final String value;
    	
    	private DotNetTaskList(String value) {
    		this.value = value;
    	}
    	
    	public String getValue() {
    		return this.value;
    	}
    }
}
