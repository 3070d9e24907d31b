/*
 * Shared string constants for the web data source: JSON key names for the request, pagination and
 * authentication settings of a source, plus one relative directory path.
 */
package com.zoho.agent.datasource.web;

public interface WebConstants 
{
	/** WebDataSource Keys */
	public static final String WEBDATASOURCE = "WEBDATASOURCE";
	
	/**
	 * Unlike the others this is a path, not a key; being relative, it resolves against the process
	 * working directory.
	 */
	public static final String FILEPATH = "./files/";
	/**
	 * Keys describing the request itself: target URL, method, extra parameters, payload, timeout
	 * and scheduling flags.
	 */
	public static final String FILETYPE = "FILETYPE";
	public static final String ALLOWEDNODES = "ALLOWEDNODES";
	public static final String URLIMPORTTIME = "URLIMPORTTIME";
	public static final String URLTIMEOUT = "URLTIMEOUT";
	public static final String ISSCHEDULE = "ISSCHEDULE";
	public static final String OBJID = "OBJID";
	public static final String URL = "URL";
	public static final String URLMETHOD = "URLMETHOD";
	public static final String ADDITIONALPARAMS = "ADDITIONALPARAMS";
	public static final String PAYLOAD = "PAYLOAD";
	
	/**
	 * Keys for paging through results, such as the parameter names and values for page, offset and
	 * limit, and the path to the next page.
	 */
	public static final String PAGINATIONDETAILS = "PAGINATIONDETAILS";
	public static final String GETMAXREQCOUNTFORPAGINATION = "GETMAXREQCOUNTFORPAGINATION";
	public static final String NEXTPAGEPATH = "NEXTPAGEPATH";
	public static final String TYPE = "TYPE";
	public static final String PAGEPARAMETERNAME = "PAGEPARAMETERNAME";
	public static final String INITIALVALUE = "INITIALVALUE";
	public static final String NUMBEROFREQUEST = "NUMBEROFREQUEST";
	public static final String OFFSETPARAMETERNAME = "OFFSETPARAMETERNAME";
	public static final String LIMITPARAMETERNAME = "LIMITPARAMETERNAME";
	public static final String LIMITPARAMETERVALUE = "LIMITPARAMETERVALUE";
	public static final String URLPROPERTYPATH = "URLPROPERTYPATH";
	
	/**
	 * Keys choosing the authentication scheme; the groups below hold the fields each scheme needs.
	 */
	public static final String AUTHTYPE = "AUTHTYPE";
	public static final String AUTHENTICATION = "AUTHENTICATION";
	
	/**
	 * Plain and digest user name and password fields.
	 */
	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String DIGESTUSERNAME = "DIGESTUSERNAME";
	public static final String DIGESTPASSWORD = "DIGESTPASSWORD";
	
	/**
	 * Fields for signing requests with AWS keys, region, service name and an optional session
	 * token.
	 */
	public static final String AWSACCESSKEY = "AWSACCESSKEY";
	public static final String AWSSECRETKEY = "AWSSECRETKEY";
	public static final String SERVICENAME = "SERVICENAME";
	public static final String AWSREGION = "AWSREGION";
	public static final String AWSSESSIONTOKEN = "AWSSESSIONTOKEN";
	
	/**
	 * Hawk identifier, key and algorithm.
	 */
	public static final String HAWKID = "HAWKID";
	public static final String HAWKKEY = "HAWKKEY";
	public static final String HAWKALGORITHM = "HAWKALGORITHM";
	
	/**
	 * Consumer key and secret, token and token secret, with where to place the token and its
	 * prefix.
	 */
	public static final String CONSUMERKEY = "CONSUMERKEY";
	public static final String CONSUMERSECRET = "CONSUMERSECRET";
	public static final String TOKENPREFIX = "TOKENPREFIX";
	public static final String APPENDTOKENIN = "APPENDTOKENIN";
	public static final String ACCESSTOKEN = "ACCESSTOKEN";
	public static final String TOKENSECRET = "TOKENSECRET";
	public static final String OAUTHDOMAINS = "OAUTHDOMAINS";
	
	/**
	 * Keys for obtaining tokens with a client id and secret: grant type, access and refresh token
	 * URLs, scope, client credentials and expiry.
	 */
	public static final String CLIENTID = "CLIENTID";
	public static final String CLIENTSECRET = "CLIENTSECRET";
	public static final String GRANTTYPE = "GRANTTYPE";
	public static final String ACCESSTOKENURL = "ACCESSTOKENURL";
	public static final String REFRESHTOKENURL = "REFRESHTOKENURL";
	public static final String SCOPE = "SCOPE";
	public static final String CLIENTCREDENTIALS = "CLIENTCREDENTIALS";
	public static final String EXPIRYTIME = "EXPIRYTIME";
	
	public static final String EXTRAPARAMINBODY = "EXTRAPARAMINBODY";
	
	public static final String CLIENTAUTHTYPE = "CLIENTAUTHTYPE";
	public static final String EXTRAPARAM = "EXTRAPARAM";
	public static final String REFRESHTOKEN = "REFRESHTOKEN";
	public static final String DISPLAYHEADERS = "DISPLAYHEADERS";
	public static final String JSONNODES = "JSONNODES";
}
