/*
 * Holds the web connector's fixed list of errors, each a ZWebConnectorErrorCode built from a
 * numeric code, a name, a message key and an HTTP status. Interface fields are implicitly public
 * static final, and they are created in textual order when the interface is first initialised.
 * Each construction registers the new instance in ZWebConnectorErrorCode's static maps under its
 * numeric code, so a new entry needs an unused number or a SEVERE log appears at load. Names and
 * message keys may repeat without that log.
 */
package com.zoho.web.error;

public interface ZWebConnectorError 
{
	
    /**
     * 7200 and 7201 share the JSON parser-failure message key with JSON_PARSER_FAILED (7206), and
     * only the code and name tell the three apart.
     */
    public static final ZWebConnectorErrorCode NON_STREAMABLE_JSON = new ZWebConnectorErrorCode(7200,"NON_STREAMABLE_JSON","zrpt.javaerr.import.json_parser_failed",400);
    public static final ZWebConnectorErrorCode NON_STREAMABLE_JSON_DUE_TO_NEW_COLUMN = new ZWebConnectorErrorCode(7201,"NON_STREAMABLE_JSON_DUE_TO_NEW_COLUMN","zrpt.javaerr.import.json_parser_failed",400);
	//XML Error Codes  
    public static final ZWebConnectorErrorCode XML_PARSER_FAILED = new ZWebConnectorErrorCode(7202,"IMPORT_XML_PARSER_FAIL","zrpt.javaerr.import.xml_parser_failed",400);	
    /**
     * The numbering jumps from 7202 to 7204, so 7203 is not assigned in this list.
     */
    public static final ZWebConnectorErrorCode FILE_EMPTY = new ZWebConnectorErrorCode(7204,"IMPORT_FILE_EMPTY","zrpt.javaerr.import.import_file_empty",400);
    public static final ZWebConnectorErrorCode EMPTY_FILE_NAME = new ZWebConnectorErrorCode(7205,"EMPTY_FILE_NAME","zrpt.javaerr.import.import_file_notspecified",400);
	//JSON Error Codes
    public static final ZWebConnectorErrorCode JSON_PARSER_FAILED = new ZWebConnectorErrorCode(7206,"IMPORT_JSON_PARSER_FAIL","zrpt.javaerr.import.json_parser_failed",400);
    // Generic Parse Error Codes
    public static final ZWebConnectorErrorCode FILE_EXCEEDS_IMPORT_LINES = new ZWebConnectorErrorCode(7207,"IMPORT_FILE_EXCEEDS_LINES","zrpt.javaerr.import.maximport",400);
    public static final ZWebConnectorErrorCode NUMBER_OF_FIELDS_EXCEEDS_SIZE = new ZWebConnectorErrorCode(7208,"IMPORT_FILE_NUMBER_OF_FIELDS_EXCEEDS_SIZE","zrpt.javaerr.import.number_of_fields_exceeds_size",400);
    public static final ZWebConnectorErrorCode FILE_EXCEEDS_SIZE_WEB = new ZWebConnectorErrorCode(7209,"FILE_EXCEEDS_SIZE_WEB","zrpt.javaerr.import.file_exceeds_size_web",400);
    public static final ZWebConnectorErrorCode JSON_FILE_SIZE_EXCEEDS = new ZWebConnectorErrorCode(7210,"JSON_FILE_SIZE_EXCEEDS","zrpt.javaerr.import.json_filesize_exceeds",400);

