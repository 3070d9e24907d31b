/*
 * Holds the agent's property-key names and file paths, and builds the process-wide configuration
 * from them. At class load it resolves the agent home, reads the version and thread pool size from
 * conf files, and folds agentproperties.config into serveragent.config. initConfig must then be
 * called before any config getter. It reads serveragent.config, re-keys and encrypts
 * CLIENTID-style entries, fills defaults, sets a few System properties and adds per-user
 * credential keys from the user config. The result sits in one static Properties that getters such
 * as getClientId and getRefreshToken read and decrypt. Domain strings and host/IP helpers sit
 * beside it as mutable static state.
 */
package com.zoho.agent.utils;

import com.zoho.agent.system.dms.DMSDomainHandler;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the Agent constants are defined in this class
 */

public class AgentConstants
{
    /**
     * Key read from serveragent.config while the class loads, to set MAXPOOLSIZE. It defaults to
     * 30 when absent, and that number becomes the default thread queue size in loadAgentConfig.
     */
    public static final String AGENT_THREAD_POOL_PROP   = "agent.threadpoolsize";
    public static final String STATUS_UPDATE_TIME = "STATUSUPDATETIME";
    public static final String AGENT_UID = "AGENTUID";
    public static final String MON_AGENT_ID = "MONAGENTID";
    public static final String AGENT_ID = "AGENTID";
    public static final String AGENT_VERSION_PROP = "agent.version";
    public static final String AGENT_JRE_VERSION_PROP = "agent.jre.version";
    public static final String PRD_ID = "PRDID";
    public static final String UPDATE_PROBE = "updateprobe";
    public static final String UPDATE_JRE_PROBE = "updatejreprobe";
    public static final String MANDATORY_PROBE_UPDATE = "mandatoryprobeupdate";

    // agent config props
    public static final String CUSTOMER_ID = "CUSTOMERID";
    public static final String PROXY = "PROXY";
    public static final String PROXY_HOST = "PROXY_HOST";
    public static final String PROXY_PORT = "PROXY_PORT";
    public static final String PROXY_USERNAME = "PROXY_USERNAME";
    public static final String PROXY_PASSWORD = "PROXY_PASSWORD";
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String ACCOUNTS_HOSTNAME = "ACCOUNTS_HOSTNAME";
    /**
     * The property key is "ACCOUNTKEY", not the field name. loadAgentConfig stores an encrypted
     * CLIENTID under it, and getClientId decrypts it. Per-user copies use this key plus "_" plus
     * the user-config key, e.g. "ACCOUNTKEY_123".
     */
    public static final String CLIENT_ID = "ACCOUNTKEY";
    /**
     * The property key is "ACCOUNTID". loadAgentConfig stores an encrypted CLIENTSECRETID under
     * it, and getClientSecret decrypts it. Per-user copies follow the same "_" plus key pattern as
     * CLIENT_ID.
     */
    public static final String CLIENT_SECRET_ID = "ACCOUNTID";
    public static final String CONNECTION_TIMEOUT = "CONNECTIONTIMEOUT";
    public static final String QUERY_TIMEOUT = "QUERYTIMEOUT";
    public static final String FILE_WRITE_TIMEOUT = "FILEWRITETIMEOUT";
    public static final String BATCH_SIZE = "BATCHSIZE";
    public static final String LOG_SAMPLE_DATA = "LOGSAMPLEDATA";
    public static final String ENVIRONMENT = "ENVIRONMENT";
    public static final String X_CLUSTER = "XCLUSTER";
    public static final String ENABLE_MONITOR_THREAD="ENABLEMONITORTHREAD";
    public static final String MONITOR_THREAD_TIME = "MONITORTHREADTIME";
    /**
     * Used in two places: as the field read from each object in the user config JSON, and as the
     * prefix of the per-user keys built in loadAgentConfig, e.g. "REFRESHTOKEN_123".
     */
    public static final String REFRESH_TOKEN = "REFRESHTOKEN";


