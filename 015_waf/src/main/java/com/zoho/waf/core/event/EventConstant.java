/*
 * Defines the field vocabulary for events. Each EventField binds a serialized key to its value
 * types, the contexts it belongs to, a group-by flag, an optional parent field and a resolvable
 * flag. Event classes read and write DataFormat maps through getName, as CodeExecutionEvent does
 * with CODE. EventFieldContext and EventFieldType list the allowed contexts and value types, and
 * TRAFFIC_TYPE lists two traffic directions.
 */
package com.zoho.waf.core.event;

/**
 * POJO to contain static fields used in WAF common event
 *
 */
public class EventConstant {
	/**
	 * The serialized key often matches the constant name, but not always: SERVICE_NAME is stored
	 * as "SERVICE" and SOURCE_IP as "SRCIP". Code that needs the stored key must call getName
	 * rather than name().
	 */
	public static enum EventField {
		NAME("NAME",EventFieldType.STRING,EventFieldContext.COMMON,true),
		TYPE("TYPE",EventFieldType.STRING,EventFieldContext.COMMON,true),
		SCORE("SCORE",EventFieldType.INTEGER,EventFieldContext.COMMON,true),
		SEVERITY("SEVERITY",EventFieldType.STRING,EventFieldContext.COMMON,true),
		CREATED_TIME("CREATED_TIME",EventFieldType.STRING,EventFieldContext.COMMON),
		HOST_IP_ADDRESS("HOST_IP_ADDRESS",EventFieldType.STRING,EventFieldContext.COMMON),
		RULE_NAME("RULE_NAME",EventFieldType.STRING,EventFieldContext.COMMON,true),
		RULE_ID("RULE_ID",EventFieldType.LONG,EventFieldContext.COMMON,true),
		LOG_SERVICE_NAME("LOG_SERVICE_NAME",EventFieldType.STRING,EventFieldContext.COMMON,true),
		SERVICE_NAME("SERVICE",EventFieldType.STRING,EventFieldContext.COMMON,true),
		SOURCE("SOURCE",EventFieldType.STRING,EventFieldContext.COMMON,true), 
		APP_API_ID("APP_API_ID",EventFieldType.STRING,EventFieldContext.API,true), 
		PROTOCOL("PROTOCOL",EventFieldType.STRING,EventFieldContext.API,true), 
		PATH("PATH",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true), 
		ACTION_PARAM_NAME("ACTION_PARAM_NAME",EventFieldType.STRING,EventFieldContext.API,true), 
		ACTION_PARAM_VALUE("ACTION_PARAM_VALUE",EventFieldType.STRING,EventFieldContext.API,true), 
		METHOD("METHOD",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true), 
		STATUS("STATUS",EventFieldType.INTEGER,EventFieldContext.HTTP_REQUEST,true), 
		/**
		 * REMOTE_IP, USER_AGENT, REFERER and ZUID are the only constants built with isResolvable
		 * true. REFERER is the one among them that passes false for isGroupBy.
		 */
		REMOTE_IP("REMOTE_IP",EventFieldType.IP,EventFieldContext.HTTP_REQUEST,true,null,true), 
		PARAMS("PARAMS",EventFieldType.JSON_ARRAY,EventFieldContext.HTTP_REQUEST), 
		USER_AGENT("USER_AGENT",EventFieldType.USER_AGENT,EventFieldContext.HTTP_REQUEST,true,null,true), 
		REFERER("REFERER",EventFieldType.URL,EventFieldContext.HTTP_REQUEST,false,null,true),
		HOST("HOST",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true), 
		FILES("FILES",EventFieldType.JSON_ARRAY,EventFieldContext.HTTP_REQUEST,false),
		/**
		 * These "_R_" keys name a parent field. Both REMOTE_IP_ constants point to REMOTE_IP, and
		 * USER_AGENT_TYPE and USET_AGENT_JSON point to USER_AGENT.
		 */
		REMOTE_IP_COUNTRY("_R_REMOTE_IP_COUNTRY",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true,REMOTE_IP), 
		REMOTE_IP_TYPE("_R_REMOTE_IP_TYPE",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true,REMOTE_IP),
		REQUEST_HEADERS("REQUEST_HEADERS",EventFieldType.JSON_ARRAY,EventFieldContext.HTTP_REQUEST), 
		RESPONSE_HEADERS("RESPONSE_HEADERS",EventFieldType.JSON_ARRAY,EventFieldContext.HTTP_REQUEST), 
		USER_AGENT_TYPE("_R_USER_AGENT_TYPE",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true,USER_AGENT), 
		USET_AGENT_JSON("_R_USER_AGENT_JSON",EventFieldType.JSON_OBJECT,EventFieldContext.HTTP_REQUEST,false,USER_AGENT), 
		ZAID("ZAID",EventFieldType.LONG,EventFieldContext.HTTP_REQUEST,true),
		ZOID("ZOID",EventFieldType.LONG,EventFieldContext.HTTP_REQUEST,true),
		ZUID("ZUID",EventFieldType.USER,EventFieldContext.HTTP_REQUEST,true,null,true),
		/**
		 * The key differs from the constant name here as well, as it does for ZL_HOST,
		 * ZL_GROUP_NAME and ZL_TIMESTAMP.
		 */
		WAF_STATUS("_C_ZSEC_WAF_STATUS",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true),
		ZL_HOST("EVENT_HOST",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true),
		ZL_GROUP_NAME("EVENT_GROUP_NAME",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true),
		REQ_ID("REQ_ID",EventFieldType.LONG,EventFieldContext.HTTP_REQUEST),
		ZL_TIMESTAMP("_ZL_TIMESTAMP",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST),
		REQUEST_URI("REQUEST_URI",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST), 
		INPUT_KEY("INPUT_KEY",EventFieldType.JSON_OBJECT,EventFieldContext.COUNT),
		INPUT_KEY_HASH("INPUT_KEY_HASH",EventFieldType.STRING,EventFieldContext.COUNT),
		INPUT_KEY_COMPONENT("INPUT_KEY_COMPONENT",EventFieldType.STRING,EventFieldContext.COUNT),
		COUNT("COUNT",EventFieldType.STRING,EventFieldContext.COUNT), 
		START_TIME("START_TIME",EventFieldType.STRING,EventFieldContext.COUNT),
		START_TIME_IN_MILLI("START_TIME_IN_MILLI", EventFieldType.STRING, EventFieldContext.COUNT),
		TIME_FRAME("TIME_FRAME",EventFieldType.LONG,EventFieldContext.COUNT),
		SCOPE("SCOPE",EventFieldType.STRING,EventFieldContext.COUNT),
		CONFIDENCE("CONFIDENCE",EventFieldType.STRING,EventFieldContext.PHISHING),
		RESULT("RESULT",EventFieldType.JSON_OBJECT,EventFieldContext.PHISHING),
		REQUEST_URL("REQUEST_URL",EventFieldType.STRING,EventFieldContext.SQUID_PROXY),
		/**
		 * REQUEST_METHOD shares the key "METHOD" with METHOD, so a single map holding both would
		 * keep only one value under that key.
		 */
		REQUEST_METHOD("METHOD",EventFieldType.STRING,EventFieldContext.SQUID_PROXY),
		SERVER_IP("SERVERIP",EventFieldType.STRING,EventFieldContext.SQUID_PROXY),
		USERNAME("USERNAME",EventFieldType.STRING,EventFieldContext.SQUID_PROXY),
		SOURCE_IP("SRCIP", EventFieldType.IP, EventFieldContext.FORTI_TRAFFIC),
		DESTINATION_IP("DSTIP", EventFieldType.IP, EventFieldContext.FORTI_TRAFFIC),
		SOURCE_PORT("SRCPORT", EventFieldType.STRING, EventFieldContext.FORTI_TRAFFIC),
		DESTINATION_PORT("DSTPORT", EventFieldType.STRING, EventFieldContext.FORTI_TRAFFIC),
		TRAFFIC_ALLOWED("TRAFFIC_ALLOWED", EventFieldType.BOOLEAN,EventFieldContext.FORTI_TRAFFIC),
		TRANDISP("TRANDISP", EventFieldType.STRING, EventFieldContext.FORTI_TRAFFIC),
		QUERY("QUERY", EventFieldType.STRING, EventFieldContext.DNS_QUERY),
		RECORD_TYPE("RECORDTYPE", EventFieldType.STRING, EventFieldContext.DNS_QUERY),
		DNS("DNS", EventFieldType.STRING, EventFieldContext.DNS_QUERY),
		CLIENT_IP("CLIENTIP", EventFieldType.STRING, EventFieldContext.DNS_QUERY),
		ATTACK("ATTACK",EventFieldType.STRING,EventFieldContext.ATTACK),
		ATTACK_PAYLOAD("ATTACK_PAYLOAD",EventFieldType.STRING,EventFieldContext.ATTACK),
		ATTACK_PAYLOAD_CARRIER("ATTACK_PAYLOAD_CARRIER",EventFieldType.STRING,EventFieldContext.ATTACK),
		ATTACK_BLOCKED("ATTACK_BLOCKED",EventFieldType.STRING,EventFieldContext.ATTACK),
		RESOURCE_TYPE("RESOURCE_TYPE",EventFieldType.STRING,EventFieldContext.RESOURCE),
		RESOURCE_ACCESS_STATUS("RESOURCE_ACCESS_STATUS",EventFieldType.STRING,EventFieldContext.RESOURCE),
		RESOURCE_ACCESS_ERROR("RESOURCE_ACCESS_ERROR",EventFieldType.STRING,EventFieldContext.RESOURCE),
		DB_QUERY("DB_QUERY",EventFieldType.STRING,EventFieldContext.RESOURCE),
		DB_ERROR_CODE("DB_ERROR_CODE",EventFieldType.STRING,EventFieldContext.RESOURCE),
		FILE_PATH("FILE_PATH",EventFieldType.STRING,EventFieldContext.RESOURCE),
		API_URL("API_URL",EventFieldType.STRING,EventFieldContext.RESOURCE),
		REPORTING_SOURCE("REPORTING_SOURCE",EventFieldType.STRING,EventFieldContext.COMMON),
		REPORTING_SOURCES("REPORTING_SOURCES",EventFieldType.JSON_ARRAY,EventFieldContext.COMMON),
		CONFIDENCE_SCORE("CONFIDENCE_SCORE",EventFieldType.INTEGER,EventFieldContext.COMMON),
		TRAFFIC_TYPE("TRAFFIC_TYPE",EventFieldType.STRING,EventFieldContext.COMMON),
		/**
		 * CALL_STATUS and CALL_ERROR sit in the CALL context. OS_COMMAND and CODE are the keys
		 * that OSCommandExecutionEvent and CodeExecutionEvent use for their command and
		 * expression, each in its own context.
		 */
		CALL_STATUS("CALL_STATUS",EventFieldType.STRING,EventFieldContext.CALL),
		CALL_ERROR("CALL_ERROR",EventFieldType.STRING,EventFieldContext.CALL),
		OS_COMMAND("OS_COMMAND", EventFieldType.STRING, EventFieldContext.OS_COMMAND_EXECUTION),
		CODE("CODE", EventFieldType.STRING, EventFieldContext.CODE_EXECUTION),
		PREDICTION("PREDICTION",EventFieldType.STRING,EventFieldContext.COMMON);
		
