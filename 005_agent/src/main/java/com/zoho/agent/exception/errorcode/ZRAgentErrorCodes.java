/*
 * Shared error codes that the agent wraps in ZRAgentException. Each constant is built from a
 * number, an upper-case name, a dotted message key and the status 400. UploadWebFileTask falls
 * back to UNKNOWN_ERROR, and its error response reports errorCode and errorMsgKey from whichever
 * code is thrown.
 */
package com.zoho.agent.exception.errorcode;

/**
 * Fields declared in an interface are implicitly public, static and final, so each constant is one
 * shared instance that callers reference directly.
 */
public interface ZRAgentErrorCodes {
	ZRAgentErrorCode ERROR_DURING_DESERIALIZATION = new ZRAgentErrorCode(7211, "ERROR_DURING_DESERIALIZATION", "zrop.error.during.deserialization", 400);

	ZRAgentErrorCode CANNOT_INSTANTIATE_TASKOBJECT = new ZRAgentErrorCode(7212, "CANNOT_INSTANTIATE_TASKOBJECT", "zrop.error.during.taskobject", 400);

	ZRAgentErrorCode ERROR_DURING_SERIALIZATION = new ZRAgentErrorCode(7213, "ERROR_DURING_SERIALIZATION", "zrop.error.during.serialization", 400);

	ZRAgentErrorCode ILLEGAL_ARGUMENT_PASSED = new ZRAgentErrorCode(7214, "ILLEGAL_ARGUMENT_PASSED", "zrop.illegal.argument.passed", 400);

	ZRAgentErrorCode INVALID_HANDLER = new ZRAgentErrorCode(7215, "INVALID_HANDLER", "zrpt.invalid.handler.passed", 400);

	/**
	 * This is the fallback in UploadWebFileTask both for a connector exception that carries no
	 * error code and for any other unexpected exception.
	 */
	ZRAgentErrorCode UNKNOWN_ERROR = new ZRAgentErrorCode(7216, "UNKNOWN_ERROR", "zrpt.unknown.js.error", 400);

	ZRAgentErrorCode HANDLER_CLASS_INITIALIZATION_ERROR = new ZRAgentErrorCode(7217, "HANDLER_CLASS_INITIALIZATION_ERROR", "zrpt.class.initializaation.error", 400);

	ZRAgentErrorCode INITIAL_PROPS_NULL = new ZRAgentErrorCode(7218, "INITIAL_PROPS_NULL", "zrpt.initial.props.null", 400);

	ZRAgentErrorCode INVALID_PARAMS = new ZRAgentErrorCode(7219, "INVALID_PARAMS", "zrpt.invalid.params", 400);

	ZRAgentErrorCode CSV_UPLOAD_ERROR = new ZRAgentErrorCode(7220, "CSV_UPLOAD_ERROR", "zrpt.file.upload.error", 400);

	ZRAgentErrorCode CSV_FILE_CREATION_ERROR = new ZRAgentErrorCode(7221, "CSV_FILE_CREATION_ERROR", "zrpt.file.creation.error", 400);

	ZRAgentErrorCode ERROR_REACHING_AGENT = new ZRAgentErrorCode(7222, "ERROR_REACHING_AGENT", "zrpt.error.reaching.agent", 400);

	ZRAgentErrorCode CLASS_NOT_FOUND = new ZRAgentErrorCode(7223, "CLASS_NOT_FOUND", "zrpt.error.classnotfound.agent", 400);

	ZRAgentErrorCode NO_TABLES_FOUND = new ZRAgentErrorCode(7224, "NO_TABLES_FOUND", "zrpt.databasedataerr.notable.indatasource", 400);
	
	/**
	 * The numbers are not kept in declaration order: 7228 sits between 7224 and 7225.
	 */
	ZRAgentErrorCode NO_COLUMNS_FOUND = new ZRAgentErrorCode(7228, "NO_COLUMNS_FOUND", "zrpt.databasedataerr.nocolumn.indatasource", 400);

	ZRAgentErrorCode JSONPARSED_TABLE_NOTFOUND = new ZRAgentErrorCode(7225, "JSONPARSED_TABLE_NOTFOUND", "zrpt.databasedataerr.js.parsedtable.notfound", 400);

	ZRAgentErrorCode THIRDPARTY_CONNECTIVITY_ERROR = new ZRAgentErrorCode(7226, "THIRDPARTY_CONNECTIVITY_ERROR", "zrpt.thirdparty.connectivity.error", 400);
	
	ZRAgentErrorCode TUNNEL_ERROR = new ZRAgentErrorCode(7227, "TUNNEL_ERROR", "zrpt.sshext_error", 400);

	ZRAgentErrorCode TOKEN_NOT_FOUND = new ZRAgentErrorCode(7228, "TOKEN_NOT_FOUND", "zrpt.databasedataerr.token.not.found", 400);

	ZRAgentErrorCode THIRDPARTY_FILE_NOTFOUND = new ZRAgentErrorCode(7229, "THIRDPARTY_FILE_NOTFOUND", "zrpt.thirdparty.file.not.found", 400);

	/**
	 * The name string passed here, ERROR_DURING_GETINDICES, differs from the field name
	 * GET_INDICES_ERROR.
	 */
	ZRAgentErrorCode GET_INDICES_ERROR = new ZRAgentErrorCode(7230, "ERROR_DURING_GETINDICES", "zrpt.elasticsearch.import.js.getindices.error", 400);

	/**
	 * As above, the name string ERROR_DURING_GETTING_JSONRESPONSE does not match the field name.
	 */
	ZRAgentErrorCode GET_JSON_RESPONSE_ERROR = new ZRAgentErrorCode(7231, "ERROR_DURING_GETTING_JSONRESPONSE", "zrpt.elasticsearch.import.js.getjsonresponse.error", 400);

	ZRAgentErrorCode UNABLE_TO_DETECT_FILETYPE = new ZRAgentErrorCode(7232, "UNABLE_TO_DETECT_FILETYPE", "zrpt.javaerr.import.js.filetype.detect.error", 400);

	ZRAgentErrorCode SOURCE_FILE_NOT_FOUND = new ZRAgentErrorCode(7233, "SOURCE_FILE_NOT_FOUND", "zrpt.javaerr.import.js.source.file.not.found", 400);

	/**
	 * The highest number in the list.
	 */
	ZRAgentErrorCode FILETYPE_MISMATCHED =  new  ZRAgentErrorCode(7234, "FILETYPE_MISMATCHED",  "zrpt.javaerr.import.js.file.type.mismatched", 400);

}
