/*
 * Holds the agent's configuration key names, the file-system paths built from the agent.home
 * system property, and static helpers that read, default and decrypt settings. Loading the class
 * runs a one-time migration that folds the old user config file into the server config file and
 * then fills the list of core config keys. loadAgentConfig reads the server config file, converts
 * a legacy credential layout, fills a default for each key it knows, publishes a few values as JVM
 * system properties and adds per-user credentials from the user config. initConfig has
 * AgentConfigCache load its properties and records the start time, and the credential getters read
 * back from that cache and decrypt through AgentCryptoUtil, so they rely on the cache having been
 * loaded first. The host, IP and OS helpers query the local machine, and several mutable static
 * fields hold DMS domains and service identity set while the agent runs.
 */
package com.zoho.agent.utils;

import com.codahale.metrics.MetricRegistry;
import com.zoho.agent.system.dms.DMSDomainHandler;
import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all state here lives once per class loader and is shared by every
 * thread that touches it; the mutable fields below are plain statics written by their setters
 * without any locking.
 */
public class AgentConstants {

  /**
   * This key is not read through AgentConfigCache. loadAgentConfig reads it straight from the
   * server config file, with 60 when absent, and uses the number only as the default for
   * THREAD_QUEUE_SIZE.
   */
  public static final String AGENT_THREAD_POOL_PROP = "agent.threadpoolsize";
  public static final String STATUS_UPDATE_TIME = "STATUSUPDATETIME";
  /**
   * getAgentID returns the cached value under this key, AGENTUID, and not the one under AGENT_ID.
   */
  public static final String AGENT_UID = "AGENTUID";
  /**
   * loadAgentConfig drops this key from the config when it converts the legacy layout that carries
   * a CLIENTID entry.
   */
  public static final String MON_AGENT_ID = "MONAGENTID";
  public static final String AGENT_ID = "AGENTID";
  public static final String AGENT_VERSION_PROP = "agent.version";
  public static final String AGENT_JRE_VERSION_PROP = "agent.jre.version";
  public static final String PRD_ID = "PRDID";
  public static final String UPDATE_PROBE = "updateprobe";
  public static final String UPDATE_JRE_PROBE = "updatejreprobe";
  public static final String MANDATORY_PROBE_UPDATE = "mandatoryprobeupdate";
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
   * The stored key is ACCOUNTKEY, not CLIENTID. loadAgentConfig renames a legacy CLIENTID entry to
   * this key and encrypts its value, and getClientId decrypts it on the way out. With a suffix, as
   * ACCOUNTKEY_<id>, it holds one user's client id.
   */
  public static final String CLIENT_ID = "ACCOUNTKEY";
  /**
   * The stored key is ACCOUNTID. A legacy CLIENTSECRETID entry is renamed to it and encrypted in
   * loadAgentConfig, and ACCOUNTID_<id> holds a per-user secret read by getClientSecret(Long).
   */
  public static final String CLIENT_SECRET_ID = "ACCOUNTID";
  public static final String CONNECTION_TIMEOUT = "CONNECTIONTIMEOUT";
  public static final String QUERY_TIMEOUT = "QUERYTIMEOUT";
  public static final String FILE_WRITE_TIMEOUT = "FILEWRITETIMEOUT";
  public static final String BATCH_SIZE = "BATCHSIZE";
  public static final String LOG_SAMPLE_DATA = "LOGSAMPLEDATA";
  public static final String ENVIRONMENT = "ENVIRONMENT";
  public static final String X_CLUSTER = "XCLUSTER";
  public static final String MONITOR_THREAD_TIME = "MONITORTHREADTIME";
  /**
   * Also used as a prefix: loadAgentConfig stores each user's token under REFRESHTOKEN_<key>, and
   * getRefreshToken(Long) builds the same name from the id.
   */
  public static final String REFRESH_TOKEN = "REFRESHTOKEN";
  public static final String TIMEZONE = "TIMEZONE";
  /**
   * If the config has no value for this key, its default is the agent.threadpoolsize number read
   * in loadAgentConfig, not a fixed literal.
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
  public static final String CORE_POOL_SIZE_FOR_EXCEL = "ZA_COREPOOLSIZEFOREXCEL";
  public static final String THREAD_QUEUE_SIZE_FOR_EXCEL = "ZA_THREADQUEUESIZEFOREXCEL";
  public static final String MAX_POOL_SIZE_FOR_EXCEL = "ZA_MAXPOOLSIZEFOREXCEL";
  public static final String PROBE_STATUS_UPDATE_TIME = "PROBE_STATUS_UPDATE_TIME";
  public static final String META_PURGE_SCHEDULE_TIME = "META_PURGE_SCHEDULE_TIME";
  public static final String LOGS_BACKUP_SCHEDULE_TIME = "LOGS_BACKUP_SCHEDULE_TIME";
  public static final String LOGS_MAX_RETENTION_MINUTES = "LOGS_MAX_RETENTION_MINUTES";
  public static final String LOGS_BACKUP_ENABLED = "LOGS_BACKUP_ENABLED";
  public static final String DEFAULT_META_PURGE_DAYS = "DEFAULT_META_PURGE_DAYS";
  public static final String SLEEP_BETWEEN_TABLES_IMPORT = "SLEEP_BETWEEN_TABLES_IMPORT";
  public static final String DEFAULT_META_PURGE_HOURS = "DEFAULT_META_PURGE_HOURS";
  public static final String META_PURGE_HOURS_ENABLE = "META_PURGE_HOURS_ENABLE";
  public static final String ODBC_TABLE_TASK_TIMEOUT = "ODBC_TABLE_TASK_TIMEOUT";
  public static final String ODBC_SAMPLE_QUERY_TASK_TIMEOUT = "ODBC_SAMPLE_QUERY_TASK_TIMEOUT";
  public static final String MAX_COLUMN_COUNT = "MAX_COLUMN_COUNT";
  public static final String FLUSH_ROW_COUNT = "FLUSHROWCOUNT";
  public static final String DOC_MAX_FILE_SIZE = "DOC_MAX_FILE_SIZE";
  public static final String ENABLE_PROP_APPEND_CONNSTR = "ENABLE_PROP_APPEND_CONNSTR";
  public static final String MAX_ROW_PER_BATCH = "MAXROWPERBATCH";
  public static final String SAVE_TASK_ID_COUNT = "SAVETASKIDCOUNT";
  /**
   * The default set in loadAgentConfig, 12582912, is 12 × 1024 × 1024.
   */
  public static final String MAX_FILE_SIZE = "MAX_FILE_SIZE";
  public static final String ODBC_SELECT_QUERY_TASK_TIMEOUT = "ODBC_SELECT_QUERY_TASK_TIMEOUT";
  /**
   * loadAgentConfig defaults this flag to "true" when the config file lacks it.
   */
  public static final String AGENT_DECRYPTION_ENABLE = "AGENTDECRYPTIONENABLE";
  public static final String ENABLE_DATA_UPLOAD_DEBUG_LOGS = "ENABLE_DATA_UPLOAD_DEBUG_LOGS";
  public static final String MIN_TIME_BEFORE_TROUBLESHOOTING_RESTART = "MIN_TIME_BEFORE_TROUBLESHOOTING_RESTART";
  public static final String MAX_TIME_BEFORE_TROUBLESHOOTING_RESTART = "MAX_TIME_BEFORE_TROUBLESHOOTING_RESTART";
  public static final String AGENT_SLEEP_FOR_TROUBLESHOOTING_RESTART = "AGENT_SLEEP_FOR_TROUBLESHOOTING_RESTART";
  public static final String SKIP_META_ENTRY_FOR_LIVE_CONNECT = "SKIP_META_ENTRY_FOR_LIVE_CONNECT";
  public static final String AGENT_ENABLE_TROUBLESHOOTING_RESTART = "AGENT_ENABLE_TROUBLESHOOTING_RESTART";

