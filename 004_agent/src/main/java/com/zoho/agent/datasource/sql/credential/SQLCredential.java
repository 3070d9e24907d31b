/*
 * Holds SQL connection settings as string entries in the inherited credMap, under short keys such
 * as "jdbc", "dbpw" or "connstr", with typed getters and setters that convert on every access.
 * Several boolean queries read flags from a per-database-type JSON stored as text under "dbjson",
 * and give false when a key is absent or cannot be read. Structured values such as tunnel and
 * connection details are kept as Gson JSON, and extra driver properties are kept in Properties
 * text format. Some setters pass the value through AgentTaskUtil.stringValidate before storing it.
 */
package com.zoho.agent.datasource.sql.credential;

import com.google.gson.Gson;
import com.zoho.agent.datasource.credential.DataSourceCredential;
import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentTaskUtil;
import com.zoho.database.connectivity.DBConnectionDetails;
import com.zoho.database.connectivity.ssh.TunnelDetails;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLCredential extends DataSourceCredential implements DBConstants{

    private static final Logger LOGGER = Logger.getLogger(SQLCredential.class.getName());

    public SQLCredential() {
        super(AgentConstants.CredType.SQLCredential);
    }

    public SQLCredential(Map<String,String> credMap) {
        super(credMap);
    }

    public String getJDBCUrl(){
        return this.credMap.get("jdbc");
    }

    /**
     * The same stringValidate check guards the driver class, database name, database type,
     * password, user name, source table and connection string setters; all other setters store
     * their values as given.
     */
    public void setJDBCUrl(String jdbcUrl) {
        AgentTaskUtil.stringValidate(jdbcUrl);
        this.credMap.put("jdbc",jdbcUrl);
    }

    public String getDriverClassName(){
        return this.credMap.get("dcn");
    }

    public void setDriverClassName(String driverClassName) {
        AgentTaskUtil.stringValidate(driverClassName);
        this.credMap.put("dcn", driverClassName);
    }

    /**
     * Parses on each call, so a missing "mfs" entry or non-numeric text throws
     * NumberFormatException instead of giving a default.
     */
    public int getMinFetchSize(){
        return Integer.parseInt(this.credMap.get("mfs"));
    }

    public void setMinFetchSize(int fetchSize) {
        this.credMap.put("mfs",String.valueOf(fetchSize));
    }

    /**
     * Throws NullPointerException if "unt" was never set; any text other than "true", in any
     * letter case, gives false.
     */
    public boolean isUserNameRequiredToGetTables(){
        return this.credMap.get("unt").equalsIgnoreCase("true");
    }

    public void setUserNameRequiredToGetTables(boolean isRequired) {
        this.credMap.put("unt",String.valueOf(isRequired));
    }

    /**
     * The plain and schema-qualified forms of the select and sample queries live under separate
     * keys, so each of the four must be set on its own.
     */
    public String getSelectQuery(){
        return this.credMap.get("seq");
    }

    public void setSelectQuery(String query) {
        this.credMap.put("seq", query);
    }

    public String getSampleQuery(){
        return this.credMap.get("saq");
    }

    public void setSampleQuery(String query) {
        this.credMap.put("saq", query);
    }

    public String getSelectQueryWithSchema(){
        return this.credMap.get("seqws");
    }

    public void setSelectQueryWithSchema(String query) {
        this.credMap.put("seqws", query);
    }

    public String getSampleQueryWithSchema(){
        return this.credMap.get("saqws");
    }

    public void setSampleQueryWithSchema(String query) {
        this.credMap.put("saqws", query);
    }

    public String getDbName(){
        return this.credMap.get("DB_NAME");
    }

    public void setDbName(String dbName) {
        AgentTaskUtil.stringValidate(dbName);
        this.credMap.put("DB_NAME", dbName);
    }

    /**
     * A missing SCHEMA_REQUIRED key throws JSONException, which is logged and turned into false;
     * if getDbtypeJson returns null, the resulting NullPointerException is not caught here.
     */
    public Boolean getSchemaReq(){
        try {
            return Boolean.parseBoolean(getDbtypeJson().getString("SCHEMA_REQUIRED"));
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching SCHEMA_REQUIRED from dbtype json");
            return false;
        }
    }

    /**
     * Returns true only when the key is present and its text parses as true; an absent key gives
     * false without any logging.
     */
    public Boolean sendUserNameForTableList() {
        try {
            if (this.getDbtypeJson().has("SEND_USER_NAME_FOR_TABLES_LIST")) {
                return Boolean.parseBoolean(this.getDbtypeJson().getString("SEND_USER_NAME_FOR_TABLES_LIST"));
            }
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching SEND_USER_NAME_FOR_TABLES_LIST from dbtype json");
        }
        return false;
    }

    public Boolean sendDbNameAsSchemaPatternForTableList() {
        try {
            if (this.getDbtypeJson().has("SEND_DBNAME_AS_SCHEMA_PATTERN")) {
                return Boolean.parseBoolean(this.getDbtypeJson().getString("SEND_DBNAME_AS_SCHEMA_PATTERN"));
            }
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching SEND_DBNAME_AS_SCHEMA_PATTERN from dbtype json");
        }
        return false;
    }


    /**
     * AGENT_SEND_DBNAME_AS_CATALOG takes precedence whenever present, even when false. For
     * example, {AGENT_SEND_DBNAME_AS_CATALOG: "false", SEND_DBNAME_AS_CATALOG: "true"} returns
     * false, and SEND_DBNAME_AS_CATALOG is consulted only when the first key is absent.
     */
    public Boolean sendDbNameAsCatalogTableList() {
        try {
            if (this.getDbtypeJson().has("AGENT_SEND_DBNAME_AS_CATALOG")) {
                return Boolean.parseBoolean(this.getDbtypeJson().getString("AGENT_SEND_DBNAME_AS_CATALOG"));
            }
            if (this.getDbtypeJson().has("SEND_DBNAME_AS_CATALOG")) {
                return Boolean.parseBoolean(this.getDbtypeJson().getString("SEND_DBNAME_AS_CATALOG"));
            }
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching SEND_DBNAME_AS_CATALOG from dbtype json");
        }
        return false;
    }


    /**
     * Splits the comma-separated TABLE_TYPE value without trimming, so "TABLE,VIEW" gives two
     * entries while "TABLE, VIEW" keeps a leading space in " VIEW"; a missing key returns null,
     * not an empty array.
     */
    public String[] getTypeArgs(){
        String[] tableTypes = null;
        try {
            tableTypes = this.getDbtypeJson().getString("TABLE_TYPE").split(",");
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching TABLE_TYPE from dbtype json");
        }
        return tableTypes;
    }

    /**
     * Reads the "NAME" entry, whereas setDbType writes "dbd", which is what getDatabaseType reads
     * back.
     */
    public String getDbtype(){
        return this.credMap.get("NAME");
    }

    public void setDbType(String dbType) {
        AgentTaskUtil.stringValidate(dbType);
        this.credMap.put("dbd", dbType);
    }

    public String getDatabaseType(){
        try {
            return this.credMap.get("dbd");
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception occured while fetching getDatabaseType");
            return "";
        }
    }

    /**
     * Builds a new JSONObject from the stored text on every call, so edits to the returned object
     * are not saved; unparseable text is logged and gives null.
     */
    public JSONObject getDbtypeJson(){
        try {
            return new JSONObject(this.credMap.get("dbjson"));
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching getDbtypeJson from dbtype json");
            return null;
        }
    }

    public void setDbTypeJson(JSONObject dbtypeJson){
        this.credMap.put("dbjson", dbtypeJson.toString());
    }

    /**
     * The password is stored as given but URL-decoded as UTF-8 on read, so a stored "a%2Bb" comes
     * back as "a+b" and a literal '+' comes back as a space.
     */
    public String getPassword(){
        return this.credMap.get("dbpw") != null ? URLDecoder.decode(this.credMap.get("dbpw"), StandardCharsets.UTF_8) : null;
    }

    public void setPassword(String password) {
        AgentTaskUtil.stringValidate(password);
        this.credMap.put("dbpw", password);
    }

    public String getUserName(){
        return this.credMap.get("dbpu");
    }

    public void setUserName(String userName) {
        AgentTaskUtil.stringValidate(userName);
        this.credMap.put("dbpu", userName);
    }

    /**
     * Parses "addprop" in Properties text format on every call; an absent or empty entry yields an
     * empty Properties, and a load failure is logged, returning whatever had loaded before it.
     */
    public Properties getAdditionalProperty(){

        Properties prop = new Properties();
        try{
            if(this.credMap.get("addprop") != null && !this.credMap.get("addprop").isEmpty() ) {
                StringReader reader = new StringReader(this.credMap.get("addprop"));
                prop.load(reader);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting additional params",e);
        }
        return prop;
    }

    /**
     * store writes a comment line and a timestamp comment ahead of the entries, and load skips
     * both when reading back; on failure the previous "addprop" entry is left unchanged.
     */
    public void setAdditionalProperty(Properties prop){
        StringWriter writer = new StringWriter();

        try {
            prop.store(writer,"");
            this.credMap.put("addprop", writer.getBuffer().toString());
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while setting additional params",e);
        }
    }

    public void setIsSSLRequired(boolean isSSLRequired) {
        this.credMap.put("dbl", String.valueOf(isSSLRequired));
    }

    public void setIsSSHRequired(boolean isSSHRequired) {
        this.credMap.put("dbu", String.valueOf(isSSHRequired));
    }
    /**
     * An absent or non-"true" flag counts as false, and the same rule applies to the SSH flag
     * below.
     */
    public boolean isSSLRequired() {
        return this.credMap.get("dbl") != null && Boolean.parseBoolean(this.credMap.get("dbl"));
    }

    public boolean isSSHRequired() {
        return this.credMap.get("dbu") != null && Boolean.parseBoolean(this.credMap.get("dbu"));
    }

    public void setSourceTableName(String srcTableName) {
        AgentTaskUtil.stringValidate(srcTableName);
        this.credMap.put("srcTblName", srcTableName);
    }
    public String getConnStr(){
        return this.credMap.get("connstr");
    }

    public void setConnStr(String connStr) {
        AgentTaskUtil.stringValidate(connStr);
        this.credMap.put("connstr", connStr);
    }
    public String getSrcTableName() {
        return this.credMap.get("srcTblName");
    }

    /**
     * Long.valueOf throws NumberFormatException when "docFetchSize" is absent, and the same holds
     * for processDocSize.
     */
    public Long getDocFetchSize(){
        return Long.valueOf(this.credMap.get("docFetchSize"));
    }

    public void setDocFetchSize(Long fetchSize) {
        this.credMap.put("docFetchSize",String.valueOf(fetchSize));
    }
    public Long getProcessDocSize(){
        return Long.valueOf(this.credMap.get("processDocSize"));
    }

    public void setProcessDocSize(Long size) {
        this.credMap.put("processDocSize",String.valueOf(size));
    }
    public String getPerformTask() {
        return this.credMap.get("performtask");
    }

    public void setPerformTask(String performTask) {
        this.credMap.put("performtask",performTask);
    }

    /**
     * An absent USE_TUNNEL entry parses as false.
     */
    public boolean getCanUseTunnel()
    {
        boolean isTunneled = Boolean.parseBoolean(this.credMap.get("USE_TUNNEL"));
        return isTunneled;
    }

    public void setCanUseTunnel(boolean useExtTunnel) {
        this.credMap.put("USE_TUNNEL", String.valueOf(useExtTunnel));
    }

    /**
     * Deserialised afresh from the stored JSON on each call; an absent entry gives null, because
     * Gson returns null for null input.
     */
    public TunnelDetails getSSHTunnel()
    {
        TunnelDetails tunnelDetails = new Gson().fromJson(this.credMap.get("SSH_TUNNEL"),TunnelDetails.class);
        return tunnelDetails;
    }

    public void setSSHTunnel(TunnelDetails tunnelDetails) {
        this.credMap.put("SSH_TUNNEL", new Gson().toJson(tunnelDetails));
    }

    public DBConnectionDetails getDBDetails()
    {
        DBConnectionDetails dbConnectionDetails = new Gson().fromJson(this.credMap.get("DB_DETAILS"),DBConnectionDetails.class);
        return dbConnectionDetails;
    }

    public void setDBDetails(DBConnectionDetails dbConnectionDetails) {
        this.credMap.put("DB_DETAILS", new Gson().toJson(dbConnectionDetails));
    }

    /**
     * True only when all of these hold: the credential lacks DISABLE_RS_OPS_OVERRIDE (its value is
     * ignored), the agent config OVERRIDE_RS_OPS parses as true, and the database type appears in
     * the credential's own DB_TYPES_TO_OVERRIDE_RS_OPS text or in the DBConstants list. The
     * credential check is a substring test, so a listed "mysql8" also matches a type "mysql".
     */
    public boolean isOverrideRequired()
    {
        return  !this.credMap.containsKey("DISABLE_RS_OPS_OVERRIDE") && Boolean.parseBoolean(AgentConfigCache.getConfigProperty("OVERRIDE_RS_OPS")) &&
                ((this.credMap.containsKey("DB_TYPES_TO_OVERRIDE_RS_OPS") && this.credMap.get("DB_TYPES_TO_OVERRIDE_RS_OPS").contains(this.getDatabaseType()))
                || DB_TYPES_TO_OVERRIDE_RS_OPS.contains(this.getDatabaseType()));
    }

    /**
     * dbType must be non-null; it is compared against the "dbd" entry.
     */
    public boolean dbTypeEquals(String dbType) {
        return dbType.equals(this.getDatabaseType());
    }
    public String getCatalogName() {
        return this.credMap.get("CATALOG_NAME");
    }

    public void setCatalogName(String catalogName) {
        this.credMap.put("CATALOG_NAME",catalogName);
    }

    public String getSchemaName() {
        return this.credMap.get("SCHEMA_NAME");
    }

    public void setSchemaName(String schemaName) {
        this.credMap.put("SCHEMA_NAME", schemaName);
    }

    public String getOdbcDateFormat() {
        return this.credMap.get("ODBCDATEFORMAT");
    }

    public void setOdbcDateFormat(String odbcDateFormat) {
        this.credMap.put("ODBCDATEFORMAT", odbcDateFormat);
    }
    /**
     * True whenever the key exists, even if its stored value is empty.
     */
    public boolean isOdbcDateFormatRequired() {
        return this.credMap.containsKey("ODBCDATEFORMAT");
    }
    public String getDatacenter() {
        return this.credMap.get("DATACENTER");
    }

    public void setDatacenter(String datacenter) {
        this.credMap.put("DATACENTER",datacenter);
    }

    public String getHost(){
        return this.credMap.get("HOST");
    }

    public void setHost(String host) {
        this.credMap.put("HOST", host);
    }

    /**
     * The setter stores the port as text, so a missing or non-numeric port only surfaces here as
     * NumberFormatException.
     */
    public int getPort(){
        return Integer.parseInt(this.credMap.get("PORT"));
    }

    public void setPort(String port) {
        this.credMap.put("PORT", port);
    }

    public String getKeyspace(){
        return this.credMap.get("KEYSPACE");
    }

    public void setKeyspace(String keyspace) {
        this.credMap.put("KEYSPACE", keyspace);
    }

    /**
     * Follows the same pattern as the other table-list flags: absent gives false, and a
     * JSONException is logged and also gives false.
     */
    public Boolean sendSchemaNameForTableList(){
        try {
            if (this.getDbtypeJson().has("SEND_SCHEMANAME_FOR_TABLES_LIST")) {
                return Boolean.parseBoolean(this.getDbtypeJson().getString("SEND_SCHEMANAME_FOR_TABLES_LIST"));
            }
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching SEND_SCHEMANAME_FOR_TABLES_LIST from dbtype json");
        }
        return false;
    }

    public Boolean sendCatalogNameForTableList(){
        try {
            if (this.getDbtypeJson().has("SEND_CATALOGNAME_FOR_TABLES_LIST")) {
                return Boolean.parseBoolean(this.getDbtypeJson().getString("SEND_CATALOGNAME_FOR_TABLES_LIST"));
            }
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while fetching SEND_CATALOGNAME_FOR_TABLES_LIST from dbtype json");
        }
        return false;
    }
}
