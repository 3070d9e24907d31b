/*
 * Shared string keys and values for the classes that implement this interface, letting them use
 * the names unqualified.
 */
package com.zoho.agent.framework.communication;

public interface DataSenderConstants {
	
	String MODULE = "AGENT";
	/**
	 * RESPONSE_HEADER and RESPONSE_STRING key the header map and the body text in the map that
	 * ZAClient.getResponseAsMap returns.
	 */
	String  RESPONSE_HEADER = "RESPONSE_HEADER";
	String STATUS = "status";
	String SUCCESS = "success";
	String EMPTY = "empty";
	String RESPONSE_STRING = "RESPONSE_STRING";
	String AGENT_KEY = "agentKey";
	String NOT_FOUND = "notfound";
	String MSGID = "MSGID";
	String ERROR = "error";
    String SYSOUT = "SYSOUT";
    String AGENT = "AGENT";
    String THREAD_SIZE="THREAD_SIZE";
    String STATUS_TIME="STATUS_TIME";
    String LOG_FILE_ZIP = "data.zip";
    String TASK_RESPONSE = "taskresponse";
    String METARESULT = "METARESULT";
    String QUERYRESULT = "QUERYRESULT";
    String RESULT = "R";
    String PREVIEW = "PREVIEW";
    String FILESTRING = "FILESTRING";
    String LOG_MASKING = "****";
    String PINGPONG = "PINGPONG";
    String RESULT_STRING = "RESULT";
    String STATUSCHECK = "STATUSCHECK";
    String AGENTDISCONNECT = "AGENTDISCONNECT";
    String DMSSTATUS = "DMSSTATUS";
    String AGENTSTATUS ="AGENTSTATUS";
    String ACTIVE="ACTIVE";    
    String INACTIVE="INACTIVE";
}