  /* Agent folder and file paths start */
  public static final String SAMPLE_ROW_SIZE = "SAMPLEROWSIZE";
  /**
   * Read once, during class initialization. A later change to the agent.home system property
   * alters none of the paths below. Without the property every path is relative to the process
   * working directory.
   */
  public static final String AGENT_HOME =
      System.getProperty("agent.home") != null ? System.getProperty("agent.home") : ".";
  /**
   * Each path constant is built by plain concatenation from AGENT_HOME. For example, with
   * agent.home=/opt/agent this gives /opt/agent/logs, AGENT_CONF gives /opt/agent/conf, and
   * AGENT_SERVER_CONF_FILE gives /opt/agent/conf/serveragent.config.
   */
  public static final String AGENT_LOGS = AGENT_HOME + File.separator + "logs";
  public static final String AGENT_CONF = AGENT_HOME + File.separator + "conf";
  /**
   * This is the old user config file. The static block merges it into AGENT_SERVER_CONF_FILE and
   * removes it, so on a migrated install it normally no longer exists.
   */
  public static final String AGENT_USER_CONF_FILE = AGENT_CONF + File.separator + "agentproperties.config";
  public static final String AGENT_JRE_VERSION_FILE = AGENT_CONF + File.separator + "JreVersion.conf";
  public static final String AGENT_VERSION_PROP_FILE = AGENT_CONF + File.separator + "agentversion.properties";
  public static final String AGENT_SERVER_CONF_FILE = AGENT_CONF + File.separator + "serveragent.config";
  public static final String AGENT_CONNECTION_STR_APPEND_FILE = AGENT_CONF + File.separator + "ConnectionProp.json";
  public static final String USER_CONFIG_FILE = AGENT_CONF + File.separator + "config.txt";
  public static final String AGENT_UNWANTED_FILES = AGENT_CONF + File.separator + "unwantedFiles.txt";
  public static final String AGENT_CONF_CACERTS_FILE = AGENT_CONF + File.separator + "cacerts";
  public static final String DUCK_DB_META_CONFIG = AGENT_CONF + File.separator + "DBMetaConfig.json";
  /**
   * The lock file sits directly under AGENT_HOME, not under conf.
   */
  public static final String AGENT_LOCK_FILE = AGENT_HOME + File.separator + "zagent.lck";
  public static final String AGENT_BIN = AGENT_HOME + File.separator + "bin";
  /**
   * The helper paths built from this directory carry no file extension. DOTEXE holds the ".exe"
   * suffix as a separate string.
   */
  public static final String AGENT_ODBC =
      AGENT_HOME + File.separator + "lib" + File.separator + "binaryFiles" + File.separator + "odbc";
  public static final String DOTNET_FETCH_ODBC_DATA = AGENT_ODBC + File.separator + "FetchOdbcData";
  public static final String PYODBC_FETCH_TABLE_DATA = AGENT_ODBC + File.separator + "FetchTableData";
  public static final String PYODBC_FETCH_TABLE_LIST = AGENT_ODBC + File.separator + "FetchTableList";
  public static final String PYODBC_FETCH_TABLE_META = AGENT_ODBC + File.separator + "FetchTableMeta";
  public static final String PYODBC_CONNECTION_STATUS = AGENT_ODBC + File.separator + "TestODBCConnection";
  public static final String AGENT_OLEDB =
      AGENT_HOME + File.separator + "lib" + File.separator + "binaryFiles" + File.separator + "oledb";
  public static final String FETCH_OLEDB_DATA = AGENT_OLEDB + File.separator + "FetchOledbData";
  public static final String DOTEXE = ".exe";
  public static final String AGENT_UPDATE_FILE_PATH = AGENT_HOME + File.separator + "update" + File.separator + "update.zip";
  public static final String DATA_FOLDER_PATH = AGENT_HOME + File.separator + "data";
  /**
   * This path starts with a separator and is not joined to AGENT_HOME, unlike the paths around it.
   * It is a suffix that still needs a base directory put in front of it.
   */
  public static final String TRUSTSTORE_PATH = File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
  public static final char[] AGENT_CACERTS_PSWD = "changeit".toCharArray();
  public static final String AGENT_ZCERT = AGENT_HOME + File.separator + "zcert";
  /**
   * This is a separate keystore from AGENT_CONF_CACERTS_FILE: one lives under zcert and the other
   * under conf.
   */
  public static final String AGENT_ZCERT_CACERTS_FILE = AGENT_ZCERT + File.separator + "cacerts";
  /**
   * The DuckDB folder is named meta, while its JSON settings live in conf as DUCK_DB_META_CONFIG.
   */
  public static final String DUCK_DB_FOLDER_PATH = AGENT_HOME + File.separator + "meta";

  /* DC Start */

  public static final String PRIMARY_DC = "primarydc";
  /**
   * These are JSON keys inside a DMS domain entry. setDmsDomain looks up the PRIMARY_DC key of the
   * first array element.
   */
  public static final String SECONDARY_DC = "secondarydc";

  /* DC End */

  /* Upload and download request compression constants start */

  public static final String REQUIRED_COMPRESSION_UPLOAD = "REQUIRED_COMPRESSION_UPLOAD";

  /* Upload and download request compression constants end */

  /* JRE 6 and below backward compatibility */

  public static final String ENABLE_JRE_6_BELOW_BACKWARD_COMPATABILITY = "ENABLE_JRE_6_BELOW_BACKWARD_COMPATABILITY";

  /* JRE 6 and below backward compatibility */
  public static final String TOKEN = "token";
  public static final String GRID = "grid";
  public static final String SERVER_CLIENT_ID = "accountKey";
  public static final String SERVER_CLIENT_SECRET = "accountId";
  public static final String HEAP_MEMORY_PROP = "wrapper.java.maxmemory";
  public static final String SERVICE_NAME_KEY = "wrapper.ntservice.name";
  private static final Logger LOGGER = Logger.getLogger(AgentConstants.class.getName());
  /**
   * Filled exactly once, by the static block. If the migration step before it throws, the addAll
   * is skipped and the list stays empty, because both steps share one try.
   */
  private static final List<String> AGENT_CONFIG_PROPS = new ArrayList<>();
  public static final String CSEZ = "CSEZ";
  public static final String PROTOCOL = "https";
  public static final String IAM_URL_PROP = "zoho.iam.ticket.url";
  public static final String PROTOCOL_PROP = "PROTOCOL";
  public static final String API_VERSION = "1.0";
  /**
   * These four byte values are distinct patch outcome codes: 1, -1, 0 and 2. Callers compare
   * against these constants, so changing a value alters the meaning of any stored or returned
   * code.
   */
  public static final byte PATCH_UPDATED = 1;
  public static final byte PATCH_FAILURE = -1;
  public static final byte PATCH_NOT_UPDATED = 0;
  public static final byte PATCH_UPDATED_NO_NEED_RESTART = 2;
  public static final String USER_TOKEN = "USER_TOKEN";
  public static final String ZUID = "ZUID";
  /**
   * When this key is present in the cache, getRefreshToken() stops using the global REFRESHTOKEN
   * and reads the owner's per-user token instead.
   */
  public static final String OWNER_ZUID = "OWNERZUID";
  /**
   * getOrganizationID falls back to -1 when this key is missing.
   */
  public static final String ORGANIZATION_ID = "ORGANIZATIONID";
  public static final String URLTIMEOUT = "URLTIMEOUT";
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
  public static final String SKIPVALIDATINGQUERY = "SKIPVALIDATINGQUERY";
  public static final String AGENT_TASK_MSG = "AGENT_TASK_MSG_";

  /**
   * Returns null until setAgentWrapperProcessId has been called.
   */
  public static String getAgentWrapperProcessId() {
    return agentWrapperProcessId;
  }

  /**
   * Overwrites the single shared value, so the last call wins.
   */
  public static void setAgentWrapperProcessId(String agentWrapperProcessId) {
    AgentConstants.agentWrapperProcessId = agentWrapperProcessId;
  }

  /**
   * Returns null until setAgentServiceName has been called.
   */
  public static String getAgentServiceName() {
    return agentServiceName;
  }

