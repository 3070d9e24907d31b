/*
 * Holds the string constants that agent communication code uses as map keys, request or response
 * values and file names. `ZAClient` and `AgentCommunication` implement this interface, so they use
 * these names without qualification. In `ZAClient.getResponseAsMap`, RESPONSE_HEADER is the key
 * for the header map and RESPONSE_STRING is the key for the body text.
 */
package com.zoho.agent.framework.communication;

public interface DataSenderConstants {
	public static final String MODULE="AGENT";
	public static final String RESPONSE_HEADER="RESPONSE_HEADER";
	public static final String STATUS="status";
	public static final String SUCCESS="success";
	public static final String EMPTY="empty";
	public static final String RESPONSE_STRING="RESPONSE_STRING";
	public static final String AGENT_KEY="agentKey";
	public static final String NOT_FOUND="notfound";
	public static final String MSGID="MSGID";
	public static final String ISPROXYMSG="isProxyMsg";
	public static final String ERROR="error";
	public static final String SYSOUT="SYSOUT";
	public static final String AGENT="AGENT";
	public static final String THREAD_SIZE="THREAD_SIZE";
	public static final String STATUS_TIME="STATUS_TIME";
	public static final String LOG_FILE_ZIP = "data.zip";
	public static final String TASK_RESPONSE = "taskresponse";
	public static final String METARESULT = "METARESULT";
	public static final String QUERYRESULT = "QUERYRESULT";
	public static final String RESULT = "R";
	public static final String PREVIEW = "PREVIEW";
	public static final String FILESTRING = "FILESTRING";
	public static final String LOG_MASKING = "****";
	
}
