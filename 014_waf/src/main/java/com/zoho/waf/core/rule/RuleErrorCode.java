/*
 * Lists the error codes raised while building and applying rules, exposed through the ErrorCode
 * interface. Each carries an HTTP status, a message and a localized message key. Every constant
 * ends up with status 400. Constants declared without arguments share the generic "Bad Request"
 * message, while the others carry their own text with indexed placeholders such as {0}.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.util.error.ErrorCode;

public enum RuleErrorCode implements ErrorCode{

	ERROR_RULE_FILE_NAME_RULE_NOT_FOUND(400,"File NameRule for field \"{0}\" not found in configuration"),
	ERROR_RULE_FILE_CONTENT_RULE_NOT_FOUND(400,"File ContentRule for field \"{0}\" not found in configuration"),
	ERROR_RULE_FILE_MEDIATYPE_RULE_NOT_FOUND(400,"File MediaType for field \"{0}\" not found in configuration"),
	ERROR_RULE_FILE_RULE_NOT_FOUND(400,"File Configuration for disk file \"{0}\" not found in configuration"),
	/**
	 * These two, like the constants on the lines below, pass no arguments, so they take the
	 * no-argument constructor's status and generic message.
	 */
	ERROR_RULE_JSON_ARRAY_RULE_NOT_FOUND,
	ERROR_RULE_JSON_OBJECT_RULE_NOT_FOUND,
	ERROR_RULE_NUMERIC_TYPE_INVALID(400,"Type \"{0}\" must be from one of number types \"{1}\""),
	ERROR_POLICY_NOT_FOUND(400,"Policy \"{0}\" not found in configuration"),
	ERROR_RULE_EXPRESSION_INVALID(400,"Invalid rule expression"),
	ERROR_LEARNING_NOT_ALLOWED(400,"Learning not allowed for component/property \"{0}\""),
	RULE_INITIALIZATION_FAILED,INVALID_RULE,INVALID_RULE_TYPE,INVALID_JAVA_SOURCE_TYPE,RULE_ENGINE_MANAGER_INITIALIZATION_FAILED,
	INVALID_TRANSFORMER_TYPE,INVALID_ACTION_TYPE,ACTION_INITIALIZATION_FAILED,INVALID_ATTACK_PROTECTION,RULE_ENGINE_MANAGER_ALREADY_INITIALIZED,INVALID_RULE_REFERENCE,ERROR_VALIDATOR_NOT_FOUND,VALIDATOR_INITIALIZATION_FAILED,TEMPLATE_VALIDATOR_NOT_FOUND,ERROR_RULE_IP_CONFIGURATION_NOT_FOUND;
	
	final static String GENERAL_MESSAGE = "Bad Request";
	private int statusCode;
	private String message;
	private String localizedMessage;
	
	/**
	 * localizedMessage is always the constant's name, whichever constructor runs; only the status
	 * and message text differ between constructors.
	 */
	private RuleErrorCode()
	{
		statusCode = 400;
		localizedMessage = name();
		message = GENERAL_MESSAGE;
	}
	
	private RuleErrorCode(int statusCode) {
		this.statusCode = statusCode;
		this.localizedMessage = name();
		this.message = GENERAL_MESSAGE;
	}

	private RuleErrorCode(int statuscode, String message) 
	{
		this.statusCode = statuscode;
		this.localizedMessage = name();
		this.message = message;
	}

	@Override
	public int getStatusCode() 
	{
		return statusCode;
	}

	@Override
	public String getMessage() 
	{
		return message;
	}

	@Override
	public String getLocalizedMessage() 
	{
		return message;
	}
}