    public static final String TIMEZONE = "TIMEZONE";
    /**
     * These four thread-pool keys get defaults in loadAgentConfig. The queue size follows
     * MAXPOOLSIZE, core is 5, max is 10 and keep-alive is 20, unless the file sets them.
     */
    public static final String THREAD_QUEUE_SIZE = "ZA_THREADQUEUESIZE";
    public static final String CORE_POOL_SIZE = "ZA_COREPOOLSIZE";
    public static final String MAX_POOL_SIZE = "ZA_MAXPOOLSIZE";
    public static final String KEEP_ALIVE_TIME = "ZA_KEEPALIVETIME";
    public static final String HTTP_SOCKET_READ_TIMEOUT = "HTTPSOCKETREADTIMEOUT";
    public static final String TABLE_LIMIT_PER_BATCH = "TABLE_LIMIT_PER_BATCH";
    public static final String RESTRICT_TABLE_LIST = "RESTRICTTABLELIST";
    public static final String TABLE_LIST_COUNT = "TABLELISTCOUNT";
    public static final String SAMPLE_DATA_SIZE = "SAMPLEDATASIZE";
    public static final String DMS_RECONNECT_TIME_IN_SEC = "DMSRECONNECTTIMEINSEC";
    public static final String DO_NOT_DELETE = "DONOTDELETE";
    public static final String MONGO_MAX_WAIT_TIME = "MONGO_MAX_WAIT_TIME";
    public static final String MONGO_MAX_CONN_LIFE_TIME = "MONGO_MAX_CONN_LIFE_TIME";
    public static final String MONGO_SOCKET_CONNECT_TIME_OUT = "MONGO_SOCKET_CONNECT_TIME_OUT";
    public static final String MONGO_SOCKET_READ_TIME_OUT = "MONGO_SOCKET_READ_TIME_OUT";
    public static final String COSMOS_SOCKET_READ_TIME_OUT = "COSMOS_SOCKET_READ_TIME_OUT";
    public static final String STORED_PROC_CAN_COMMIT = "STOREDPROCCANCOMMIT";
    public static final String NORM_JSON_BATCH_COUNT = "NORMJSONBATCHCOUNT";
    public static final String CORE_POOL_SIZE_FOR_NORM = "ZA_COREPOOLSIZEFORNORM";
    public static final String THREAD_QUEUE_SIZE_FOR_NORM = "ZA_THREADQUEUESIZEFORNORM";
    public static final String MAX_POOL_SIZE_FOR_NORM = "ZA_MAXPOOLSIZEFORNORM";
    public static final String CORE_POOL_SIXE_FOR_EXCEL = "ZA_COREPOOLSIXEFOREXCEL";
    public static final String THREAD_QUEUE_SIZE_FOR_EXCEL = "ZA_THREADQUEUESIZEFOREXCEL";
    public static final String MAX_POOL_SIZE_FOR_EXCEL = "ZA_MAXPOOLSIZEFOREXCEL";
    public static final String PROBE_STATUS_UPDATE_TIME = "PROBE_STATUS_UPDATE_TIME";
    public static final String ODBC_TABLE_TASK_TIMEOUT = "ODBC_TABLE_TASK_TIMEOUT";
    public static final String ODBC_SAMPLE_QUERY_TASK_TIMEOUT = "ODBC_SAMPLE_QUERY_TASK_TIMEOUT";
    public static final String MAX_COLUMN_COUNT = "MAX_COLUMN_COUNT";
    public static final String FLUSH_ROW_COUNT = "FLUSHROWCOUNT";
    public static final String DOC_MAX_FILE_SIZE  = "DOC_MAX_FILE_SIZE";
    public static final String ENABLE_PROP_APPEND_CONNSTR="ENABLE_PROP_APPEND_CONNSTR";
    public static final String MAX_ROW_PER_BATCH = "MAXROWPERBATCH";
    public static final String SAVE_TASK_ID_COUNT = "SAVETASKIDCOUNT";
    public static final String MAX_FILE_SIZE = "MAX_FILE_SIZE";
    public static final String ODBC_SELECT_QUERY_TASK_TIMEOUT = "ODBC_SELECT_QUERY_TASK_TIMEOUT";
    public static final String AGENT_DECRYPTION_ENABLE = "AGENTDECRYPTIONENABLE";
    public static final String ENABLE_DATA_UPLOAD_DEBUG_LOGS = "ENABLE_DATA_UPLOAD_DEBUG_LOGS";
    public static final String MIN_TIME_BEFORE_TROUBLESHOOTING_RESTART = "MIN_TIME_BEFORE_TROUBLESHOOTING_RESTART";
    public static final String MAX_TIME_BEFORE_TROUBLESHOOTING_RESTART = "MAX_TIME_BEFORE_TROUBLESHOOTING_RESTART";
    public static final String AGENT_SLEEP_FOR_TROUBLESHOOTING_RESTART = "AGENT_SLEEP_FOR_TROUBLESHOOTING_RESTART";
    public static final String AGENT_ENABLE_TROUBLESHOOTING_RESTART = "AGENT_ENABLE_TROUBLESHOOTING_RESTART";
    public static final String TASKID = "I";
    public static final String SAMPLE_ROW_SIZE = "SAMPLEROWSIZE";
    /**
     * Every path below is built from this value. Without the agent.home system property it is ".",
     * so all conf, log and data paths resolve against the process working directory.
     */
    public static final String AGENT_HOME = System.getProperty("agent.home") != null ? System.getProperty("agent.home") : "." ;
    public static final String AGENT_LOGS = AGENT_HOME+ File.separator+"logs";
    public static final String AGENT_CONF = AGENT_HOME+ File.separator+"conf";
    public static final String AGENT_USER_CONF_FILE = AGENT_CONF + File.separator +"agentproperties.config";
    public static final String AGENT_JRE_VERSION_FILE = AGENT_CONF+File.separator+"JreVersion.conf";
    public static final String AGENT_VERSION_PROP_FILE = AGENT_CONF + File.separator + "agentversion.properties";
    /**
     * Read while the class loads, so the version file must exist by then. requireNonNull throws a
     * NullPointerException if readPropertyFile returns null, and that aborts class initialisation.
     * A file without agent.version gives "10.0.0".
     */
    public static final String AGENT_VERSION = Objects.requireNonNull(AgentUtils.readPropertyFile(AGENT_VERSION_PROP_FILE)).getProperty(AGENT_VERSION_PROP, "10.0.0");
    public static final String AGENT_SERVER_CONF_FILE = AGENT_CONF + File.separator +"serveragent.config";
    /**
     * Static fields initialise in textual order, so this reads serveragent.config before the
     * static block below merges agentproperties.config into it. A pool size kept only in the older
     * file is not seen here. A non-integer value makes parseInt throw during class load.
     */
    private static final int MAXPOOLSIZE = Integer.parseInt(Objects.requireNonNull(AgentUtils.readPropertyFile(AGENT_SERVER_CONF_FILE)).getProperty(AGENT_THREAD_POOL_PROP, "30"));
    public static final String AGENT_CONNECTION_STR_APPEND_FILE = AGENT_CONF + File.separator + "ConnectionProp.json";
    public static final String USER_CONFIG_FILE = AGENT_CONF + File.separator + "config.txt";
    public static final String AGENT_UNWANTED_FILES = AGENT_CONF + File.separator + "unwantedFiles.txt";
    public static final String AGENT_CONF_CACERTS_FILE = AGENT_CONF + File.separator + "cacerts";
    public static final String AGENT_LOCK_FILE = AGENT_HOME + File.separator + "zagent.lck";
    public static final String AGENT_BIN = AGENT_HOME + File.separator + "bin";
    public static final String AGENT_ODBC = AGENT_HOME + File.separator + "lib" + File.separator + "binaryFiles" + File.separator + "odbc";
    public static final String AGENT_OLEDB = AGENT_HOME + File.separator + "lib" + File.separator + "binaryFiles" + File.separator + "oledb";
    public static final String DOTNET_FETCH_ODBC_DATA = AGENT_ODBC + File.separator + "FetchOdbcData";
    public static final String FETCH_OLEDB_DATA = AGENT_OLEDB + File.separator + "FetchOledbData";
    public static final String PYODBC_FETCH_TABLE_DATA = AGENT_ODBC + File.separator + "FetchTableData";
    public static final String PYODBC_FETCH_TABLE_LIST = AGENT_ODBC + File.separator + "FetchTableList";
    public static final String PYODBC_FETCH_TABLE_META = AGENT_ODBC + File.separator + "FetchTableMeta";
    public static final String PYODBC_CONNECTION_STATUS = AGENT_ODBC + File.separator + "TestODBCConnection";
    public static final String DOTEXE = ".exe";
    public static final String AGENT_UPDATE_FILE_PATH= AGENT_HOME + File.separator + "update" + File.separator + "update.zip";
    public static final String DATA_FOLDER_PATH = AGENT_HOME + File.separator + "data";
    /**
     * Unlike its neighbours this has no AGENT_HOME prefix. It is a suffix with a leading separator
     * rather than a full path.
     */
    public static final String TRUSTSTORE_PATH =  File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
    public static final char[] AGENT_CACERTS_PSWD = "changeit".toCharArray();
    public static final String AGENT_ZCERT = AGENT_HOME + File.separator + "zcert";
    public static final String AGENT_ZCERT_CACERTS_FILE = AGENT_ZCERT + File.separator + "cacerts";
    /**
     * The two values getCategory returns: 0 when AgentUtils.isWindows is true, 1 for every other
     * OS.
     */
    public static final int CATEGORY_WINDOWS = 0;
    public static final int CATEGORY_LINUX = 1;
    /**
     * setDmsDomain looks up this key in the first object of the domain JSON array, then uses the
     * value it finds there as a second key.
     */
    public static final String PRIMARY_DC = "primarydc";
    public static final String SECONDARY_DC = "secondarydc";
    public static final String REQUIRED_COMPRESSION_UPLOAD = "REQUIRED_COMPRESSION_UPLOAD";
    public static final String ENABLE_JRE_6_BELOW_BACKWARD_COMPATABILITY = "ENABLE_JRE_6_BELOW_BACKWARD_COMPATABILITY";
    public static final String TOKEN = "token";
    public static final String GRID = "grid";
    public static final String SERVER_CLIENT_ID = "accountKey";
    public static final String SERVER_CLIENT_SECRET = "accountId";
    public static final String HEAP_MEMORY_PROP = "wrapper.java.maxmemory";
    public static final String CSEZ = "CSEZ";
    public static final String PROTOCOL = "https";
    public static final String IAM_URL_PROP = "zoho.iam.ticket.url";
    public static final String PROTOCOL_PROP = "PROTOCOL";
    public static final String API_VERSION = "1.0";
    /**
     * Byte result codes for a patch attempt. Updated is 1, failure is -1, not updated is 0, and
     * updated without a restart is 2.
     */
    public static final byte PATCH_UPDATED = 1;
    public static final byte PATCH_FAILURE = -1;
    public static final byte PATCH_NOT_UPDATED = 0;
    public static final byte PATCH_UPDATED_NO_NEED_RESTART = 2;
    public static final String USER_TOKEN = "USER_TOKEN";
    public static final String ZUID = "ZUID";
    public static final String OWNER_ZUID = "OWNERZUID";
    public static final String ORGANIZATION_ID = "ORGANIZATIONID";
    /**
     * Keys for URL import limits, with defaults assigned in loadAgentConfig. URLFILEMAXSIZE
     * defaults to 10737418240, which exceeds Integer.MAX_VALUE, so it must be parsed as a long.
     */
    public static final String URLTIMEOUT ="URLTIMEOUT";
    public static final String URLIMPORTTIME = "URLIMPORTTIME";
    public static final String URLFILEMAXSIZE = "URLFILEMAXSIZE";
    public static final String ALLOWEDSIZEFORCSVFILE = "ALLOWEDSIZEFORCSVFILE";
    public static final String MAXSIZEFORJSONFILE = "MAXSIZEFORJSONFILE";
    public static final String MAXCOLUMNCOUNTFORJSON = "MAXCOLUMNCOUNTFORJSON";
    public static final String MAXALLOWEDLINESFORJSON = "MAXALLOWEDLINESFORJSON";
    public static final String ELASTIC_SAMPLE_BATCH_DOC_SIZE = "ELASTICSAMPLEBATCHDOCSIZE";
    public static final String ELASTIC_FLUSH_ROW_COUNT = "ELASTICFLUSHROWCOUNT";
    public static final String ELASTIC_MAX_FILE_SIZE = "ELASTICMAXFILESIZE";
    public static final String ELASTIC_NORM_BATCH_COUNT = "ELASTICNORMBATCHCOUNT";
    public static final String ELASTIC_NUMBER_OF_NODES = "ELASTICNUMOFNODES";
    public static final String ELASTIC_SEARCHAPI_MAX_DOC_COUNT = "ELASTICSEARCHAPIMAXDOCCOUNT";
    public static final String ELASTIC_SEARCHAPI_SINGLEBATCH_DOC_COUNT = "ELASTICSEARCHAPISINGLEBATCHDOCCOUNT";
    public static final String ELASTIC_SCROLLAPI_DOC_COUNT = "ELASTICSCROLLAPIDOCCOUNT";
    public static final String ELASTIC_SCROLLAPI_TIME = "ELASTICSCROLLAPITIME";
    public static final String ELASTIC_CONN_KEYS_JSON = "ELASTICCONNKEYSJSON";
    public static final String ELASTIC_IMPORT_KEYS_JSON = "ELASTICIMPORTKEYSJSON";
    public static final String ELASTIC_MAX_CONTENT_SIZE = "ELASTICMAXCONTENTSIZE";
    public static final String ELASTIC_MAX_IMPORT_TIME = "ELASTICMAXIMPORTTIME";
    public static final String READ_FILE_USING_BOM_INPUTSTREAM = "READ_FILE_USING_BOM_INPUTSTREAM";
    private static final Logger LOGGER = Logger.getLogger(AgentConstants.class.getName());
    /**
     * Filled once by the static block with sixteen config key names. The list is never copied, so
     * every caller of getAgentConfigProps shares and can change the same instance.
     */
    private static final List<String> AGENT_CONFIG_PROPS = new ArrayList<String>();