		/**
		 * Types and contexts are held as arrays so that one field can belong to several. The
		 * single-value constructors wrap their argument in a one-element array.
		 */
		private String name;
		private EventFieldType[] type;
		private EventField parentField;
		private EventFieldContext[] context;
		/**
		 * These are declared as boxed Booleans, but every constructor passes a primitive boolean,
		 * so neither is ever null.
		 */
		private Boolean isGroupBy;
		private Boolean isResolvable;
		/**
		 * The shorter constructors fill in defaults and chain onward: isGroupBy false, parentField
		 * null and isResolvable false unless they are passed in.
		 */
		EventField(String name,EventFieldType type,EventFieldContext context) {
			this(name, new EventFieldType[] {type}, new EventFieldContext[] {context}, false, null);
		}
		
		EventField(String name,EventFieldType type,EventFieldContext context,boolean isGroupBy) {
			this(name, new EventFieldType[] {type}, new EventFieldContext[] {context}, isGroupBy, null);
		}
		
		EventField(String name,EventFieldType type,EventFieldContext context,boolean isGroupBy,EventField parentField) {
			this(name, new EventFieldType[] {type}, new EventFieldContext[] {context}, isGroupBy, parentField);
		}
		
		EventField(String name,EventFieldType type,EventFieldContext context,boolean isGroupBy,EventField parentField,boolean isResolvable) {
			this(name, new EventFieldType[] {type}, new EventFieldContext[] {context}, isGroupBy, parentField, isResolvable);
		}