  public static void setAgentServiceName(String agentServiceName) {
    AgentConstants.agentServiceName = agentServiceName;
  }

  private static String agentServiceName = null;
  private static String agentWrapperProcessId = null;

  /**
   * Returns 0 until initConfig has run, because the field is only assigned there.
   */
  public static long getAgentStartupTime() {
    return agentStartupTime;
  }

  private static long agentStartupTime;

  /**
   * Returns the live list itself, not a copy. Whatever a caller adds or removes is seen by every
   * other caller.
   */
  public static List<String> getAgentConfigProps() {
    return AGENT_CONFIG_PROPS;
  }

  private static Properties agentConfig;

  // for the 005 SQL classes: in this release the settings live in AgentConfigCache
  public static Properties getAgentConfig() {
    // putAll copies the cache's entries into a new Properties object on each call. Changes made to
    // the returned object never reach AgentConfigCache, and later cache updates never reach an
    // object already returned.
    Properties config = new Properties();
    config.putAll(AgentConfigCache.getAllConfigProp());
    return config;
  }

  static {
    // Runs once, when the class is first initialized. Any reference to a non-constant member, such
    // as AGENT_HOME or a static method, triggers it. A reference from another class to a String
    // constant alone does not, because the compiler inlines such constants.
    try {
      // Migrate the old user config file into the server config file
      File serverPropFile = new File(AGENT_SERVER_CONF_FILE);
      File oldConfFile = new File(AGENT_USER_CONF_FILE);
      // Nothing happens unless the old user config file is present. If it is absent, neither file
      // is touched.
      if (oldConfFile.exists()) {
        // When no server config file exists yet, the old file becomes the server config file just
        // by being renamed, and no contents are merged.
        if (!serverPropFile.exists()) {
          oldConfFile.renameTo(serverPropFile);
        } else if (serverPropFile.exists()) {
          // When both files exist, the server file's properties are loaded first and the old
          // file's properties are laid over them. On a key found in both, the old file wins. For
          // example, PORT=443 in the server file and PORT=8443 in the old file give PORT=8443.
          Properties serverProp = AgentUtils.readPropertyFile(AGENT_SERVER_CONF_FILE);
          // requireNonNull throws if the server file cannot be read. That exception lands in the
          // catch below, so the merge is skipped and the old file is kept.
          Objects.requireNonNull(serverProp).putAll(AgentUtils.readPropertyFile(AGENT_USER_CONF_FILE));
          AgentUtils.loadPropFile(AGENT_SERVER_CONF_FILE, serverProp);
          // The old file is deleted only after the merged set has gone to AgentUtils.loadPropFile.
          // A failure before this point leaves it in place, so the merge is attempted again on the
          // next start.
          FileUtil.forceDeleteFileIfExists(AGENT_USER_CONF_FILE);
        }
      }

      // These are the 17 core keys: proxy settings, host, port, environment, cluster, identities
      // and credentials. The list keeps this insertion order.
      AGENT_CONFIG_PROPS.addAll(Arrays.asList(PROXY, PROXY_PASSWORD, PORT, PROXY_HOST, ENVIRONMENT, HOST, AGENT_UID, X_CLUSTER, CLIENT_ID,
          PROXY_PORT, CLIENT_SECRET_ID, PRD_ID, CUSTOMER_ID, PROXY_USERNAME, ACCOUNTS_HOSTNAME, MON_AGENT_ID, REFRESH_TOKEN));
    } catch (Exception exception) {
      // Logged only at FINE, so with default logging a failed migration, and the empty key list
      // that follows it, leaves no visible trace.
      LOGGER.log(Level.FINE, "Exception occurred in migration the property from old config file", exception);
    }
  }

  /**
   * Loads AgentConfigCache before stamping the start time. The getters that read the cache, such
   * as getClientId and getAgentID, depend on this having run.
   */
  public static void initConfig() {
    AgentConfigCache.loadConfigProperties();
    agentStartupTime = System.currentTimeMillis();
  }

  /**
   * Holds the raw JSON array text exactly as it was passed to setDmsDomain, not the parsed object.
   */
  public static String dmsDomain;
  /**
   * A default host that stays in effect until setWmsSERVER replaces it.
   */
  public static String wmsSERVER = "dms.vendor.example";
  /**
   * Unset, and so null, until setDmsBothDomain is called.
   */
  public static String dmsBothDomains;

  public static String getDmsDomain() {
    return dmsDomain;
  }

  /**
   * The input must be JSON array text whose first element is an object. A string that is not an
   * array, or an empty array, makes the JSONArray parsing or getJSONObject(0) throw JSONException
   * to the caller.
   */
  public static void setDmsDomain(String dmsDomain) throws JSONException {
    JSONObject domain = new JSONArray(dmsDomain).getJSONObject(0);
    LOGGER.log(Level.INFO, "Primary DC Domain - {0}", domain.getString(domain.getString(PRIMARY_DC)));
    // The field is assigned only after parsing and logging succeed. Invalid input therefore leaves
    // the previous domain in place.
    AgentConstants.dmsDomain = dmsDomain;
  }