    public static final String SKIPVALIDATINGQUERY = "SKIPVALIDATINGQUERY";
    public static final String CSV_FILE_PREFIX="CSV";
    public static final String ZIP_FILE_PREFIX="ZIP";
    public static final String JSON_FILE_PREFIX="JSON";

    /**
     * Returns the live list itself, not a copy. Anything a caller adds or removes is seen by every
     * later caller.
     */
    public static List<String> getAgentConfigProps(){
        return  AGENT_CONFIG_PROPS;
    }

    /**
     * Stays null until setDmsDomain succeeds. It keeps the raw JSON array text, not the parsed
     * object.
     */
    public static String dmsDomain;

    /**
     * Starts as a built-in host name and is replaced only through setWmsSERVER.
     */
    public static String wmsSERVER="dms.zoho.com";

    /**
     * Stays null until setDmsBothDomain is called. No check is made on the value stored.
     */
    public static String dmsBothDomains;

    static {
        // Runs after every static field above it has been initialised. It moves settings from
        // agentproperties.config into serveragent.config, so that loadAgentConfig later reads only
        // one file.
        File serverPropFile = new File(AGENT_SERVER_CONF_FILE);
        File oldConfFile = new File(AGENT_USER_CONF_FILE);
        if (oldConfFile.exists()) {
            if (!serverPropFile.exists()) {
                // When only the older file exists, it is renamed to serveragent.config, so its
                // contents become the server config unchanged.
                oldConfFile.renameTo(serverPropFile);
            } else if (serverPropFile.exists()) {
                // When both files exist, they are merged. putAll lets the older file's values
                // replace those with the same key, e.g. PORT=443 in the server file and PORT=8443
                // in the older one leaves PORT=8443. The merged set is written back and the older
                // file deleted, so this branch runs at most once.
                Properties serverProp = AgentUtils.readPropertyFile(AGENT_SERVER_CONF_FILE);
                Objects.requireNonNull(serverProp).putAll(AgentUtils.readPropertyFile(AGENT_USER_CONF_FILE));
                AgentUtils.loadPropFile(AGENT_SERVER_CONF_FILE, serverProp);
                FileUtil.deleteFileIfExists(AGENT_USER_CONF_FILE);
            }
        }
        // The literals repeat the values of the constants above, such as "ACCOUNTKEY" for
        // CLIENT_ID. If a constant's value changes, this list must change with it.
        AGENT_CONFIG_PROPS.addAll(Arrays.asList("PROXY", "PROXY_PASSWORD", "PORT", "PROXY_HOST", "ENVIRONMENT", "HOST", "AGENTUID", "XCLUSTER", "ACCOUNTKEY", "PROXY_PORT", "ACCOUNTID", "PRDID", "CUSTOMERID", "PROXY_USERNAME", "ACCOUNTS_HOSTNAME", "MONAGENTID"));
    }

    /**
     * Stays null until initConfig runs. Every getter below that calls getAgentConfig or reads
     * agentConfig throws a NullPointerException if used before then.
     */
    private static Properties agentConfig;

    /**
     * Three credential kinds. Being an enum, the names are also what valueOf matches.
     */
    public static enum CredType {SQLCredential, ReportCredential, FileCredential}
    public static final String OVERRIDE_RS_OPS = "OVERRIDE_RS_OPS";
    public static final int DATABRICKSDB_LOGIN_ERRCODE = 500593;
    public static final int CLICKHOUSE_INVALID_HOST_ERRCODE = 1002;