		EventField(String name,EventFieldType[] type,EventFieldContext[] context) {
			this(name,type,context, false, null);
		}
		
		EventField(String name,EventFieldType[] type,EventFieldContext[] context, boolean isGroupBy) {
			this(name, type, context, isGroupBy, null);
		}
		
		EventField(String name,EventFieldType[] type,EventFieldContext[] context, boolean isGroupBy, EventField parentField) {
			this(name, type, context, isGroupBy, parentField, false);
		}
		
		/**
		 * Every constructor ends here, and the arrays are stored as passed, not copied.
		 */
		EventField(String name,EventFieldType[] type,EventFieldContext[] context, boolean isGroupBy, EventField parentField, boolean isResolvable) {
			this.name=name;
			this.type=type;
			this.context=context;
			this.isGroupBy=isGroupBy;
			this.parentField=parentField;
			this.isResolvable=isResolvable;
		}
		
		/**
		 * Falls back to the constant's own name() when no key was given. Every constant above
		 * passes a key, so the stored key is what comes back.
		 */
		public String getName() {
			if(name==null) {
				return this.name();
			}
			return name;
		}
		
		/**
		 * Returns the stored array itself, not a copy; the same holds for getContext.
		 */
		public EventFieldType[] getType() {
			return type;
		}

		public EventField getParentField() {
			return parentField;
		}
		
