/*
 * Keeps a SQL data source's connection settings as string entries in the inherited credMap, with
 * each accessor pair reading and writing one fixed key. Numbers, booleans, Properties and the
 * tunnel and connection objects are turned into strings on write and parsed again on every read,
 * so nothing is cached and a missing or malformed entry surfaces only when it is read. The
 * table-listing flags, getSchemaReq and getTypeArgs read a per-database-type JSON stored under
 * "dbjson", so setDbTypeJson must run before them.
 */
package com.zoho.agent.datasource.sql.credential;

import com.google.gson.Gson;
import com.zoho.agent.datasource.credential.DataSourceCredential;
import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentTaskUtil;
import com.zoho.database.connectivity.DBConnectionDetails;
import com.zoho.database.connectivity.ssh.TunnelDetails;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class SQLCredential extends DataSourceCredential implements DBConstants {
	private static final Logger LOGGER = Logger.getLogger(SQLCredential.class.getName());

	// Tags the empty credential with the SQLCredential type so the base class knows which kind it
	// holds.
	public SQLCredential() {
		super(AgentConstants.CredType.SQLCredential);
	}

	public SQLCredential(Map<String, String> credMap) {
		super(credMap);
	}

	public String getJDBCUrl() {
		return credMap.get("jdbc");
	}

	public void setJDBCUrl(String jdbcUrl) {
		// Validated before storing, unlike the query setters below, which store any value
		// including null.
		AgentTaskUtil.stringValidate(jdbcUrl);
		credMap.put("jdbc", jdbcUrl);
	}

	public String getDriverClassName() {
		return credMap.get("dcn");
	}

	public void setDriverClassName(String driverClassName) {
		AgentTaskUtil.stringValidate(driverClassName);
		credMap.put("dcn", driverClassName);
	}

	public int getMinFetchSize() {
		// No default: an absent "mfs" entry reaches Integer.parseInt as null and throws
		// NumberFormatException.
		return Integer.parseInt(credMap.get("mfs"));
	}

	public void setMinFetchSize(int fetchSize) {
		credMap.put("mfs", String.valueOf(fetchSize));
	}

	public boolean isUserNameRequiredToGetTables() {
		// Unlike isSSLRequired, there is no null guard, so reading before
		// setUserNameRequiredToGetTables has run throws NullPointerException.
		return credMap.get("unt").equalsIgnoreCase("true");
	}

	public void setUserNameRequiredToGetTables(boolean isRequired) {
		credMap.put("unt", String.valueOf(isRequired));
	}

	public String getSelectQuery() {
		return credMap.get("seq");
	}

	public void setSelectQuery(String query) {
		credMap.put("seq", query);
	}

	public String getSampleQuery() {
		return credMap.get("saq");
	}

	public void setSampleQuery(String query) {
		credMap.put("saq", query);
	}

	public String getSelectQueryWithSchema() {
		return credMap.get("seqws");
	}

	public void setSelectQueryWithSchema(String query) {
		credMap.put("seqws", query);
	}

	public String getSampleQueryWithSchema() {
		return credMap.get("saqws");
	}

	public void setSampleQueryWithSchema(String query) {
		credMap.put("saqws", query);
	}

	public String getDbName() {
		return credMap.get("DB_NAME");
	}

	public void setDbName(String dbName) {
		AgentTaskUtil.stringValidate(dbName);
		credMap.put("DB_NAME", dbName);
	}
	
	public Boolean getSchemaReq() {
		try {
			// getString throws JSONException when SCHEMA_REQUIRED is absent, so a missing key is
			// logged and read as false; parseBoolean is true only for "true" in any case, so "yes"
			// gives false.
			return Boolean.parseBoolean(getDbtypeJson().getString("SCHEMA_REQUIRED"));
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occured while fetching SCHEMA_REQUIRED from dbtype json");
			return false;
		}
	}
	public Boolean sendUserNameForTableList() {
		try {
			// The has() check lets an absent key return false without logging; the JSON is parsed
			// afresh for the check and again for the read.
			if (getDbtypeJson().has("SEND_USER_NAME_FOR_TABLES_LIST")) {
                return Boolean.parseBoolean(getDbtypeJson().getString("SEND_USER_NAME_FOR_TABLES_LIST"));
            }
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occured while fetching SEND_USER_NAME_FOR_TABLES_LIST from dbtype json");
		}
		return false;
	}

	public Boolean sendDbNameAsSchemaPatternForTableList() {
		
		try {
			if (getDbtypeJson().has("SEND_DBNAME_AS_SCHEMA_PATTERN")) {
                return Boolean.parseBoolean(getDbtypeJson().getString("SEND_DBNAME_AS_SCHEMA_PATTERN"));
            }
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occured while fetching SEND_DBNAME_AS_SCHEMA_PATTERN from dbtype json");
		}
		return false;
	}
	
	// The agent-specific flag takes precedence over the generic one
	public Boolean sendDbNameAsCatalogTableList() {
    	
		try {
			// Checked first, so an agent value of "false" returns false even when
			// SEND_DBNAME_AS_CATALOG is "true".
			if(getDbtypeJson().has("AGENT_SEND_DBNAME_AS_CATALOG")) {
				return Boolean.parseBoolean(getDbtypeJson().getString("AGENT_SEND_DBNAME_AS_CATALOG"));
			}
			else if (getDbtypeJson().has("SEND_DBNAME_AS_CATALOG")) {
                return Boolean.parseBoolean(getDbtypeJson().getString("SEND_DBNAME_AS_CATALOG"));
            }
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occured while fetching SEND_DBNAME_AS_CATALOG from dbtype json");
		}
		return false;
	}
	
	
	public String[] getTypeArgs() {
		
		try {
			// Splits on bare commas without trimming, so "TABLE,VIEW" gives ["TABLE","VIEW"] but
			// "TABLE, VIEW" gives ["TABLE"," VIEW"]; a missing key yields null.
			return getDbtypeJson().getString("TABLE_TYPE").split(",");
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occured while fetching TABLE_TYPE from dbtype json");
			return null;
		}
	}

	public String getDbtype() {
		// Reads the NAME entry; the value written by setDbType is read back through
		// getDatabaseType, which isOverrideRequired and dbTypeEquals use.
		return credMap.get("NAME");
	}

	public void setDbType(String dbType) {
		AgentTaskUtil.stringValidate(dbType);
		credMap.put("dbd", dbType);
	}
	
	public String getDatabaseType()
	{
		try 
		{
			return credMap.get("dbd");
		}catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Exception occured while fetching getDatabaseType");
			return "";
		}
	}
	
	public JSONObject getDbtypeJson() {
		try {
			// A new JSONObject is built on every call, so edits to the returned object are lost
			// unless passed back through setDbTypeJson; malformed JSON is logged and gives null.
			return new JSONObject(credMap.get("dbjson"));
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occured while fetching getDbtypeJson from dbtype json");
			return null;
		}
	}
	
	public void setDbTypeJson(JSONObject dbtypeJson) {
		credMap.put("dbjson", dbtypeJson.toString());
	}

	public String getPassword() {
		try {
			// The stored password is URL-encoded and decoded on read, so "p%40ss+1" comes back as
			// "p@ss 1"; setPassword stores its argument unchanged, so callers must pass the
			// encoded form.
			return credMap.get("dbpw") != null ? URLDecoder.decode(credMap.get("dbpw"), "UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting password", e);
			return credMap.get("dbpw");
		}
	}

	public void setPassword(String password) {
		AgentTaskUtil.stringValidate(password);
		credMap.put("dbpw", password);
	}

	public String getUserName() {
		return credMap.get("dbpu");
	}

	public void setUserName(String userName) {
		AgentTaskUtil.stringValidate(userName);
		credMap.put("dbpu", userName);
	}

	public Properties getAdditionalProperty() {
		Properties prop = new Properties();
		try {
			// Null and empty entries both yield an empty Properties rather than null.
			if (credMap.get("addprop") != null) {
				if (!credMap.get("addprop").isEmpty()) {
					StringReader reader = new StringReader(credMap.get("addprop"));
					// Text in java.util.Properties format; on a parse error the exception is
					// logged and whatever was loaded before it is returned.
					prop.load(reader);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting additional params", e);
		}
		return prop;
	}

	public void setAdditionalProperty(Properties prop) {
		StringWriter writer = new StringWriter();
		try {
			// store also writes header comment lines, which load skips when the entry is read
			// back.
			prop.store(writer, "");
			credMap.put("addprop", writer.getBuffer().toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while setting additional params", e);
		}
	}

	public void setIsSSLRequired(boolean isSSLRequired) {
		credMap.put("dbl", String.valueOf(isSSLRequired));
	}

	public void setIsSSHRequired(boolean isSSHRequired) {
		credMap.put("dbu", String.valueOf(isSSHRequired));
	}

	public boolean isSSLRequired() {
		// An absent entry means false; any value other than "true" in any case also reads as
		// false.
		return credMap.get("dbl") == null ? false : Boolean.parseBoolean(credMap.get("dbl"));
	}

	public boolean isSSHRequired() {
		return credMap.get("dbu") == null ? false : Boolean.parseBoolean(credMap.get("dbu"));
	}

	public void setSourceTableName(String srcTableName) {
		AgentTaskUtil.stringValidate(srcTableName);
		credMap.put("srcTblName", srcTableName);
	}

	public String getConnStr() {
		return credMap.get("connstr");
	}

	public void setConnStr(String connStr) {
		AgentTaskUtil.stringValidate(connStr);
		credMap.put("connstr", connStr);
	}

	public String getSrcTableName() {
		return credMap.get("srcTblName");
	}

	public Long getDocFetchSize() {
		// A null passed to setDocFetchSize is stored as the text "null", which makes this
		// Long.valueOf throw NumberFormatException, as does an absent entry.
		return Long.valueOf(credMap.get("docFetchSize"));
	}

	public void setDocFetchSize(Long fetchSize) {
		credMap.put("docFetchSize", String.valueOf(fetchSize));
	}

	public Long getProcessDocSize() {
		return Long.valueOf(credMap.get("processDocSize"));
	}

	public void setProcessDocSize(Long size) {
		credMap.put("processDocSize", String.valueOf(size));
	}

	public String getPerformTask() {
		return credMap.get("performtask");
	}

	public void setPerformTask(String performTask) {
		credMap.put("performtask", performTask);
	}

	public boolean getCanUseTunnel() {
		// parseBoolean(null) is false, so an unset entry means no tunnel.
		return Boolean.parseBoolean(credMap.get("USE_TUNNEL"));
	}

	public void setCanUseTunnel(boolean useExtTunnel) {
		credMap.put("USE_TUNNEL", String.valueOf(useExtTunnel));
	}

	public TunnelDetails getSSHTunnel() {
		// Gson returns null when the entry is absent, so callers get null rather than an empty
		// TunnelDetails.
		return new Gson().fromJson(credMap.get("SSH_TUNNEL"), TunnelDetails.class);
	}

	public void setSSHTunnel(TunnelDetails tunnelDetails) {
		credMap.put("SSH_TUNNEL", new Gson().toJson(tunnelDetails));
	}

	public DBConnectionDetails getDBDetails() {
		return new Gson().fromJson(credMap.get("DB_DETAILS"), DBConnectionDetails.class);
	}

	public void setDBDetails(DBConnectionDetails dbConnectionDetails) {
		credMap.put("DB_DETAILS", new Gson().toJson(dbConnectionDetails));
	}

	public boolean isOverrideRequired() {
		// The mere presence of DISABLE_RS_OPS_OVERRIDE turns the override off, whatever its value.
		if(!credMap.containsKey("DISABLE_RS_OPS_OVERRIDE")){
			// The agent-wide OVERRIDE_RS_OPS setting must be "true" before either type list is
			// consulted.
			if(Boolean.parseBoolean(AgentConstants.getAgentConfig().getProperty("OVERRIDE_RS_OPS"))) {
				// A plain substring test on the per-credential list: a list of "mysql,oracle" with
				// type "mysql" returns true here.
				if(credMap.containsKey("DB_TYPES_TO_OVERRIDE_RS_OPS") && credMap.get("DB_TYPES_TO_OVERRIDE_RS_OPS").contains(getDatabaseType())) {
					return true;
				}						
				// With no per-credential match, the built-in DBConstants list decides.
				return DBConstants.DB_TYPES_TO_OVERRIDE_RS_OPS.contains(getDatabaseType());
			}
		}
		return false;
	}

	public boolean dbTypeEquals(String dbType) {
		// The argument must be non-null; when no type has been stored, the result is false.
		return dbType.equals(getDatabaseType());
	}

	public String getCatalogName() {
		return credMap.get("CATALOG_NAME");
	}

	public void setCatalogName(String catalogName) {
		credMap.put("CATALOG_NAME", catalogName);
	}

	public String getSchemaName() {
		return credMap.get("SCHEMA_NAME");
	}

	public void setSchemaName(String schemaName) {
		credMap.put("SCHEMA_NAME", schemaName);
	}

	public String getOdbcDateFormat() {
		return credMap.get("ODBCDATEFORMAT");
	}

	public void setOdbcDateFormat(String odbcDateFormat) {
		credMap.put("ODBCDATEFORMAT", odbcDateFormat);
	}

	public boolean isOdbcDateFormatRequired() {
		// Only the key's presence counts, so a key stored with a null value still reports the
		// format as required.
		return credMap.containsKey("ODBCDATEFORMAT");
	}
	
	public void setDatacenter(String datacenter) {
		credMap.put("DATACENTER", datacenter);
	}

	public String getDatacenter() {
		return credMap.get("DATACENTER");
	}

	public void setHost(String host) {
		credMap.put("HOST", host);
	}

	public String getHost() {
		return credMap.get("HOST");
	}

	public void setPort(String port) {
		credMap.put("PORT", port);
	}

	public int getPort() {
		// The port is stored as given and parsed on each read, so setPort("abc") makes this throw
		// NumberFormatException.
		return Integer.parseInt(credMap.get("PORT"));
	}

	public void setKeyspace(String keyspace) {
		credMap.put("KEYSPACE", keyspace);
	}

	public String getKeyspace() {
		return credMap.get("KEYSPACE");
	}
	
	public Boolean sendSchemaNameForTableList() {
		try {
			// Same pattern as sendUserNameForTableList: an absent key returns false without
			// logging.
			if (getDbtypeJson().has("SEND_SCHEMANAME_FOR_TABLES_LIST")) {
                return Boolean.parseBoolean(getDbtypeJson().getString("SEND_SCHEMANAME_FOR_TABLES_LIST"));
            }
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occured while fetching SEND_SCHEMANAME_FOR_TABLES_LIST from dbtype json");
		}
		return false;
	}
	
	public Boolean sendCatalogNameForTableList() {
		try {
			// Same pattern: an absent key returns false, and a JSONException from a non-string
			// value is logged and also gives false.
			if (getDbtypeJson().has("SEND_CATALOGNAME_FOR_TABLES_LIST")) {
                return Boolean.parseBoolean(getDbtypeJson().getString("SEND_CATALOGNAME_FOR_TABLES_LIST"));
            }
		}catch(JSONException ex) {
			LOGGER.log(Level.SEVERE, "Exception occured while fetching SEND_CATALOGNAME_FOR_TABLES_LIST from dbtype json");
		}
		return false;
	}
	
}