    public static final String EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS = "EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS";
    public static final String HTML_TABLE_PREVIEW_ROWS_TO_PROCESS = "HTML_TABLE_PREVIEW_ROWS_TO_PROCESS";
    public static final String EXCEL_DATE_FORMAT = "EXCEL_DATE_FORMAT";
    public static final String HTML_DATE_FORMAT = "HTML_DATE_FORMAT";
    public static final String EXCEL_FILE_MAXSIZE = "EXCEL_FILE_MAXSIZE";
    public static final String HTML_FILE_MAXSIZE = "EXCEL_FILE_MAXSIZE";
    public static final String JSON_FILE_MAXSIZE = "JSON_FILE_MAXSIZE";
    public static final String XML_FILE_MAXSIZE = "XML_FILE_MAXSIZE";
    public static final String PARQUET_FILE_MAXSIZE = "PARQUET_FILE_MAXSIZE";
    public static final String AVRO_FILE_MAXSIZE = "AVRO_FILE_MAXSIZE";
    public static final String STATISTICAL_FILE_MAXSIZE = "STATISTICAL_FILE_MAXSIZE";
    public static final String STATISTICAL_DATE_FORMAT = "STATISTICAL_DATE_FORMAT";
    public static final String STATISTICAL_TIME_FORMAT = "STATISTICAL_TIME_FORMAT";
    public static final String STATISTICAL_DATETIME_FORMAT = "STATISTICAL_DATETIME_FORMAT";
    public static final String CSV_FILE_SAMPLE_ROWS = "CSV_FILE_SAMPLE_ROWS";
    public static final String JSON_FILE_SAMPLE_ROWS = "JSON_FILE_SAMPLE_ROWS";
    public static final String JSON_FILE_SAMPLE_PREVIEW_REWRITE = "JSON_FILE_SAMPLE_PREVIEW_REWRITE";
    public static final String JSON_FILE_SAMPLE_PREVIEW_SIZE = "JSON_FILE_SAMPLE_PREVIEW_SIZE";
    public static final String XML_FILE_SAMPLE_ROWS = "XML_FILE_SAMPLE_ROWS";
    public static final String EXCEL_FILE_SAMPLE_ROWS = "EXCEL_FILE_SAMPLE_ROWS";
    public static final String HTML_FILE_SAMPLE_ROWS = "HTML_FILE_SAMPLE_ROWS";
    public static final String STATISTICAL_FILE_SAMPLE_ROWS = "STATISTICAL_FILE_SAMPLE_ROWS";
    public static final String PARQUET_FILE_SAMPLE_ROWS = "PARQUET_FILE_SAMPLE_ROWS";
    public static final String AVRO_FILE_SAMPLE_ROWS = "AVRO_FILE_SAMPLE_ROWS";
    public static final String EXCEL_BYTE_ARRAY_MAX_OVERRIDE = "EXCEL_BYTE_ARRAY_MAX_OVERRIDE";
    public static final String EXCEL_ZIP_INFLATE_RATIO= "EXCEL_ZIP_INFLATE_RATIO";


    /**
     * Rebuilds the whole configuration from disk and swaps it in with one assignment. Calling it
     * again re-reads files, rewrites serveragent.config if it still holds CLIENTID, and resets the
     * System properties set in loadAgentConfig.
     */
    public static void initConfig() {
        agentConfig = loadAgentConfig();
    }





    /**
     * Returns the raw JSON array string from the last successful setDmsDomain, or null before one.
     */
    public static String getDmsDomain() {
        return dmsDomain;
    }

    /**
     * Parses the text as a JSON array and takes its first object before storing anything. Text
     * that is not an array, or an empty array, throws JSONException and leaves the old value in
     * place.
     */
    public static void setDmsDomain(String dmsDomain) throws JSONException {
        JSONObject domain = new JSONArray(dmsDomain).getJSONObject(0);
        // Two lookups: the value under "primarydc" is itself used as a key into the same object.
        // For {"primarydc":"US","US":"host"} it logs "host". If either key is missing, getString
        // throws and the domain is not stored.
        LOGGER.log(Level.INFO,"Primary DC Domain - {0}",domain.getString(domain.getString(AgentConstants.PRIMARY_DC)));
        AgentConstants.dmsDomain = dmsDomain;
    }

    
    /**
     * Falls back to "localhost" when the local host name cannot be resolved, so callers always get
     * a non-null name.
     */
    public static String getHostName(){
        try {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException unknown){
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the hostname", unknown);
        }
        return "localhost";
    }

    public static String getLocalIpAddr(){
        String returnIp = "127.0.0.1";
        try {
            returnIp =  InetAddress.getLocalHost().getHostAddress();
            // getRealIP can return "localhost" instead of an address when its connection fails, so
            // this method does not always return a numeric IP.
            if(returnIp!=null  && returnIp.equals("127.0.0.1")){
                returnIp=getRealIP();
            }
        }
        catch (UnknownHostException unknown){
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the local ip address", unknown);
        }
        return  returnIp;
    }

    /**
     * Opens a TCP connection to the primary domain from DMSDomainHandler on port 443, only to
     * learn which local address the OS picked for it. Try-with-resources closes the socket
     * straight away.
     */
    private static String getRealIP(){
        String ip = "localhost";
            try (Socket socket = new Socket(DMSDomainHandler.getInstance().getDMSPrimaryDomain(), 443)) {
                ip = socket.getLocalAddress().toString();
                if(ip.startsWith("/")){
                    ip=ip.substring(ip.indexOf("/")+1);
                }
            }
            catch (IOException exc) {
                LOGGER.log(Level.SEVERE, "Exception occurred while getting the real ip", exc);
            }
        return  ip;
    }

    /**
     * Returns the built-in host until setWmsSERVER replaces it.
     */
    public static String getWmsServer(){
        return wmsSERVER;
    }