		public EventFieldContext[] getContext() {
			return context;
		}
		public Boolean getIsGroupBy() {
			return isGroupBy;
		}

		public Boolean getIsResolvable() {
			return isResolvable;
		}
	}

	/**
	 * Contexts group fields by event kind, and a field's context array says which kinds it applies
	 * to; for example, PATH belongs only to HTTP_REQUEST.
	 */
	public static enum EventFieldContext {
		COMMON,
		API,
		HTTP_REQUEST,
		COUNT,
		PHISHING,
		SQUID_PROXY,
		FORTI_TRAFFIC,
		DNS_QUERY,
		RESOURCE,
		ATTACK,
		CALL,
		OS_COMMAND_EXECUTION,
		CODE_EXECUTION
	}


	/**
	 * The four resolvable fields use IP, URL, USER_AGENT and USER respectively. SOURCE_IP and
	 * DESTINATION_IP are also typed IP but are not resolvable.
	 */
	public static enum EventFieldType {
		STRING,
		BOOLEAN,
		LONG,
		INTEGER,
		IP,
		URL,
		USER_AGENT,
		USER,
		JSON_OBJECT,
		JSON_ARRAY
	}	
	
	public static enum TRAFFIC_TYPE {
		INGRESS,
		EGRESS
	}	
}