    //WEBBASED ERROR CODES
    public static final ZWebConnectorErrorCode INVALID_NEXT_PAGE_URL_PATH = new ZWebConnectorErrorCode(7211,"INVALID_NEXT_PAGE_URL_PATH","zrpt.javaerr.import.invalid_next_page_url_path",400);
    /**
     * INVALID_URL (7212) and URL_UNKNOWN_ERROR (7217) both carry the invalid_url message key.
     */
    public static final ZWebConnectorErrorCode INVALID_URL = new ZWebConnectorErrorCode(7212,"INVALID_MALFORMED_URL","zrpt.javaerr.import.invalid_url",400);
    /**
     * UNKNOWN_HOST (7213) and URL_COMMUNICATION_FAILURE_UNKNOWNHOST (7231) share one message key
     * but have different names, so equals treats them as different errors.
     */
    public static final ZWebConnectorErrorCode UNKNOWN_HOST = new ZWebConnectorErrorCode(7213,"URL_COMMUNICATION_FAILURE_UNKNOWNHOST","zrpt.javaerr.import.url_communication_failure_unknownhost",400);
    public static final ZWebConnectorErrorCode RESOURCE_NOT_FOUND = new ZWebConnectorErrorCode(7214,"RESOURCE_NOT_FOUND","zrpt.javaerr.import.resource_not_found",400);
    public static final ZWebConnectorErrorCode URL_CONNECTION_TIMEOUT = new ZWebConnectorErrorCode(7215,"URL_CONNECTION_TIMEOUT","zrpt.javaerr.import.connection_time_out",400);
    public static final ZWebConnectorErrorCode URL_THROW_500_ERROR = new ZWebConnectorErrorCode(7216,"URL_THROW_500_ERROR","zrpt.javaerr.import.url_throw_500_error",400);
    public static final ZWebConnectorErrorCode URL_UNKNOWN_ERROR = new ZWebConnectorErrorCode(7217,"URL_UNKNOWN_ERROR","zrpt.javaerr.import.invalid_url",400);
    public static final ZWebConnectorErrorCode NON_200_STATUS_CODE_ERROR = new ZWebConnectorErrorCode(7218,"NON_200_STATUS_CODE_ERROR","zrpt.javaerr.import.non_200_error_code",400);
    /**
     * 7219 to 7222 are the only entries with HTTP status 401, and every other entry here uses 400.
     */
    public static final ZWebConnectorErrorCode INVALID_CREDENTIAL = new ZWebConnectorErrorCode(7219,"INVALID_USERNAME_AND_PASSWORD","zrpt.javaerr.import.invalid_credential",401);
    public static final ZWebConnectorErrorCode UNAUTHORIZED_ACCESS = new ZWebConnectorErrorCode(7220,"IMPORT_UNAUTHORIZED_ACCESS_ERROR","zrpt.javaerr.import.unauthorized_access",401);
    public static final ZWebConnectorErrorCode INVALID_CREDENTIAL_DIGEST = new ZWebConnectorErrorCode(7221,"INVALID_CREDENTIAL_DIGEST","zrpt.javaerr.import.invalid_credential_digest",401);
    public static final ZWebConnectorErrorCode UNAUTHORIZED_ACCESS_DIGEST = new ZWebConnectorErrorCode(7222,"UNAUTHORIZED_ACCESS_DIGEST","zrpt.javaerr.import.unauthorized_access_digest",401);
    /**
     * PAGINATION_REQUEST_COUNT_EXCEEDED (7223) and PAGINATION_REQ_COUNT_EXCEED (7230) share a
     * message key but differ in code and name. Code that throws and code that checks by equals or
     * getErrorCode need to use the same one.
     */
    public static final ZWebConnectorErrorCode PAGINATION_REQUEST_COUNT_EXCEEDED = new ZWebConnectorErrorCode(7223,"PAGINATION_REQUEST_COUNT_EXCEEDED","zrpt.javaerr.import.pagination_req_count_exceed",400);

    /**
     * The WEB_OAUTH entries take their message keys from a separate prefix from the import errors
     * above, but they still use the 72xx numbering.
     */
    public static final ZWebConnectorErrorCode WEB_OAUTH_INVALID_REFRESHTOKEN_URL = new ZWebConnectorErrorCode(7224, "WEB_OAUTH_INVALID_REFRESHTOKEN_URL", "zrpt.weboautherr.refreshtokenurl.invalid", 400);
    public static final ZWebConnectorErrorCode WEB_OAUTH_INVALID_CODE = new ZWebConnectorErrorCode(7225, "WEB_OAUTH_INVALID_CODE", "zrpt.weboautherr.code.js.invalid", 400);
    public static final ZWebConnectorErrorCode WEB_OAUTH_CLIENT_INVALID = new ZWebConnectorErrorCode(7226, "WEB_OAUTH_CLIENT_INVALID", "zrpt.weboautherr.client.invalid", 400);
    public static final ZWebConnectorErrorCode WEB_OAUTH_INVALID_CREDENTIALS = new ZWebConnectorErrorCode(7227, "WEB_OAUTH_INVALID_CREDENTIALS", "zrpt.weboautherr.credential.invalid", 400);
    public static final ZWebConnectorErrorCode WEB_OAUTH_CONNECTION_TIMEOUT = new ZWebConnectorErrorCode(7228, "WEB_OAUTH_CONNECTION_TIMEOUT", "zrpt.weboautherr.unknownhost", 400);
    public static final ZWebConnectorErrorCode WEB_OAUTH_INVALID_ACCESSTOKEN_URL = new ZWebConnectorErrorCode(7229, "WEB_OAUTH_INVALID_ACCESSTOKEN_URL", "zrpt.weboautherr.accesstokenurl.invalid", 400);
	public static final ZWebConnectorErrorCode PAGINATION_REQ_COUNT_EXCEED = new ZWebConnectorErrorCode(7230,"PAGINATION_REQ_COUNT_EXCEED","zrpt.javaerr.import.pagination_req_count_exceed",400);
    /**
     * 7231 is the highest code assigned, so a new entry would take 7232 unless a gap such as 7203
     * is used.
     */
    public static final ZWebConnectorErrorCode URL_COMMUNICATION_FAILURE_UNKNOWNHOST = new ZWebConnectorErrorCode(7231,"IMPORT_URL_COMMUNICATION_FAILURE","zrpt.javaerr.import.url_communication_failure_unknownhost",400);

    
    
}
