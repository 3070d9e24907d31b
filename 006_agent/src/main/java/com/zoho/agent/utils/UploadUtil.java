/*
 * Builds the fixed set of CSV import parameters the agent sends with uploads, filling each one the
 * caller left out with a default.
 */
package com.zoho.agent.utils;

import java.util.HashMap;
import java.util.Map;

public class UploadUtil {
	/**
	 * Public keys are shared with other import code; the private keys below are only used here.
	 */
	public static final String ZOHO_DATE_FORMAT = "ZOHO_DATE_FORMAT";
	public static final String ZOHO_MATCHING_COLUMNS = "ZOHO_MATCHING_COLUMNS";
	public static final String ZOHO_IMPORT_TYPE = "ZOHO_IMPORT_TYPE";
	public static final String ZOHO_LOCAL_TABLE_CONFIG = "ZOHO_LOCAL_TABLE_CONFIG";
	public static final String ZOHO_LOCAL_FIRSTROWISFIELDS = "ZOHO_LOCAL_FIRSTROWISFIELDS";
	public static final String ZOHO_LOCAL_CANADDNEWCOLUMN = "ZOHO_LOCAL_CANADDNEWCOLUMN";
	public static final String IS_FROM_AGENT = "isFromDataAgent";
	public static final String AGENT_ID = "agentUniqueID";

	private static final String ZOHO_FILE_ENCODING          = "ZOHO_FILE_ENCODING";
	private static final String ZOHO_AUTO_IDENTIFY          = "ZOHO_AUTO_IDENTIFY";
	private static final String ZOHO_ON_IMPORT_ERROR        = "ZOHO_ON_IMPORT_ERROR";
	private static final String ZOHO_CANOVERRIDE            = "ZOHO_CANOVERRIDE";
	private static final String ZOHO_DELIMITER              = "ZOHO_DELIMITER";
	private static final String ZOHO_QUOTED                 = "ZOHO_QUOTED";
	private static final String ZOHO_UPLOADTOOL             = "ZOHO_UPLOADTOOL";
	private static final String ZOHO_CREATE_TABLE           = "ZOHO_CREATE_TABLE";

	/**
	 * Returns a new map with exactly nine keys; caller values win over defaults, and any other
	 * entries in importParams are not copied. Example: {ZOHO_DELIMITER: "1"} yields delimiter "1"
	 * with encoding UTF-8, quoted "2" and the rest at their defaults.
	 */
	public static Map<String, String> getMandatoryCsvParams(Map<String, String> importParams) {
		Map<String, String> DEFAULT_CSV_PARAMS = new HashMap<>();
		DEFAULT_CSV_PARAMS.put(ZOHO_FILE_ENCODING, importParams.getOrDefault(ZOHO_FILE_ENCODING, "UTF-8"));
		DEFAULT_CSV_PARAMS.put(ZOHO_AUTO_IDENTIFY, importParams.getOrDefault(ZOHO_AUTO_IDENTIFY, "false"));
		DEFAULT_CSV_PARAMS.put(ZOHO_CANOVERRIDE, importParams.getOrDefault(ZOHO_CANOVERRIDE, "false"));
		DEFAULT_CSV_PARAMS.put(ZOHO_DELIMITER, importParams.getOrDefault(ZOHO_DELIMITER, "0"));
		DEFAULT_CSV_PARAMS.put(ZOHO_QUOTED, importParams.getOrDefault(ZOHO_QUOTED, "2"));
		DEFAULT_CSV_PARAMS.put(ZOHO_UPLOADTOOL, importParams.getOrDefault(ZOHO_UPLOADTOOL, "true"));
		DEFAULT_CSV_PARAMS.put(ZOHO_CREATE_TABLE, importParams.getOrDefault(ZOHO_CREATE_TABLE, "true"));
		DEFAULT_CSV_PARAMS.put(IS_FROM_AGENT, importParams.getOrDefault(IS_FROM_AGENT, "true"));
		// getOrDefault evaluates its default first, so getAgentID is called even when the caller
		// supplies an agent id.
		DEFAULT_CSV_PARAMS.put(AGENT_ID, importParams.getOrDefault(AGENT_ID, AgentConstants.getAgentID()));
		return DEFAULT_CSV_PARAMS;
	}

}