    /**
     * Builds a fresh Properties and never changes the current agentConfig, so initConfig can swap
     * the result in one step. It also writes serveragent.config when re-keying and sets System
     * properties, so it is not free of side effects.
     */
    private static Properties loadAgentConfig() {
        Properties agentConfig = new Properties();
        Properties tempAgentConfig = new Properties();
        // putAll throws a NullPointerException if readPropertyFile returns null, and this
        // exception is not caught here.
        tempAgentConfig.putAll(AgentUtils.readPropertyFile(AGENT_SERVER_CONF_FILE));
        // A CLIENTID key marks the file as still using the older key names. Only that case re-keys
        // and rewrites the file. After the rewrite CLIENTID is gone, so later loads take the else
        // branch.
        if (tempAgentConfig.containsKey("CLIENTID")) {
            tempAgentConfig.forEach((key, value) ->
            {
                // CLIENTID, CLIENTSECRETID and CUSTOMERID are encrypted and stored as ACCOUNTKEY,
                // ACCOUNTID and CUSTOMERID. Every other entry is copied as its string form. The
                // original CLIENTID and CLIENTSECRETID names are not carried over.
                if (key.equals("CLIENTID"))
                    agentConfig.setProperty(AgentConstants.CLIENT_ID, AgentCryptoUtil.encrypt(String.valueOf(value)));
                else if (key.equals("CLIENTSECRETID"))
                    agentConfig.setProperty(AgentConstants.CLIENT_SECRET_ID, AgentCryptoUtil.encrypt(String.valueOf(value)));
                else if (key.equals("CUSTOMERID"))
                    agentConfig.setProperty(AgentConstants.CUSTOMER_ID, AgentCryptoUtil.encrypt(String.valueOf(value)));
                else
                    agentConfig.setProperty(String.valueOf(key), String.valueOf(value));
            });
            // MONAGENTID is dropped before the rewrite, so it is absent from both the saved file
            // and the returned config.
            agentConfig.remove(AgentConstants.MON_AGENT_ID);
            // Writes the re-keyed set, which has no defaults yet, back to serveragent.config. The
            // defaults added below stay in memory and are not saved here.
            AgentUtils.loadPropFile(AgentConstants.AGENT_SERVER_CONF_FILE, agentConfig);
        } else {
            // A file already using the newer keys is taken as-is. Its credential values are
            // assumed to be stored encrypted already, since the getters decrypt them.
            agentConfig.putAll(tempAgentConfig);
        }

        // From here every key is given a value through AgentUtils.getProperty with a fallback. All
        // values are strings, so consumers must parse numbers and booleans themselves.
        agentConfig.setProperty(AgentConstants.AGENT_DECRYPTION_ENABLE, AgentUtils.getProperty(agentConfig, AgentConstants.AGENT_DECRYPTION_ENABLE,"true"));

        agentConfig.setProperty(AgentConstants.PROXY, AgentUtils.getProperty(agentConfig, AgentConstants.PROXY, "false"));
        agentConfig.setProperty(AgentConstants.PROXY_HOST, AgentUtils.getProperty(agentConfig, AgentConstants.PROXY_HOST, ""));
        agentConfig.setProperty(AgentConstants.PROXY_PORT, AgentUtils.getProperty(agentConfig, AgentConstants.PROXY_PORT, "80"));
        agentConfig.setProperty(AgentConstants.PROXY_USERNAME, AgentUtils.getProperty(agentConfig, AgentConstants.PROXY_USERNAME, ""));
        agentConfig.setProperty(AgentConstants.PROXY_PASSWORD, AgentUtils.getProperty(agentConfig, AgentConstants.PROXY_PASSWORD, ""));
        agentConfig.setProperty(AgentConstants.CLIENT_ID, AgentUtils.getProperty(agentConfig, AgentConstants.CLIENT_ID, ""));
        agentConfig.setProperty(AgentConstants.CLIENT_SECRET_ID, AgentUtils.getProperty(agentConfig, AgentConstants.CLIENT_SECRET_ID, ""));
        agentConfig.setProperty(AgentConstants.REFRESH_TOKEN, AgentUtils.getProperty(agentConfig, AgentConstants.CUSTOMER_ID, ""));
        agentConfig.setProperty(AgentConstants.PROBE_STATUS_UPDATE_TIME, AgentUtils.getProperty(agentConfig, AgentConstants.PROBE_STATUS_UPDATE_TIME, "30"));
        // Uses Properties.getProperty directly. Its default applies only when the key is absent,
        // so an empty value in the file is kept as an empty string.
        agentConfig.setProperty(AgentConstants.ACCOUNTS_HOSTNAME, agentConfig.getProperty(AgentConstants.ACCOUNTS_HOSTNAME, "accounts.zoho.com"));
        agentConfig.setProperty(AgentConstants.CONNECTION_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.CONNECTION_TIMEOUT, "30000"));
        agentConfig.setProperty(AgentConstants.QUERY_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.QUERY_TIMEOUT, "1800000"));

        agentConfig.setProperty(AgentConstants.PRD_ID, AgentUtils.getProperty(agentConfig, AgentConstants.PRD_ID, "ES"));
        agentConfig.setProperty(AgentConstants.FILE_WRITE_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.FILE_WRITE_TIMEOUT, "3600000"));
        agentConfig.setProperty(AgentConstants.BATCH_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.BATCH_SIZE, "25000"));
        agentConfig.setProperty(AgentConstants.HOST, AgentUtils.getProperty(agentConfig, AgentConstants.HOST, "analyticsapi.zoho.com"));
        agentConfig.setProperty(AgentConstants.PORT, AgentUtils.getProperty(agentConfig, AgentConstants.PORT, "443"));
        agentConfig.setProperty(AgentConstants.LOG_SAMPLE_DATA, AgentUtils.getProperty(agentConfig, AgentConstants.LOG_SAMPLE_DATA, "false"));
        // The default queue size comes from MAXPOOLSIZE, read at class load. An
        // agent.threadpoolsize of 40 in the file makes this 40 when ZA_THREADQUEUESIZE is unset;
        // with neither set it is 30.
        agentConfig.setProperty(AgentConstants.THREAD_QUEUE_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.THREAD_QUEUE_SIZE, String.valueOf(MAXPOOLSIZE)));
        agentConfig.setProperty(AgentConstants.CORE_POOL_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.CORE_POOL_SIZE, "5"));
        agentConfig.setProperty(AgentConstants.MAX_POOL_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_POOL_SIZE, "10"));
        agentConfig.setProperty(AgentConstants.KEEP_ALIVE_TIME, AgentUtils.getProperty(agentConfig, AgentConstants.KEEP_ALIVE_TIME, "20"));
        agentConfig.setProperty(AgentConstants.HTTP_SOCKET_READ_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.HTTP_SOCKET_READ_TIMEOUT, "900000"));//15m
        agentConfig.setProperty(AgentConstants.TABLE_LIMIT_PER_BATCH, AgentUtils.getProperty(agentConfig, AgentConstants.TABLE_LIMIT_PER_BATCH, "500"));
        agentConfig.setProperty(AgentConstants.RESTRICT_TABLE_LIST, AgentUtils.getProperty(agentConfig, AgentConstants.RESTRICT_TABLE_LIST, "false"));
        agentConfig.setProperty(AgentConstants.TABLE_LIST_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.TABLE_LIST_COUNT, "1000"));
        agentConfig.setProperty(AgentConstants.SAMPLE_DATA_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.SAMPLE_DATA_SIZE, "1000000"));
        agentConfig.setProperty(AgentConstants.SAMPLE_ROW_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.SAMPLE_ROW_SIZE, "50"));
        agentConfig.setProperty(AgentConstants.DMS_RECONNECT_TIME_IN_SEC, AgentUtils.getProperty(agentConfig, AgentConstants.DMS_RECONNECT_TIME_IN_SEC, "1500"));//"25m"
        agentConfig.setProperty(AgentConstants.TIMEZONE, AgentUtils.getProperty(agentConfig, AgentConstants.TIMEZONE, "GMT"));
        agentConfig.setProperty(AgentConstants.DO_NOT_DELETE,AgentUtils.getProperty(agentConfig,AgentConstants.DO_NOT_DELETE,"false"));
        agentConfig.setProperty(AgentConstants.MONGO_MAX_WAIT_TIME, AgentUtils.getProperty(agentConfig,AgentConstants.MONGO_MAX_WAIT_TIME,"180000"));
        agentConfig.setProperty(AgentConstants.MONGO_MAX_CONN_LIFE_TIME, AgentUtils.getProperty(agentConfig,AgentConstants.MONGO_MAX_CONN_LIFE_TIME, "1800000" ));
        agentConfig.setProperty(AgentConstants.MONGO_SOCKET_CONNECT_TIME_OUT,AgentUtils.getProperty(agentConfig,AgentConstants.MONGO_SOCKET_CONNECT_TIME_OUT,"30000"));
        agentConfig.setProperty(AgentConstants.MONGO_SOCKET_READ_TIME_OUT, AgentUtils.getProperty(agentConfig,AgentConstants.MONGO_SOCKET_READ_TIME_OUT,"900000"));
        agentConfig.setProperty(AgentConstants.COSMOS_SOCKET_READ_TIME_OUT, AgentUtils.getProperty(agentConfig,AgentConstants.COSMOS_SOCKET_READ_TIME_OUT,"30000"));
        agentConfig.setProperty(AgentConstants.ENVIRONMENT,AgentUtils.getProperty(agentConfig,AgentConstants.ENVIRONMENT,"PROD"));
        agentConfig.setProperty(AgentConstants.STORED_PROC_CAN_COMMIT,AgentUtils.getProperty(agentConfig,AgentConstants.STORED_PROC_CAN_COMMIT,"true"));
        agentConfig.setProperty(AgentConstants.MONITOR_THREAD_TIME,AgentUtils.getProperty(agentConfig,AgentConstants.MONITOR_THREAD_TIME,"3600"));
        agentConfig.setProperty(AgentConstants.NORM_JSON_BATCH_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.NORM_JSON_BATCH_COUNT, "3"));
        agentConfig.setProperty(AgentConstants.ENABLE_MONITOR_THREAD,AgentUtils.getProperty(agentConfig,AgentConstants.ENABLE_MONITOR_THREAD,"false"));
        //AGENT TROUBLESHOOTING RESTART Related Elements
        agentConfig.setProperty(AgentConstants.MIN_TIME_BEFORE_TROUBLESHOOTING_RESTART,AgentUtils.getProperty(agentConfig,AgentConstants.MIN_TIME_BEFORE_TROUBLESHOOTING_RESTART,"15"));
        agentConfig.setProperty(AgentConstants.MAX_TIME_BEFORE_TROUBLESHOOTING_RESTART, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_TIME_BEFORE_TROUBLESHOOTING_RESTART, "60"));
        agentConfig.setProperty(AgentConstants.AGENT_SLEEP_FOR_TROUBLESHOOTING_RESTART, AgentUtils.getProperty(agentConfig, AgentConstants.AGENT_SLEEP_FOR_TROUBLESHOOTING_RESTART, "30"));
        agentConfig.setProperty(AgentConstants.AGENT_ENABLE_TROUBLESHOOTING_RESTART, AgentUtils.getProperty(agentConfig, AgentConstants.AGENT_ENABLE_TROUBLESHOOTING_RESTART, "true"));

        // Defaults to an empty string, so the key always exists and later reads do not see null.
        agentConfig.setProperty(AgentConstants.X_CLUSTER,AgentUtils.getProperty(agentConfig,AgentConstants.X_CLUSTER,""));


        agentConfig.setProperty(AgentConstants.CORE_POOL_SIZE_FOR_NORM, AgentUtils.getProperty(agentConfig, AgentConstants.CORE_POOL_SIZE_FOR_NORM, "2"));
        agentConfig.setProperty(AgentConstants.THREAD_QUEUE_SIZE_FOR_NORM, AgentUtils.getProperty(agentConfig, AgentConstants.THREAD_QUEUE_SIZE_FOR_NORM, "15"));
        agentConfig.setProperty(AgentConstants.MAX_POOL_SIZE_FOR_NORM, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_POOL_SIZE_FOR_NORM, "5"));
        agentConfig.setProperty(AgentConstants.ODBC_TABLE_TASK_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.ODBC_TABLE_TASK_TIMEOUT, "180000"));
        agentConfig.setProperty(AgentConstants.ODBC_SAMPLE_QUERY_TASK_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.ODBC_SAMPLE_QUERY_TASK_TIMEOUT, "900000"));
        agentConfig.setProperty(AgentConstants.ODBC_SELECT_QUERY_TASK_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.ODBC_SELECT_QUERY_TASK_TIMEOUT, "3600000"));
        agentConfig.setProperty(AgentConstants.MAX_COLUMN_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_COLUMN_COUNT, "2000"));
        // Default 12582912 fits in an int. The URL, document, Elastic and file-type size defaults
        // below do not: 10737418240 and 21474836480 are above Integer.MAX_VALUE and need Long
        // parsing.
        agentConfig.setProperty(AgentConstants.MAX_FILE_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_FILE_SIZE, "12582912"));
        agentConfig.setProperty(AgentConstants.MAX_ROW_PER_BATCH, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_ROW_PER_BATCH, "100000"));
        agentConfig.setProperty(AgentConstants.SAVE_TASK_ID_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.SAVE_TASK_ID_COUNT, "300"));
        agentConfig.setProperty(AgentConstants.FLUSH_ROW_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.FLUSH_ROW_COUNT, "500"));
        agentConfig.setProperty(AgentConstants.URLTIMEOUT,AgentUtils.getProperty(agentConfig, AgentConstants.URLTIMEOUT, "3600000"));
        agentConfig.setProperty(AgentConstants.URLIMPORTTIME,AgentUtils.getProperty(agentConfig, AgentConstants.URLIMPORTTIME, "3600000"));
        // 10737418240 is above Integer.MAX_VALUE. Reading this key with Integer.parseInt would
        // throw, so a long is required.
        agentConfig.setProperty(AgentConstants.URLFILEMAXSIZE,AgentUtils.getProperty(agentConfig, AgentConstants.URLFILEMAXSIZE, "10737418240"));
        agentConfig.setProperty(AgentConstants.ALLOWEDSIZEFORCSVFILE,AgentUtils.getProperty(agentConfig, AgentConstants.ALLOWEDSIZEFORCSVFILE, "1073741824"));
        agentConfig.setProperty(AgentConstants.MAXSIZEFORJSONFILE,AgentUtils.getProperty(agentConfig, AgentConstants.MAXSIZEFORJSONFILE, "524288000"));
        agentConfig.setProperty(AgentConstants.MAXCOLUMNCOUNTFORJSON,AgentUtils.getProperty(agentConfig, AgentConstants.MAXCOLUMNCOUNTFORJSON, "1000"));
        agentConfig.setProperty(AgentConstants.MAXALLOWEDLINESFORJSON,AgentUtils.getProperty(agentConfig, AgentConstants.MAXALLOWEDLINESFORJSON, "100000000"));
        agentConfig.setProperty(AgentConstants.OVERRIDE_RS_OPS,AgentUtils.getProperty(agentConfig, AgentConstants.OVERRIDE_RS_OPS, "true"));
        agentConfig.setProperty(AgentConstants.DOC_MAX_FILE_SIZE,AgentUtils.getProperty(agentConfig, AgentConstants.DOC_MAX_FILE_SIZE, "10737418240")); //10 gb for DOC files
        agentConfig.setProperty(AgentConstants.ENABLE_PROP_APPEND_CONNSTR,AgentUtils.getProperty(agentConfig, AgentConstants.ENABLE_PROP_APPEND_CONNSTR, "false"));

        agentConfig.setProperty(AgentConstants.ENABLE_DATA_UPLOAD_DEBUG_LOGS, AgentUtils.getProperty(agentConfig, AgentConstants.ENABLE_DATA_UPLOAD_DEBUG_LOGS, "false"));
        agentConfig.setProperty(AgentConstants.REQUIRED_COMPRESSION_UPLOAD,AgentUtils.getProperty(agentConfig, AgentConstants.REQUIRED_COMPRESSION_UPLOAD, "true"));
        agentConfig.setProperty(AgentConstants.ENABLE_JRE_6_BELOW_BACKWARD_COMPATABILITY,AgentUtils.getProperty(agentConfig, AgentConstants.ENABLE_JRE_6_BELOW_BACKWARD_COMPATABILITY, "false"));
        agentConfig.setProperty(AgentConstants.ELASTIC_SAMPLE_BATCH_DOC_SIZE,AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_SAMPLE_BATCH_DOC_SIZE, "50"));
        agentConfig.setProperty(AgentConstants.ELASTIC_FLUSH_ROW_COUNT,AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_FLUSH_ROW_COUNT, "500"));
        agentConfig.setProperty(AgentConstants.ELASTIC_MAX_FILE_SIZE,AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_MAX_FILE_SIZE, "10737418240"));
        agentConfig.setProperty(AgentConstants.ELASTIC_NORM_BATCH_COUNT,AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_NORM_BATCH_COUNT, "5"));
        agentConfig.setProperty(AgentConstants.ELASTIC_NUMBER_OF_NODES,AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_NUMBER_OF_NODES, "100"));
        agentConfig.setProperty(AgentConstants.ELASTIC_SEARCHAPI_MAX_DOC_COUNT,AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_SEARCHAPI_MAX_DOC_COUNT, "5000"));
        agentConfig.setProperty(AgentConstants.ELASTIC_SEARCHAPI_SINGLEBATCH_DOC_COUNT,AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_SEARCHAPI_SINGLEBATCH_DOC_COUNT, "1000"));
        agentConfig.setProperty(AgentConstants.ELASTIC_SCROLLAPI_DOC_COUNT,AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_SCROLLAPI_DOC_COUNT, "2000"));
        agentConfig.setProperty(AgentConstants.ELASTIC_SCROLLAPI_TIME,AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_SCROLLAPI_TIME, "30"));
        agentConfig.setProperty(AgentConstants.ELASTIC_CONN_KEYS_JSON,AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_CONN_KEYS_JSON, ""));
        agentConfig.setProperty(AgentConstants.ELASTIC_IMPORT_KEYS_JSON,AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_IMPORT_KEYS_JSON, ""));
        agentConfig.setProperty(AgentConstants.ELASTIC_MAX_CONTENT_SIZE,AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_MAX_CONTENT_SIZE, "262144000"));
        agentConfig.setProperty(AgentConstants.ELASTIC_MAX_IMPORT_TIME,AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_MAX_IMPORT_TIME, "2700000"));  
        agentConfig.setProperty(AgentConstants.READ_FILE_USING_BOM_INPUTSTREAM,AgentUtils.getProperty(agentConfig, AgentConstants.READ_FILE_USING_BOM_INPUTSTREAM, "false"));

        //Excel Related Configuration
        agentConfig.setProperty(AgentConstants.CORE_POOL_SIXE_FOR_EXCEL, AgentUtils.getProperty(agentConfig, AgentConstants.CORE_POOL_SIXE_FOR_EXCEL, "1"));
        agentConfig.setProperty(AgentConstants.THREAD_QUEUE_SIZE_FOR_EXCEL, AgentUtils.getProperty(agentConfig, AgentConstants.THREAD_QUEUE_SIZE_FOR_EXCEL, "15"));
        agentConfig.setProperty(AgentConstants.MAX_POOL_SIZE_FOR_EXCEL, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_POOL_SIZE_FOR_EXCEL, "1"));

        //Excel Preview Rows to Processes
        agentConfig.setProperty(AgentConstants.EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS, AgentUtils.getProperty(agentConfig, AgentConstants.EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS, "3"));
        agentConfig.setProperty(AgentConstants.HTML_TABLE_PREVIEW_ROWS_TO_PROCESS, AgentUtils.getProperty(agentConfig, AgentConstants.HTML_TABLE_PREVIEW_ROWS_TO_PROCESS, "3"));

        // File Import Common Conf
        agentConfig.setProperty(AgentConstants.EXCEL_DATE_FORMAT, AgentUtils.getProperty(agentConfig, AgentConstants.EXCEL_DATE_FORMAT, "dd MMM yyyy HH:mm:ss"));
        agentConfig.setProperty(AgentConstants.HTML_DATE_FORMAT, AgentUtils.getProperty(agentConfig, AgentConstants.HTML_DATE_FORMAT, "dd MMM yyyy HH:mm:ss"));
        // 21474836480 needs a long as well. JSON, XML, Parquet, Avro and statistical files share
        // this default.
        agentConfig.setProperty(AgentConstants.EXCEL_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.EXCEL_FILE_MAXSIZE, "21474836480"));//20GB
        agentConfig.setProperty(AgentConstants.EXCEL_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.EXCEL_FILE_MAXSIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.JSON_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.JSON_FILE_MAXSIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.XML_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.XML_FILE_MAXSIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.PARQUET_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.PARQUET_FILE_MAXSIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.AVRO_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.AVRO_FILE_MAXSIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.STATISTICAL_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.STATISTICAL_FILE_MAXSIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.STATISTICAL_DATE_FORMAT, AgentUtils.getProperty(agentConfig, AgentConstants.STATISTICAL_DATE_FORMAT, "dd/MM/yyyy"));
        agentConfig.setProperty(AgentConstants.STATISTICAL_TIME_FORMAT, AgentUtils.getProperty(agentConfig, AgentConstants.STATISTICAL_TIME_FORMAT, "HH:mm:ss"));
        agentConfig.setProperty(AgentConstants.STATISTICAL_DATETIME_FORMAT, AgentUtils.getProperty(agentConfig, AgentConstants.STATISTICAL_DATETIME_FORMAT, "dd/MM/yyyy HH:mm:ss"));

        // Preview Data sample set

        agentConfig.setProperty(AgentConstants.CSV_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.CSV_FILE_SAMPLE_ROWS, "50"));
        agentConfig.setProperty(AgentConstants.JSON_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.JSON_FILE_SAMPLE_ROWS, "50"));
        agentConfig.setProperty(AgentConstants.JSON_FILE_SAMPLE_PREVIEW_REWRITE, AgentUtils.getProperty(agentConfig, AgentConstants.JSON_FILE_SAMPLE_PREVIEW_REWRITE, "true"));
        agentConfig.setProperty(AgentConstants.JSON_FILE_SAMPLE_PREVIEW_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.JSON_FILE_SAMPLE_PREVIEW_SIZE, "100000"));
        agentConfig.setProperty(AgentConstants.XML_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.XML_FILE_SAMPLE_ROWS, "50"));
        agentConfig.setProperty(AgentConstants.EXCEL_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.EXCEL_FILE_SAMPLE_ROWS, "50"));
        agentConfig.setProperty(AgentConstants.HTML_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.HTML_FILE_SAMPLE_ROWS, "50"));
        agentConfig.setProperty(AgentConstants.STATISTICAL_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.STATISTICAL_FILE_SAMPLE_ROWS, "50"));
        agentConfig.setProperty(AgentConstants.PARQUET_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.PARQUET_FILE_SAMPLE_ROWS, "500"));
        agentConfig.setProperty(AgentConstants.AVRO_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.AVRO_FILE_SAMPLE_ROWS, "500"));

        //to override the byte array limit in Excel
        agentConfig.setProperty(AgentConstants.EXCEL_BYTE_ARRAY_MAX_OVERRIDE, AgentUtils.getProperty(agentConfig, AgentConstants.EXCEL_BYTE_ARRAY_MAX_OVERRIDE, "524288000"));
        //to override the zip bomb inflate ratio validation in Apache POI
        agentConfig.setProperty(AgentConstants.EXCEL_ZIP_INFLATE_RATIO, AgentUtils.getProperty(agentConfig, AgentConstants.EXCEL_ZIP_INFLATE_RATIO, "0.000001"));


        // System properties are process-wide. Anything reading them after initConfig sees this
        // config's values, and a later initConfig overwrites them.
        System.setProperty(AgentConstants.IAM_URL_PROP, "https://" + agentConfig.getProperty(AgentConstants.ACCOUNTS_HOSTNAME, "accounts.zoho.com"));
        System.setProperty(AgentConstants.PROTOCOL_PROP, AgentConstants.PROTOCOL);
        System.setProperty("CLIENTID", agentConfig.getProperty(AgentConstants.CLIENT_ID));
        System.setProperty("CLIENTSECRET", agentConfig.getProperty(AgentConstants.CLIENT_SECRET_ID));
        System.setProperty("connectionTimeout", agentConfig.getProperty(AgentConstants.CONNECTION_TIMEOUT));
        try {
            // Each top-level key of the user config holds one user's credentials. They are copied
            // into the config under key-suffixed names, e.g. key "123" gives "REFRESHTOKEN_123".
            // The values are stored as read, encrypted or not, and decrypted only by the getters.
            JSONObject userConfig =AgentUtils.getUserConfig();
            Iterator tokenKeys = userConfig.keys();
            while (tokenKeys.hasNext()) {
                String key = tokenKeys.next().toString().trim();
                // getString throws JSONException when an entry has no REFRESHTOKEN. The catch
                // below then ends the loop: entries already copied remain, and the remaining ones
                // are skipped.
                String encryptedRefreshToken = userConfig.getJSONObject(key).getString(AgentConstants.REFRESH_TOKEN).trim();

                // An entry without ACCOUNTKEY gets only its refresh token. It must also hold
                // ACCOUNTID, or getString throws and the loop stops as above.
                if (userConfig.getJSONObject(key).has(AgentConstants.CLIENT_ID)) {
                    String encryptedClientId = userConfig.getJSONObject(key).getString(AgentConstants.CLIENT_ID).trim();
                    String encryptedClientSecret = userConfig.getJSONObject(key).getString(AgentConstants.CLIENT_SECRET_ID).trim();
                    agentConfig.setProperty(AgentConstants.CLIENT_ID + "_" + key, encryptedClientId);
                    agentConfig.setProperty(AgentConstants.CLIENT_SECRET_ID + "_" + key, encryptedClientSecret);
                }
                    // Runs for every entry, whether or not it carried client credentials.
                    agentConfig.setProperty(AgentConstants.REFRESH_TOKEN + "_" + key, encryptedRefreshToken);
            }

        } catch (Exception ex) {
            // Catches any failure, including a missing user config. The method still returns the
            // server-file config and whatever per-user keys were added before the failure.
            LOGGER.log(Level.SEVERE,"Unable to create/load User config file!", ex);
        }
        return agentConfig;
    }

    /**
     * Decrypts the ACCOUNTKEY value. It is an empty string when the file set none, and
     * AgentCryptoUtil decides what that yields.
     */
    public static String getClientId() {
        return AgentCryptoUtil.decrypt(getAgentConfig().getProperty(AgentConstants.CLIENT_ID));
    }

    /**
     * Builds the key from the number's decimal form, e.g. 123L gives "ACCOUNTKEY_123". A null zuid
     * gives "ACCOUNTKEY_null". A user missing from the user config passes null to decrypt.
     */
    public static String getClientId(Long zuid)
    {
        return AgentCryptoUtil.decrypt(getAgentConfig().getProperty(AgentConstants.CLIENT_ID + "_" +zuid));
    }


    public static String getClientSecret()
    {
        return AgentCryptoUtil.decrypt(getAgentConfig().getProperty(AgentConstants.CLIENT_SECRET_ID));
    }

    public static String getClientSecret(Long zuid)
    {
        return AgentCryptoUtil.decrypt(getAgentConfig().getProperty(AgentConstants.CLIENT_SECRET_ID + "_" +zuid));
    }

    /**
     * Reads the "REFRESHTOKEN_" key that loadAgentConfig built from the user config key, so zuid
     * must equal that trimmed key as a number.
     */
    public static String getRefreshToken(Long zuid)
    {
        return AgentCryptoUtil.decrypt(getAgentConfig().getProperty(AgentConstants.REFRESH_TOKEN + "_" + zuid));
    }

    public static String getRefreshToken()
    {
        // Without OWNERZUID it decrypts the base REFRESHTOKEN entry. With it, the owner's per-user
        // token is used, e.g. OWNERZUID=123 reads REFRESHTOKEN_123. The value is not trimmed, so
        // surrounding spaces make parseLong throw NumberFormatException.
        return getAgentConfig().getProperty(AgentConstants.OWNER_ZUID) == null ? AgentCryptoUtil.decrypt(getAgentConfig().getProperty(AgentConstants.REFRESH_TOKEN)) : getRefreshToken(Long.parseLong(getAgentConfig().getProperty(AgentConstants.OWNER_ZUID)));
    }

    /**
     * Maps the host OS onto the two category constants. Everything that is not Windows counts as
     * Linux.
     */
    public static int getCategory() {
        if (AgentUtils.isWindows())
            return CATEGORY_WINDOWS;
        else
            return CATEGORY_LINUX;
    }

    /**
     * Builds one display string with "<br>" separators from commons-lang3 SystemUtils and
     * environment variables. Each missing variable prints as "-".
     */
    public static String getAgentOSDetails() {
        String details = SystemUtils.OS_NAME;
        details = details + " <br>OS Details : "+ SystemUtils.OS_ARCH;
        details = details + "," + SystemUtils.OS_VERSION;
        details = details + " <br>No of Processors : "+(System.getenv("NUMBER_OF_PROCESSORS") ==null ? "-" : System.getenv("NUMBER_OF_PROCESSORS"));
        details = details + " <br>Processor Details : " + (System.getenv("PROCESSOR_IDENTIFIER") == null ? "-" : System.getenv("PROCESSOR_IDENTIFIER"));
        details = details + ", " + (System.getenv("PROCESSOR_ARCHITECTURE") == null ? "-" : System.getenv("PROCESSOR_ARCHITECTURE"));
        // sun.arch.data.model is read without a fallback. If the JVM does not set it, this part
        // reads "null-bit OS".
        details = details + ", System Type : " + System.getProperty("sun.arch.data.model") + "-bit OS";
        return details;
    }

    /**
     * Returns the shared instance itself, so changes made through it are seen everywhere, but only
     * until the next initConfig replaces it.
     */
    public static Properties getAgentConfig() {
        return agentConfig;
    }

    /**
     * Only writes the given properties to serveragent.config. The in-memory agentConfig is left
     * alone, so getters keep the old values until initConfig reloads.
     */
    public static void setAgentConfig(Properties config) {
        AgentUtils.loadPropFile(AgentConstants.AGENT_SERVER_CONF_FILE, config);
    }

    /**
     * The value fixed at class load. Changing the version file later has no effect until the JVM
     * restarts.
     */
    public static String getAgentVersion()
    {
        return AGENT_VERSION;
    }

    /**
     * Replaces the host that getWmsServer returns. No validation is done, and null is accepted.
     */
    public static void setWmsSERVER(String wmsSERVER) {
       
        AgentConstants.wmsSERVER = wmsSERVER;
    }

    /**
     * Returns null until setDmsBothDomain has been called.
     */
    public static String getDmsBothDomains() {
        return dmsBothDomains;
    }

    /**
     * Stores the text as given, unlike setDmsDomain, which parses its input first.
     */
    public static void setDmsBothDomain(String dmsDomains){
          
          dmsBothDomains = dmsDomains;
    }

    /**
     * Reads AGENTUID from the loaded config. Returns null if the server file has no such key,
     * since loadAgentConfig gives it no default.
     */
    public static String getAgentID(){
        return getAgentConfig().getProperty(AgentConstants.AGENT_UID);
    }

     /**
      * A missing ORGANIZATIONID gives -1. The value is trimmed before parsing, so " 42 " becomes
      * 42L, but non-numeric text throws NumberFormatException.
      */
     public static Long getOrganizationID() {return Long.parseLong(agentConfig.getProperty(AgentConstants.ORGANIZATION_ID, "-1").trim());}

    /**
     * Grid identifiers. The ME_ entries mirror most plain codes, and ME_UK has no plain
     * counterpart. Because callers may look these up by name, renaming a constant changes which
     * strings match.
     */
    public enum DCGrid {
        US,
        IN,
        AU,
        JP,
        EU,
        CN,
        SA,
        CA,
        UAE,
        PRELOCAL,
        LOCAL,
        CSEZ,
        ME_US,
        ME_IN,
        ME_AU,
        ME_JP,
        ME_EU,
        ME_CN,
        ME_CA,
        ME_UK,
        ME_UAE,
        ME_LOCAL,
        ME_SA,
        ME_PRELOCAL
    }

}