  /**
   * Resolves the local host name through InetAddress. If the local host cannot be resolved it logs
   * the error and returns "localhost" rather than throwing.
   */
  public static String getHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException unknown) {
      LOGGER.log(Level.SEVERE, "Exception occurred while getting the hostname", unknown);
      return "localhost";
    }
  }

  public static String getLocalIpAddr() {
    String returnIp = "127.0.0.1";
    try {
      returnIp = InetAddress.getLocalHost().getHostAddress();
      if (returnIp != null && returnIp.equals("127.0.0.1")) {
        returnIp = getRealIP();
      }
    } catch (UnknownHostException unknown) {
      LOGGER.log(Level.SEVERE, "Exception occurred while getting the local ip address", unknown);
    }
    return returnIp;
  }

  /**
   * Finds the address of the interface the operating system picks for outbound traffic. It opens a
   * real TCP connection and reads the socket's local end, and try-with-resources closes the socket
   * again.
   */
  private static String getRealIP() {
    String ip = "localhost";
    // If DMSDomainHandler has no primary domain yet, the connection goes to a fixed fallback host
    // instead.
    String primaryDomain = DMSDomainHandler.getInstance().getDMSPrimaryDomain();
    // The Socket constructor connects at once on port 443, with no explicit timeout set, so this
    // call can block until the operating system's connect timeout expires.
    try (Socket socket = new Socket(primaryDomain == null ? "us4-dms.vendor.example" : primaryDomain, 443)) {
      ip = socket.getLocalAddress().toString();
      if (ip.startsWith("/")) {
        ip = ip.substring(ip.indexOf("/") + 1);
      }
    } catch (IOException exc) {
      // On a connection failure the method returns "localhost", a host name rather than an IP
      // address, so getLocalIpAddr can return either form.
      LOGGER.log(Level.SEVERE, "Exception occurred while getting the real ip", exc);
    }
    return ip;
  }

  public static String getWmsServer() {
    return wmsSERVER;
  }

  /**
   * Builds a complete config from the server config file. It converts the legacy credential
   * layout, then fills a default for every key listed below that is missing, exports a few values
   * as system properties, and finally adds the per-user credentials from the user config.
   */
  public static Properties loadAgentConfig() {
    Properties agentConfig = new Properties();
    Properties tempAgentConfig = new Properties();
    tempAgentConfig.putAll(AgentUtils.readPropertyFile(AGENT_SERVER_CONF_FILE));
    // A CLIENTID key marks the legacy layout. Only that layout is rewritten; any other file is
    // copied as it is.
    if (tempAgentConfig.containsKey("CLIENTID")) {
      tempAgentConfig.forEach((key1, value) -> {
        if (key1.equals("CLIENTID")) {
          // The value is encrypted and stored under ACCOUNTKEY. The plain CLIENTID key is not
          // carried over into the new set.
          agentConfig.setProperty(CLIENT_ID, AgentCryptoUtil.encrypt(String.valueOf(value)));
        } else if (key1.equals("CLIENTSECRETID")) {
          agentConfig.setProperty(CLIENT_SECRET_ID, AgentCryptoUtil.encrypt(String.valueOf(value)));
        } else if (key1.equals(CUSTOMER_ID)) {
          // CUSTOMERID keeps its name but its value is encrypted. Every other key is copied
          // unchanged as a string.
          agentConfig.setProperty(CUSTOMER_ID, AgentCryptoUtil.encrypt(String.valueOf(value)));
        } else {
          agentConfig.setProperty(String.valueOf(key1), String.valueOf(value));
        }
      });
      // Removed after the copy loop, so whatever MONAGENTID the legacy file held does not appear
      // in the converted set.
      agentConfig.remove(MON_AGENT_ID);

      // Passes the converted set to AgentUtils.loadPropFile for the server config file, the same
      // call the static migration makes before deleting the old file. Because of this, a later run
      // no longer finds CLIENTID and takes the else branch.
      AgentUtils.loadPropFile(AGENT_SERVER_CONF_FILE, agentConfig);
    } else {
      agentConfig.putAll(tempAgentConfig);
    }

    // Every line of this form keeps the configured value when there is one and otherwise stores
    // the given default. The returned set therefore contains each of these keys, whatever the file
    // held.
    agentConfig.setProperty(AGENT_DECRYPTION_ENABLE, AgentUtils.getProperty(agentConfig, AGENT_DECRYPTION_ENABLE, "true"));
    agentConfig.setProperty(PROXY, AgentUtils.getProperty(agentConfig, PROXY, "false"));
    agentConfig.setProperty(PROXY_HOST, AgentUtils.getProperty(agentConfig, PROXY_HOST, ""));
    agentConfig.setProperty(PROXY_PORT, AgentUtils.getProperty(agentConfig, PROXY_PORT, "80"));
    agentConfig.setProperty(PROXY_USERNAME, AgentUtils.getProperty(agentConfig, PROXY_USERNAME, ""));
    agentConfig.setProperty(PROXY_PASSWORD, AgentUtils.getProperty(agentConfig, PROXY_PASSWORD, ""));
    agentConfig.setProperty(CLIENT_ID, AgentUtils.getProperty(agentConfig, CLIENT_ID, ""));
    agentConfig.setProperty(CLIENT_SECRET_ID, AgentUtils.getProperty(agentConfig, CLIENT_SECRET_ID, ""));
    agentConfig.setProperty(REFRESH_TOKEN, AgentUtils.getProperty(agentConfig, CUSTOMER_ID, ""));
    agentConfig.setProperty(PROBE_STATUS_UPDATE_TIME, AgentUtils.getProperty(agentConfig, PROBE_STATUS_UPDATE_TIME, "30"));
    agentConfig.setProperty(META_PURGE_SCHEDULE_TIME, AgentUtils.getProperty(agentConfig, META_PURGE_SCHEDULE_TIME, "3600"));
    agentConfig.setProperty(DEFAULT_META_PURGE_DAYS, AgentUtils.getProperty(agentConfig, DEFAULT_META_PURGE_DAYS, "5"));
    agentConfig.setProperty(SLEEP_BETWEEN_TABLES_IMPORT, AgentUtils.getProperty(agentConfig, SLEEP_BETWEEN_TABLES_IMPORT, "100"));
    agentConfig.setProperty(ACCOUNTS_HOSTNAME, agentConfig.getProperty(ACCOUNTS_HOSTNAME, "accounts.vendor.example"));
    agentConfig.setProperty(CONNECTION_TIMEOUT, AgentUtils.getProperty(agentConfig, CONNECTION_TIMEOUT, "30000"));
    agentConfig.setProperty(QUERY_TIMEOUT, AgentUtils.getProperty(agentConfig, QUERY_TIMEOUT, "1800000"));
    agentConfig.setProperty(PRD_ID, AgentUtils.getProperty(agentConfig, PRD_ID, "ES"));
    agentConfig.setProperty(FILE_WRITE_TIMEOUT, AgentUtils.getProperty(agentConfig, FILE_WRITE_TIMEOUT, "3600000"));
    agentConfig.setProperty(BATCH_SIZE, AgentUtils.getProperty(agentConfig, BATCH_SIZE, "25000"));
    agentConfig.setProperty(HOST, AgentUtils.getProperty(agentConfig, HOST, "analyticsapi.vendor.example"));
    agentConfig.setProperty(PORT, AgentUtils.getProperty(agentConfig, PORT, "443"));
    agentConfig.setProperty(LOG_SAMPLE_DATA, AgentUtils.getProperty(agentConfig, LOG_SAMPLE_DATA, "false"));

    // Reads the server file a second time, outside the copied set. requireNonNull throws if the
    // file cannot be read, and a value that is not numeric makes parseInt throw
    // NumberFormatException. Neither is caught here, so both reach the caller.
    int maxPoolSize = Integer.parseInt(Objects.requireNonNull(AgentUtils.readPropertyFile(AGENT_SERVER_CONF_FILE))
        .getProperty(AGENT_THREAD_POOL_PROP, "60"));
    // For example, agent.threadpoolsize=80 with no ZA_THREADQUEUESIZE entry gives a queue size of
    // "80". With neither key present the queue size is "60".
    agentConfig.setProperty(THREAD_QUEUE_SIZE, AgentUtils.getProperty(agentConfig, THREAD_QUEUE_SIZE, String.valueOf(maxPoolSize)));
    agentConfig.setProperty(CORE_POOL_SIZE, AgentUtils.getProperty(agentConfig, CORE_POOL_SIZE, "7"));
    agentConfig.setProperty(MAX_POOL_SIZE, AgentUtils.getProperty(agentConfig, MAX_POOL_SIZE, "15"));
    agentConfig.setProperty(KEEP_ALIVE_TIME, AgentUtils.getProperty(agentConfig, KEEP_ALIVE_TIME, "20"));

    agentConfig.setProperty(HTTP_SOCKET_READ_TIMEOUT, AgentUtils.getProperty(agentConfig, HTTP_SOCKET_READ_TIMEOUT, "900000"));
    agentConfig.setProperty(TABLE_LIMIT_PER_BATCH, AgentUtils.getProperty(agentConfig, TABLE_LIMIT_PER_BATCH, "500"));
    agentConfig.setProperty(RESTRICT_TABLE_LIST, AgentUtils.getProperty(agentConfig, RESTRICT_TABLE_LIST, "false"));
    agentConfig.setProperty(TABLE_LIST_COUNT, AgentUtils.getProperty(agentConfig, TABLE_LIST_COUNT, "1000"));
    agentConfig.setProperty(SAMPLE_DATA_SIZE, AgentUtils.getProperty(agentConfig, SAMPLE_DATA_SIZE, "1000000"));
    agentConfig.setProperty(SAMPLE_ROW_SIZE, AgentUtils.getProperty(agentConfig, SAMPLE_ROW_SIZE, "50"));
    agentConfig.setProperty(DMS_RECONNECT_TIME_IN_SEC, AgentUtils.getProperty(agentConfig, DMS_RECONNECT_TIME_IN_SEC, "1500"));
    agentConfig.setProperty(TIMEZONE, AgentUtils.getProperty(agentConfig, TIMEZONE, "GMT"));
    agentConfig.setProperty(DO_NOT_DELETE, AgentUtils.getProperty(agentConfig, DO_NOT_DELETE, "false"));
    
    agentConfig.setProperty(MONGO_MAX_WAIT_TIME, AgentUtils.getProperty(agentConfig, MONGO_MAX_WAIT_TIME, "180000"));
    agentConfig.setProperty(MONGO_MAX_CONN_LIFE_TIME, AgentUtils.getProperty(agentConfig, MONGO_MAX_CONN_LIFE_TIME, "1800000"));
    agentConfig.setProperty(MONGO_SOCKET_CONNECT_TIME_OUT, AgentUtils.getProperty(agentConfig, MONGO_SOCKET_CONNECT_TIME_OUT, "30000"));
    agentConfig.setProperty(MONGO_SOCKET_READ_TIME_OUT, AgentUtils.getProperty(agentConfig, MONGO_SOCKET_READ_TIME_OUT, "900000"));
    agentConfig.setProperty(COSMOS_SOCKET_READ_TIME_OUT, AgentUtils.getProperty(agentConfig, COSMOS_SOCKET_READ_TIME_OUT, "30000"));
    
    agentConfig.setProperty(ENVIRONMENT, AgentUtils.getProperty(agentConfig, ENVIRONMENT, "PROD"));
    agentConfig.setProperty(STORED_PROC_CAN_COMMIT, AgentUtils.getProperty(agentConfig, STORED_PROC_CAN_COMMIT, "true"));
    agentConfig.setProperty(MONITOR_THREAD_TIME, AgentUtils.getProperty(agentConfig, MONITOR_THREAD_TIME, "3600"));
    agentConfig.setProperty(NORM_JSON_BATCH_COUNT, AgentUtils.getProperty(agentConfig, NORM_JSON_BATCH_COUNT, "3"));
    agentConfig.setProperty(MIN_TIME_BEFORE_TROUBLESHOOTING_RESTART, AgentUtils.getProperty(agentConfig, MIN_TIME_BEFORE_TROUBLESHOOTING_RESTART, "10"));
    agentConfig.setProperty(MAX_TIME_BEFORE_TROUBLESHOOTING_RESTART, AgentUtils.getProperty(agentConfig, MAX_TIME_BEFORE_TROUBLESHOOTING_RESTART, "60"));
    agentConfig.setProperty(AGENT_SLEEP_FOR_TROUBLESHOOTING_RESTART, AgentUtils.getProperty(agentConfig, AGENT_SLEEP_FOR_TROUBLESHOOTING_RESTART, "30"));
    agentConfig.setProperty(AGENT_ENABLE_TROUBLESHOOTING_RESTART, AgentUtils.getProperty(agentConfig, AGENT_ENABLE_TROUBLESHOOTING_RESTART, "true"));

    agentConfig.setProperty(X_CLUSTER, AgentUtils.getProperty(agentConfig, X_CLUSTER, ""));

    agentConfig.setProperty(CORE_POOL_SIZE_FOR_NORM, AgentUtils.getProperty(agentConfig, CORE_POOL_SIZE_FOR_NORM, "2"));
    agentConfig.setProperty(THREAD_QUEUE_SIZE_FOR_NORM, AgentUtils.getProperty(agentConfig, THREAD_QUEUE_SIZE_FOR_NORM, "15"));
    agentConfig.setProperty(MAX_POOL_SIZE_FOR_NORM, AgentUtils.getProperty(agentConfig, MAX_POOL_SIZE_FOR_NORM, "5"));
    agentConfig.setProperty(ODBC_TABLE_TASK_TIMEOUT, AgentUtils.getProperty(agentConfig, ODBC_TABLE_TASK_TIMEOUT, "180000"));
    agentConfig.setProperty(ODBC_SAMPLE_QUERY_TASK_TIMEOUT, AgentUtils.getProperty(agentConfig, ODBC_SAMPLE_QUERY_TASK_TIMEOUT, "900000"));
    agentConfig.setProperty(ODBC_SELECT_QUERY_TASK_TIMEOUT, AgentUtils.getProperty(agentConfig, ODBC_SELECT_QUERY_TASK_TIMEOUT, "3600000"));
    agentConfig.setProperty(MAX_COLUMN_COUNT, AgentUtils.getProperty(agentConfig, MAX_COLUMN_COUNT, "2000"));
    agentConfig.setProperty(MAX_FILE_SIZE, AgentUtils.getProperty(agentConfig, MAX_FILE_SIZE, "12582912"));
    agentConfig.setProperty(MAX_ROW_PER_BATCH, AgentUtils.getProperty(agentConfig, MAX_ROW_PER_BATCH, "100000"));
    agentConfig.setProperty(SAVE_TASK_ID_COUNT, AgentUtils.getProperty(agentConfig, SAVE_TASK_ID_COUNT, "350"));
    agentConfig.setProperty(FLUSH_ROW_COUNT, AgentUtils.getProperty(agentConfig, FLUSH_ROW_COUNT, "500"));
    agentConfig.setProperty(URLTIMEOUT, AgentUtils.getProperty(agentConfig, URLTIMEOUT, "3600000"));
    agentConfig.setProperty(URLIMPORTTIME, AgentUtils.getProperty(agentConfig, URLIMPORTTIME, "3600000"));
    // 10737418240 is 10 × 2^30, which is larger than the int maximum. Code reading this value must
    // use Long.parseLong, because Integer.parseInt would throw.
    agentConfig.setProperty(URLFILEMAXSIZE, AgentUtils.getProperty(agentConfig, URLFILEMAXSIZE, "10737418240"));
    // 1073741824 is 2^30 and 524288000 is 500 × 1024 × 1024. Both fit in an int.
    agentConfig.setProperty(ALLOWEDSIZEFORCSVFILE, AgentUtils.getProperty(agentConfig, ALLOWEDSIZEFORCSVFILE, "1073741824"));
    agentConfig.setProperty(MAXSIZEFORJSONFILE, AgentUtils.getProperty(agentConfig, MAXSIZEFORJSONFILE, "524288000"));
    agentConfig.setProperty(MAXCOLUMNCOUNTFORJSON, AgentUtils.getProperty(agentConfig, MAXCOLUMNCOUNTFORJSON, "1000"));
    agentConfig.setProperty(MAXALLOWEDLINESFORJSON, AgentUtils.getProperty(agentConfig, MAXALLOWEDLINESFORJSON, "100000000"));
    agentConfig.setProperty(OVERRIDE_RS_OPS, AgentUtils.getProperty(agentConfig, OVERRIDE_RS_OPS, "true"));
    // 21474836480 is 20 × 2^30. Like the other 20 × 2^30 file-size defaults below, it only fits in
    // a long.
    agentConfig.setProperty(DOC_MAX_FILE_SIZE, AgentUtils.getProperty(agentConfig, DOC_MAX_FILE_SIZE, "21474836480"));
    // getDBTypesToOverride splits this comma-separated list, so the default gives the two entries
    // "SQLServer" and "ClickHouse".
    agentConfig.setProperty(DB_TYPES_TO_OVERRIDE_RS_OPS, AgentUtils.getProperty(agentConfig, DB_TYPES_TO_OVERRIDE_RS_OPS, "SQLServer,ClickHouse"));
    agentConfig.setProperty(ENABLE_PROP_APPEND_CONNSTR, AgentUtils.getProperty(agentConfig, ENABLE_PROP_APPEND_CONNSTR, "false"));
    agentConfig.setProperty(ENABLE_DATA_UPLOAD_DEBUG_LOGS, AgentUtils.getProperty(agentConfig, ENABLE_DATA_UPLOAD_DEBUG_LOGS, "false"));
    agentConfig.setProperty(REQUIRED_COMPRESSION_UPLOAD, AgentUtils.getProperty(agentConfig, REQUIRED_COMPRESSION_UPLOAD, "true"));
    agentConfig.setProperty(ENABLE_JRE_6_BELOW_BACKWARD_COMPATABILITY, AgentUtils.getProperty(agentConfig, ENABLE_JRE_6_BELOW_BACKWARD_COMPATABILITY, "false"));

    agentConfig.setProperty(ELASTIC_SAMPLE_BATCH_DOC_SIZE, AgentUtils.getProperty(agentConfig, ELASTIC_SAMPLE_BATCH_DOC_SIZE, "50"));
    agentConfig.setProperty(ELASTIC_FLUSH_ROW_COUNT, AgentUtils.getProperty(agentConfig, ELASTIC_FLUSH_ROW_COUNT, "500"));
    agentConfig.setProperty(ELASTIC_MAX_FILE_SIZE, AgentUtils.getProperty(agentConfig, ELASTIC_MAX_FILE_SIZE, "10737418240"));
    agentConfig.setProperty(ELASTIC_NORM_BATCH_COUNT, AgentUtils.getProperty(agentConfig, ELASTIC_NORM_BATCH_COUNT, "5"));
    agentConfig.setProperty(ELASTIC_NUMBER_OF_NODES, AgentUtils.getProperty(agentConfig, ELASTIC_NUMBER_OF_NODES, "100"));
    agentConfig.setProperty(ELASTIC_SEARCHAPI_MAX_DOC_COUNT, AgentUtils.getProperty(agentConfig, ELASTIC_SEARCHAPI_MAX_DOC_COUNT, "5000"));
    agentConfig.setProperty(ELASTIC_SEARCHAPI_SINGLEBATCH_DOC_COUNT, AgentUtils.getProperty(agentConfig, ELASTIC_SEARCHAPI_SINGLEBATCH_DOC_COUNT, "1000"));
    agentConfig.setProperty(ELASTIC_SCROLLAPI_DOC_COUNT, AgentUtils.getProperty(agentConfig, ELASTIC_SCROLLAPI_DOC_COUNT, "2000"));
    agentConfig.setProperty(ELASTIC_SCROLLAPI_TIME, AgentUtils.getProperty(agentConfig, ELASTIC_SCROLLAPI_TIME, "30"));
    agentConfig.setProperty(ELASTIC_CONN_KEYS_JSON, AgentUtils.getProperty(agentConfig, ELASTIC_CONN_KEYS_JSON, ""));
    agentConfig.setProperty(ELASTIC_IMPORT_KEYS_JSON, AgentUtils.getProperty(agentConfig, ELASTIC_IMPORT_KEYS_JSON, ""));
    agentConfig.setProperty(ELASTIC_MAX_CONTENT_SIZE, AgentUtils.getProperty(agentConfig, ELASTIC_MAX_CONTENT_SIZE, "262144000"));
    agentConfig.setProperty(ELASTIC_MAX_IMPORT_TIME, AgentUtils.getProperty(agentConfig, ELASTIC_MAX_IMPORT_TIME, "2700000"));
    agentConfig.setProperty(READ_FILE_USING_BOM_INPUTSTREAM, AgentUtils.getProperty(agentConfig, READ_FILE_USING_BOM_INPUTSTREAM, "false"));

    agentConfig.setProperty(CORE_POOL_SIZE_FOR_EXCEL, AgentUtils.getProperty(agentConfig, CORE_POOL_SIZE_FOR_EXCEL, "1"));
    agentConfig.setProperty(THREAD_QUEUE_SIZE_FOR_EXCEL, AgentUtils.getProperty(agentConfig, THREAD_QUEUE_SIZE_FOR_EXCEL, "15"));
    agentConfig.setProperty(MAX_POOL_SIZE_FOR_EXCEL, AgentUtils.getProperty(agentConfig, MAX_POOL_SIZE_FOR_EXCEL, "1"));
    
    agentConfig.setProperty(EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS, AgentUtils.getProperty(agentConfig, EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS, "3"));
    agentConfig.setProperty(HTML_TABLE_PREVIEW_ROWS_TO_PROCESS, AgentUtils.getProperty(agentConfig, HTML_TABLE_PREVIEW_ROWS_TO_PROCESS, "3"));
    
    agentConfig.setProperty(EXCEL_DATE_FORMAT, AgentUtils.getProperty(agentConfig, EXCEL_DATE_FORMAT, "dd MMM yyyy HH:mm:ss"));
    agentConfig.setProperty(HTML_DATE_FORMAT, AgentUtils.getProperty(agentConfig, HTML_DATE_FORMAT, "dd MMM yyyy HH:mm:ss"));
    
    agentConfig.setProperty(EXCEL_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, EXCEL_FILE_MAXSIZE, "21474836480"));
    agentConfig.setProperty(EXCEL_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, EXCEL_FILE_MAXSIZE, "21474836480"));
    agentConfig.setProperty(JSON_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, JSON_FILE_MAXSIZE, "21474836480"));
    agentConfig.setProperty(XML_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, XML_FILE_MAXSIZE, "21474836480"));
    agentConfig.setProperty(PARQUET_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, PARQUET_FILE_MAXSIZE, "21474836480"));
    agentConfig.setProperty(AVRO_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AVRO_FILE_MAXSIZE, "21474836480"));
    agentConfig.setProperty(STATISTICAL_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, STATISTICAL_FILE_MAXSIZE, "21474836480"));

    agentConfig.setProperty(STATISTICAL_DATE_FORMAT, AgentUtils.getProperty(agentConfig, STATISTICAL_DATE_FORMAT, "dd/MM/yyyy"));
    agentConfig.setProperty(STATISTICAL_TIME_FORMAT, AgentUtils.getProperty(agentConfig, STATISTICAL_TIME_FORMAT, "HH:mm:ss"));
    agentConfig.setProperty(STATISTICAL_DATETIME_FORMAT, AgentUtils.getProperty(agentConfig, STATISTICAL_DATETIME_FORMAT, "dd/MM/yyyy HH:mm:ss"));
    
    agentConfig.setProperty(CSV_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, CSV_FILE_SAMPLE_ROWS, "50"));
    agentConfig.setProperty(JSON_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, JSON_FILE_SAMPLE_ROWS, "50"));
    agentConfig.setProperty(JSON_FILE_SAMPLE_PREVIEW_REWRITE, AgentUtils.getProperty(agentConfig, JSON_FILE_SAMPLE_PREVIEW_REWRITE, "true"));
    agentConfig.setProperty(JSON_FILE_SAMPLE_PREVIEW_SIZE, AgentUtils.getProperty(agentConfig, JSON_FILE_SAMPLE_PREVIEW_SIZE, "100000"));
    agentConfig.setProperty(XML_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, XML_FILE_SAMPLE_ROWS, "50"));
    agentConfig.setProperty(EXCEL_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, EXCEL_FILE_SAMPLE_ROWS, "50"));
    agentConfig.setProperty(HTML_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, HTML_FILE_SAMPLE_ROWS, "50"));
    agentConfig.setProperty(STATISTICAL_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, STATISTICAL_FILE_SAMPLE_ROWS, "50"));
    agentConfig.setProperty(PARQUET_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, PARQUET_FILE_SAMPLE_ROWS, "500"));
    agentConfig.setProperty(AVRO_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AVRO_FILE_SAMPLE_ROWS, "500"));
    agentConfig.setProperty(EXCEL_BYTE_ARRAY_MAX_OVERRIDE, AgentUtils.getProperty(agentConfig, EXCEL_BYTE_ARRAY_MAX_OVERRIDE, "524288000"));
    // This default is a decimal fraction, so its reader must parse it as a floating-point number,
    // not as an integer.
    agentConfig.setProperty(EXCEL_ZIP_INFLATE_RATIO, AgentUtils.getProperty(agentConfig, EXCEL_ZIP_INFLATE_RATIO, "0.000001"));
    agentConfig.setProperty(MAX_WAIT_THREAD_TIME_MAINTENANCE, AgentUtils.getProperty(agentConfig, MAX_WAIT_THREAD_TIME_MAINTENANCE, "30"));
    agentConfig.setProperty(DISABLE_CONFIG_FILE_UPDATE, AgentUtils.getProperty(agentConfig, DISABLE_CONFIG_FILE_UPDATE, "false"));
    agentConfig.setProperty(ENABLE_DUCK_DB_META_FLOW, AgentUtils.getProperty(agentConfig, ENABLE_DUCK_DB_META_FLOW, "true"));
    agentConfig.setProperty(DEFAULT_META_PURGE_HOURS, AgentUtils.getProperty(agentConfig, DEFAULT_META_PURGE_HOURS, "12")); // No of hours
    agentConfig.setProperty(META_PURGE_HOURS_ENABLE, AgentUtils.getProperty(agentConfig, META_PURGE_HOURS_ENABLE, "true"));
    agentConfig.setProperty(LOGS_BACKUP_SCHEDULE_TIME, AgentUtils.getProperty(agentConfig, LOGS_BACKUP_SCHEDULE_TIME, "7200"));
    agentConfig.setProperty(LOGS_MAX_RETENTION_MINUTES, AgentUtils.getProperty(agentConfig, LOGS_MAX_RETENTION_MINUTES, "43200")); // 30days
    agentConfig.setProperty(LOGS_BACKUP_ENABLED, AgentUtils.getProperty(agentConfig, LOGS_BACKUP_ENABLED, "false"));
    agentConfig.setProperty(SKIP_META_ENTRY_FOR_LIVE_CONNECT, AgentUtils.getProperty(agentConfig, SKIP_META_ENTRY_FOR_LIVE_CONNECT, "true"));

    agentConfig.setProperty(ENABLE_HARDWARE_LOGGING, AgentUtils.getProperty(agentConfig, ENABLE_HARDWARE_LOGGING, "true"));
    agentConfig.setProperty(HARDWARE_LOGGING_SCHEDULE_INTERVAL, AgentUtils.getProperty(agentConfig, HARDWARE_LOGGING_SCHEDULE_INTERVAL, String.valueOf(24*60*60))); // 24 Hours
    
    agentConfig.setProperty(ENABLE_AGENT_THREAD_POOL_MONITORING, AgentUtils.getProperty(agentConfig, ENABLE_AGENT_THREAD_POOL_MONITORING, "true"));
    agentConfig.setProperty(AGENT_THREAD_POOL_MONITORING_INTERVAL, AgentUtils.getProperty(agentConfig, AGENT_THREAD_POOL_MONITORING_INTERVAL, String.valueOf(3*60*60))); // 3 Hours
    
    // These system properties are set globally for the JVM, so every thread sees them, and each
    // call to this method overwrites them.
    System.setProperty(IAM_URL_PROP, "https://" + (agentConfig.getProperty(ACCOUNTS_HOSTNAME, "accounts.vendor.example")));
    System.setProperty(PROTOCOL_PROP, PROTOCOL);
    // System.setProperty throws on a null value. The default-filling lines above guarantee that
    // CLIENT_ID, CLIENT_SECRET_ID and CONNECTION_TIMEOUT are present, so these values are never
    // null.
    System.setProperty("CLIENTID", agentConfig.getProperty(CLIENT_ID));
    System.setProperty("CLIENTSECRET", agentConfig.getProperty(CLIENT_SECRET_ID));
    System.setProperty("connectionTimeout", agentConfig.getProperty(CONNECTION_TIMEOUT));
    try {
      // Each top-level key of the user config becomes a suffix. The key "12345", for instance,
      // produces REFRESHTOKEN_12345 and, when client credentials exist, ACCOUNTKEY_12345 and
      // ACCOUNTID_12345.
      JSONObject userConfig = AgentUtils.getUserConfig();
      for (Iterator tokenKeys = userConfig.keys(); tokenKeys.hasNext();) {
        String key = tokenKeys.next().toString().trim();
        // REFRESHTOKEN is required for every user entry. If it is missing, getString throws and
        // the catch ends the loop; the users already processed keep their entries and the
        // remaining ones are skipped.
        String encryptedRefreshToken = userConfig.getJSONObject(key).getString(REFRESH_TOKEN).trim();
        // Client credentials are optional for each user, but once ACCOUNTKEY is present, ACCOUNTID
        // must be present too, or getString throws.
        if (userConfig.getJSONObject(key).has(AgentConstants.CLIENT_ID)) {
          String encryptedClientId = userConfig.getJSONObject(key).getString(AgentConstants.CLIENT_ID).trim();
          String encryptedClientSecret = userConfig.getJSONObject(key).getString(AgentConstants.CLIENT_SECRET_ID).trim();
          // The values are stored as read, only trimmed and not decrypted. The per-user getters
          // decrypt them later through AgentCryptoUtil.
          agentConfig.setProperty(CLIENT_ID + "_" + key, encryptedClientId);
          agentConfig.setProperty(CLIENT_SECRET_ID + "_" + key, encryptedClientSecret);
        }
        agentConfig.setProperty(REFRESH_TOKEN + "_" + key, encryptedRefreshToken);
      }
    } catch (Exception ex) {
      // A missing or broken user config only costs the per-user entries. The defaulted config
      // built above is still returned.
      LOGGER.log(Level.SEVERE, "Unable to create/load User config file!", ex);
    }
    return agentConfig;
  }

  /**
   * Decrypts the cached ACCOUNTKEY value. The result is only meaningful after AgentConfigCache has
   * been loaded, as initConfig does.
   */
  public static String getClientId() {
    return AgentCryptoUtil.decrypt(AgentConfigCache.getConfigProperty(CLIENT_ID));
  }

  /**
   * The key is built with Long's decimal string. The user config key must therefore be plain
   * digits with no leading zeros, or it will not match.
   */
  public static String getClientId(Long zuId) {
    return AgentCryptoUtil.decrypt(AgentConfigCache.getConfigProperty(CLIENT_ID + "_" + zuId, null));
  }

  public static String getClientSecret() {
    return AgentCryptoUtil.decrypt(AgentConfigCache.getConfigProperty(CLIENT_SECRET_ID));
  }

  /**
   * Unlike the other per-user getters, this one passes no null default to getConfigProperty.
   */
  public static String getClientSecret(Long zuId) {
    return AgentCryptoUtil.decrypt(AgentConfigCache.getConfigProperty(CLIENT_SECRET_ID + "_" + zuId));
  }

  public static String getRefreshToken(Long zuId) {
    return AgentCryptoUtil.decrypt(AgentConfigCache.getConfigProperty(REFRESH_TOKEN + "_" + zuId, null));
  }

  /**
   * With no OWNERZUID in the cache, it decrypts the global REFRESHTOKEN. Otherwise it parses
   * OWNERZUID as a long, which throws NumberFormatException if the value is not numeric, and
   * returns that user's token.
   */
  public static String getRefreshToken() {
    return AgentConfigCache.getConfigProperty(OWNER_ZUID, null) == null ? AgentCryptoUtil.decrypt(AgentConfigCache.getConfigProperty(REFRESH_TOKEN)) : getRefreshToken(Long.parseLong(AgentConfigCache.getConfigProperty(OWNER_ZUID)));
  }

  /**
   * Returns one display string whose sections are separated by "<br>" markup, so it is meant for
   * HTML output rather than plain logs.
   */
  public static String getAgentOSDetails() {
    String details = SystemUtils.OS_NAME;
    details += " <br>OS Details : " + SystemUtils.OS_ARCH;
    details += "," + SystemUtils.OS_VERSION;
    // These processor environment variables are the ones Windows defines. On systems that lack
    // them, each part shows "-" instead.
    details += " <br>No of Processors : " + (System.getenv("NUMBER_OF_PROCESSORS") == null ? "-" : System.getenv("NUMBER_OF_PROCESSORS"));
    details += " <br>Processor Details : " + (System.getenv("PROCESSOR_IDENTIFIER") == null ? "-" : System.getenv("PROCESSOR_IDENTIFIER"));
    details += ", " + (System.getenv("PROCESSOR_ARCHITECTURE") == null ? "-" : System.getenv("PROCESSOR_ARCHITECTURE"));
    // This is a JVM-specific property. When it is absent the string reads "null-bit OS".
    details += ", System Type : " + System.getProperty("sun.arch.data.model") + "-bit OS";
    return details;
  }

  /**
   * Hands the whole Properties set to AgentUtils.loadPropFile for the server config file. It does
   * not update AgentConfigCache.
   */
  public static void setAgentConfig(Properties config) {
    AgentUtils.loadPropFile(AGENT_SERVER_CONF_FILE, config);
  }

  /**
   * Reads the version file on every call, with no caching. A missing version key gives the fixed
   * default, while a file that cannot be read makes requireNonNull throw.
   */
  public static String getAgentVersion() {
    return Objects.requireNonNull(AgentUtils.readPropertyFile(AGENT_VERSION_PROP_FILE)).getProperty(AGENT_VERSION_PROP, "10.0.0");
  }

  public static void setWmsSERVER(String wmsSERVER) {
    AgentConstants.wmsSERVER = wmsSERVER;
  }

  public static String getDmsBothDomains() {
    return dmsBothDomains;
  }

  public static void setDmsBothDomain(String dmsDomains) {
    AgentConstants.dmsBothDomains = dmsDomains;
  }

  /**
   * Reads AGENTUID from the cache, not the AGENTID key.
   */
  public static String getAgentID() {
    return AgentConfigCache.getConfigProperty(AGENT_UID);
  }

  public static Long getOrganizationID() {
    // The value is trimmed before parsing, so surrounding spaces are tolerated. A missing key
    // gives -1, and any non-numeric text throws NumberFormatException.
    return Long.parseLong((AgentConfigCache.getConfigProperty(ORGANIZATION_ID, "-1")).trim());
  }

  public enum DCGrid {
    US, IN, AU, JP, EU, CN, SA, CA, UAE, SG, INEC, PRELOCAL, LOCAL, CSEZ, ME_US, ME_IN, ME_AU, ME_JP, ME_EU, ME_CN, ME_CA, ME_UK, ME_UAE, ME_LOCAL, ME_SA, ME_SG, ME_PRELOCAL
  }

  /* Excel file detail start */

  public static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();
  /**
   * loadAgentConfig defaults both of these preview row counts to 3.
   */
  public static final String EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS = "EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS";
  public static final String HTML_TABLE_PREVIEW_ROWS_TO_PROCESS = "HTML_TABLE_PREVIEW_ROWS_TO_PROCESS";
  public static final String EXCEL_DATE_FORMAT = "EXCEL_DATE_FORMAT";
  public static final String HTML_DATE_FORMAT = "HTML_DATE_FORMAT";

  /* Excel file detail end */

  /* File max size */

  public static final String EXCEL_FILE_MAXSIZE = "EXCEL_FILE_MAXSIZE";
  public static final String HTML_FILE_MAXSIZE = "EXCEL_FILE_MAXSIZE";
  public static final String JSON_FILE_MAXSIZE = "JSON_FILE_MAXSIZE";
  public static final String XML_FILE_MAXSIZE = "XML_FILE_MAXSIZE";
  public static final String PARQUET_FILE_MAXSIZE = "PARQUET_FILE_MAXSIZE";
  public static final String AVRO_FILE_MAXSIZE = "AVRO_FILE_MAXSIZE";
  public static final String STATISTICAL_FILE_MAXSIZE = "STATISTICAL_FILE_MAXSIZE";

  /* File max size */

  /* Date/Time format */

  public static final String STATISTICAL_DATE_FORMAT = "STATISTICAL_DATE_FORMAT";
  public static final String STATISTICAL_TIME_FORMAT = "STATISTICAL_TIME_FORMAT";
  public static final String STATISTICAL_DATETIME_FORMAT = "STATISTICAL_DATETIME_FORMAT";

  /* Date/Time format */

  /* Sample and preview sample rows size */

  public static final String CSV_FILE_SAMPLE_ROWS = "CSV_FILE_SAMPLE_ROWS";
  public static final String JSON_FILE_SAMPLE_ROWS = "JSON_FILE_SAMPLE_ROWS";
  public static final String JSON_FILE_SAMPLE_PREVIEW_REWRITE = "JSON_FILE_SAMPLE_PREVIEW_REWRITE";
  /**
   * Defaults to 100000 in loadAgentConfig, next to JSON_FILE_SAMPLE_PREVIEW_REWRITE, which
   * defaults to "true".
   */
  public static final String JSON_FILE_SAMPLE_PREVIEW_SIZE = "JSON_FILE_SAMPLE_PREVIEW_SIZE";
  public static final String XML_FILE_SAMPLE_ROWS = "XML_FILE_SAMPLE_ROWS";
  public static final String EXCEL_FILE_SAMPLE_ROWS = "EXCEL_FILE_SAMPLE_ROWS";
  public static final String HTML_FILE_SAMPLE_ROWS = "HTML_FILE_SAMPLE_ROWS";
  public static final String STATISTICAL_FILE_SAMPLE_ROWS = "STATISTICAL_FILE_SAMPLE_ROWS";
  public static final String PARQUET_FILE_SAMPLE_ROWS = "PARQUET_FILE_SAMPLE_ROWS";
  public static final String AVRO_FILE_SAMPLE_ROWS = "AVRO_FILE_SAMPLE_ROWS";

  /* Sample and preview sample rows size */

  public static final String EXCEL_BYTE_ARRAY_MAX_OVERRIDE = "EXCEL_BYTE_ARRAY_MAX_OVERRIDE";
  /**
   * Defaults to 0.000001, while EXCEL_BYTE_ARRAY_MAX_OVERRIDE defaults to 524288000, which is 500
   * × 1024 × 1024.
   */
  public static final String EXCEL_ZIP_INFLATE_RATIO = "EXCEL_ZIP_INFLATE_RATIO";
  public static final String MAX_WAIT_THREAD_TIME_MAINTENANCE = "MAX_WAIT_THREAD_TIME_MAINTENANCE";
  public static final String DISABLE_CONFIG_FILE_UPDATE = "DISABLE_CONFIG_FILE_UPDATE";
  public static final String ENABLE_DUCK_DB_META_FLOW = "ENABLE_DUCK_DB_META_FLOW";
  public static final String ENABLE_HARDWARE_LOGGING = "ENABLE_HARDWARE_LOGGING";
  /**
   * The stored key is ENABLE_AGENT_THREADPOOL_MONITORING, with no underscore inside THREADPOOL,
   * unlike the constant's own name. The interval key below follows the same pattern.
   */
  public static final String ENABLE_AGENT_THREAD_POOL_MONITORING = "ENABLE_AGENT_THREADPOOL_MONITORING";
  public static final String AGENT_THREAD_POOL_MONITORING_INTERVAL = "AGENT_THREADPOOL_MONITORING_INTERVAL";
  /**
   * The default set in loadAgentConfig is 24 × 60 × 60 = 86400.
   */
  public static final String HARDWARE_LOGGING_SCHEDULE_INTERVAL = "HARDWARE_LOGGING_SCHEDULE_INTERVAL";
  public static final String TASKID = "I";
  public enum CredType {
    SQLCredential, ReportCredential, FileCredential
  }
  /**
   * Set.of makes this set immutable, and its contains method throws NullPointerException for a
   * null argument, so callers must not pass a null task name.
   */
  public static final Set<String> LIVE_CONNECT_TASKS = Set.of("GetMetaForLiveConnectTask", "GetResultForQueryTask");
  public static final String DEFAULT_SERVICE_NAME = "ZR_AGENT";
  public static final String CSV_FILE_PREFIX = "CSV";
  public static final String ZIP_FILE_PREFIX = "ZIP";
  public static final String JSON_FILE_PREFIX = "JSON";
  public static final String OVERRIDE_RS_OPS = "OVERRIDE_RS_OPS";
  public static final String DB_TYPES_TO_OVERRIDE_RS_OPS = "DB_TYPES_TO_OVERRIDE_RS_OPS";
  public static final int DATABRICKSDB_LOGIN_ERRCODE=500593;
  public static final int CLICKHOUSE_INVALID_HOST_ERRCODE = 1002;
  
  /**
   * Builds a new set on every call from the cached comma-separated value, so callers may change
   * the result without affecting the config.
   */
  public static HashSet<String> getDBTypesToOverride() {
    String dbTypesToOverride = AgentConfigCache.getConfigProperty(DB_TYPES_TO_OVERRIDE_RS_OPS);
    // The entries are not trimmed. "SQLServer, ClickHouse" gives "SQLServer" and " ClickHouse"
    // with a leading space, and " ClickHouse" does not match "ClickHouse" in a contains check.
    // Duplicates collapse into one set entry.
    return new HashSet<>(Arrays.asList(dbTypesToOverride.split(",")));
  }
}
