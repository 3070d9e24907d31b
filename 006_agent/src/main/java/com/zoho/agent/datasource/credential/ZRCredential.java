/*
 * Report-import credential that stores auth token, owner emails, target database and table, import
 * options and server URL as string entries in the inherited map. Setters validate strings through
 * AgentTaskUtil before writing, and getters read the same keys back.
 */
package com.zoho.agent.datasource.credential;

import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentTaskUtil;

import java.util.HashMap;
import java.util.Map;

public class ZRCredential extends AbstractCredential {
	public ZRCredential() {
		super(AgentConstants.CredType.ReportCredential);
	}

	private static final String ZOHO = "ZOHO_";

	public ZRCredential(Map<String, String> credMap) {
		super(credMap);
	}

	public String getAuthToken() {
		return credMap.get("AUTH_TOKEN");
	}

	public void setAuthToken(String authToken) {
		AgentTaskUtil.stringValidate(authToken);
		credMap.put("AUTH_TOKEN", authToken);
	}

	public String getEmailId() {
		return credMap.get("OWNER_EMAIL_ID");
	}

	public String getDbOwnerEmailId() {
		// Falls back to the owner email when no separate database-owner email was set.
		return (credMap.get("DB_OWNER_EMAIL_ID") != null) ? (credMap.get("DB_OWNER_EMAIL_ID")) : (getEmailId());
	}

	public void setDbOwnerEmailId(String dbOwnerEmailId) {
		AgentTaskUtil.stringValidate(dbOwnerEmailId);
		credMap.put("DB_OWNER_EMAIL_ID", dbOwnerEmailId);
	}

	public String getTableName() {
		return credMap.get("TABLE_TO_BE_IMPORTED");
	}

	public void setTableName(String tableName) {
		AgentTaskUtil.stringValidate(tableName);
		credMap.put("TABLE_TO_BE_IMPORTED", tableName);
	}

	public String getDataBaseName() {
		return credMap.get("DB_TO_BE_IMPORTED");
	}

	public void setDataBaseName(String dbName) {
		AgentTaskUtil.stringValidate(dbName);
		credMap.put("DB_TO_BE_IMPORTED", dbName);
	}

	/**
	 * Stores an arbitrary key; only keys starting with the ZOHO prefix constant are later returned
	 * by getImportParams.
	 */
	public void setImportParam(String key, String import_type) {
		AgentTaskUtil.stringValidate(key);
		AgentTaskUtil.stringValidate(import_type);
		credMap.put(key, import_type);
	}

	public Map<String, String> getImportParams() {
		Map<String, String> toReturn = new HashMap<>();
		// Copies into a fresh map, so callers editing the result leave the credential unchanged.
		credMap.forEach((key, value) -> {
			if (key.startsWith(ZOHO)) {
				toReturn.put(key, value);
			}
		});
		return toReturn;
	}

	public void setZRUrl(String host, String portNo, boolean isSecure) {
		String protocol = (isSecure) ? "https:" : "http:";
		String ZR_URL = protocol + "//" + host + ":" + portNo;
		credMap.put("ZRURL", ZR_URL);

	}

	public String getZRUrl() {
		return credMap.get("ZRURL");
	}

	public Long getImportUserZuid() {
		// parseLong throws NumberFormatException when the entry is absent or not numeric; check
		// containsImportUserZuid first.
		return Long.parseLong(credMap.get("IMPORT_USER_ZUID"));
	}

	public void setImportUserZuid(Long zuid) {
		credMap.put("IMPORT_USER_ZUID", zuid.toString());
	}

	public Boolean containsImportUserZuid(){
		return credMap.containsKey("IMPORT_USER_ZUID");
	}

}
