/*
 * Reads one web data source's JSON settings and turns them into typed values and into the
 * connection, authentication, pagination, payload and file-conversion objects a web import needs.
 * Most getters catch JSONException, log it at SEVERE and return null, false or 0 instead of
 * throwing, so callers must check for these fallbacks. getConnectionObject and
 * getPaginationURLConnection build a connection from getParameters or getParametersForPagination,
 * getAuthenticationObject, the file type and timeouts read from AgentConfigCache. Code in this
 * class only reads the JSON object it holds.
 */
package com.zoho.agent.datasource.web;

import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.url.connection.ZAURLConnectionSettings;
import com.zoho.web.authentication.ZWebAWSAuth;
import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.authentication.ZWebBasicAuth;
import com.zoho.web.authentication.ZWebDigestAuth;
import com.zoho.web.authentication.ZWebHawkAuth;
import com.zoho.web.authentication.ZWebOAuth1Auth;
import com.zoho.web.authentication.ZWebOAuth2Auth;
import com.zoho.web.connection.ZWebDefaultURLConnection;
import com.zoho.web.connection.ZWebPaginationURLConnection;
import com.zoho.web.connection.ZWebURLConnection;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.parameter.ZWebPaginationParameter;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;
import com.zoho.web.webimport.ZWebFileUtil;

import java.io.File;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebModule {
	/**
	 * Same text as the prefix getImportParams filters on, but that method uses its own literal, so
	 * changing this constant does not change the filter.
	 */
	public static final String ZOHO = "ZOHO_";
	private static final Logger LOGGER = Logger.getLogger(WebModule.class.getName());
	/**
	 * Every getter reads this object again on each call, so later changes made to it by its owner
	 * show up in later results.
	 */
	private final JSONObject dataSourceJsonObject;

	public WebModule(JSONObject dataSourceJsonObject) {
		this.dataSourceJsonObject = dataSourceJsonObject;
	}

	/**
	 * Package-private twin of getDataSourceJsonObject; both return the same object.
	 */
	JSONObject getJsonObject() {
		return dataSourceJsonObject;
	}

	public JSONObject getDataSourceJsonObject() {
		return dataSourceJsonObject;
	}

	/**
	 * Only the data folder plus a trailing separator, so callers can append a file name directly.
	 */
	public String getFilepath() {
		return AgentConstants.DATA_FOLDER_PATH + File.separator;
	}

	/**
	 * A missing key gives null after logging, not an exception.
	 */
	public String getTableNameInReports() {
		try {
			return dataSourceJsonObject.getString("REPORTSTABLENAME");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting REPORTSTABLENAME ::: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Three outcomes: false when the key is absent, the stored value when it reads as a boolean,
	 * and null when it is present but unreadable, for example "ISSCHEDULE":"yes".
	 */
	public Boolean getIsSchedule() {
		try {
			if (dataSourceJsonObject.has("ISSCHEDULE")) {
				return dataSourceJsonObject.getBoolean("ISSCHEDULE");
			} else {
				return false;
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting IS_SCHEDULE ::: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Unlike getIsSchedule this returns a primitive, so an absent key and an unreadable value both
	 * come out as false.
	 */
	public boolean getCanAddNewColumn() {
		try {
			if (!dataSourceJsonObject.has("CANADDNEWCOLUMN")) {
				return false;
			}
			return dataSourceJsonObject.getBoolean("CANADDNEWCOLUMN");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting CANADDNEWCOLUMN ::: ", e.getMessage());
			return false;
		}

	}

	public String getImportType() {
		try {
			return dataSourceJsonObject.getString("ZOHO_IMPORT_TYPE");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Import Type ::: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Builds the import parameter map in two passes: first every top-level key with the prefix is
	 * copied as text, then a few non-prefixed keys are added under prefixed names. Any exception
	 * discards the partial map and returns null.
	 */
	public Map<String, String> getImportParams() {
		Map<String, String> importParams = new HashMap<String, String>();
		Iterator<String> it = dataSourceJsonObject.keys();
		try {
			while (it.hasNext()) {
				String key = it.next();
				// optString turns non-string values into text, so a stored number 5 is added as
				// "5".
				String value = dataSourceJsonObject.optString(key);
				if (value != null && key.startsWith("ZOHO_")) {
					importParams.put(key, value);
				}
			}
			// An empty MATCHINGCOLS string adds nothing, so ZOHO_MATCHING_COLUMNS appears only
			// when columns are listed.
			if (dataSourceJsonObject.has("MATCHINGCOLS") && dataSourceJsonObject.get("MATCHINGCOLS") != null && !"".equals(dataSourceJsonObject.get("MATCHINGCOLS"))) {
				importParams.put("ZOHO_MATCHING_COLUMNS", dataSourceJsonObject.getString("MATCHINGCOLS"));
			}

			if (dataSourceJsonObject.has("CANADDNEWCOLUMN") && dataSourceJsonObject.get("CANADDNEWCOLUMN") != null)
				importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN", dataSourceJsonObject.getString("CANADDNEWCOLUMN"));

			if (dataSourceJsonObject.has("FIRSTROWISFIELDS") && dataSourceJsonObject.get("FIRSTROWISFIELDS") != null)
				importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS", dataSourceJsonObject.getString("FIRSTROWISFIELDS"));

			// Runs after the copy loop, so the URL-encoded value replaces the raw copy stored
			// under the same key; for example "a b" ends up as "a+b".
			if (dataSourceJsonObject.has("ZOHO_LOCAL_TABLE_CONFIG") && dataSourceJsonObject.getString("ZOHO_LOCAL_TABLE_CONFIG") != null)
				importParams.put("ZOHO_LOCAL_TABLE_CONFIG", URLEncoder.encode(dataSourceJsonObject.getString("ZOHO_LOCAL_TABLE_CONFIG"), "UTF-8"));

			return importParams;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting ImportParams ::: ", e.getMessage());
		}
		return null;
	}

	public Long getObjId() {
		try {
			return dataSourceJsonObject.getLong("OBJID");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OBJID ::: ", e.getMessage());
			return null;
		}
	}

	public String getURL() {
		try {
			return dataSourceJsonObject.getString("URL");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting URL ::: ", e.getMessage());
			return null;
		}
	}

	/**
	 * When ADDITIONALPARAMS has rows, the method comes from the first row instead of URLMETHOD;
	 * for example [["page","1","q","GET"]] yields "GET" even if URLMETHOD is "POST".
	 */
	public String getUrlMethod() {
		try {
			if (getAdditionalParams() != null && !getAdditionalParams().isEmpty()) {
				return getURLMethodFromParams(getAdditionalParams());
			} else {
				return dataSourceJsonObject.getString("URLMETHOD");
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting URL Method ::: ", e.getMessage());
			return null;
		}
	}

	/**
	 * This value is used as the key into ZWebFileUtil.FILE_TYPE_MAP and compared with "JSON" and
	 * "XML" elsewhere in this class.
	 */
	public String getFileType() {
		try {
			return dataSourceJsonObject.getString("FILETYPE");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting FileType ::: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Parameters for the first request. When pagination is active, the row list is handed to
	 * setFirstPageParameter, and since it is the same list object, anything added to it is
	 * included in the result. The method comes from getUrlMethod, and any exception gives null.
	 */
	public ZWebURLParameter[] getParameters() {
		try {
			ArrayList<Object[]> additionalParams = getAdditionalParams();
			ZWebPaginationParameter paginationObject = getWebPaginationObject();
			if (paginationObject != null) {
				// Gives the pagination object a list to work on when ADDITIONALPARAMS is absent or
				// empty; if the list is still empty afterwards, null is returned.
				if (additionalParams == null)
					additionalParams = new ArrayList<>();
				paginationObject.setFirstPageParameter(additionalParams);
			}
			if (additionalParams == null || additionalParams.size() == 0) {
				return null;
			}
			return ZWebURLParameter.getURLParamListAsObjectArray(additionalParams, getUrlMethod());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred while getting URL Parameters ::: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Unlike getParameters, this skips first-page pagination parameters and passes the row list on
	 * even when it is null; getPaginationURLConnection uses it.
	 */
	public ZWebURLParameter[] getParametersForPagination() {
		try {
			ArrayList<Object[]> additionalParams = getAdditionalParams();
			return ZWebURLParameter.getURLParamListAsObjectArray(additionalParams, getUrlMethod());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred while getting Pagination Parameters ::: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Each ADDITIONALPARAMS element must itself be an array of at most five values, and each
	 * becomes a five-slot row of strings with unused slots left null; for example ["id","7"]
	 * becomes {"id","7",null,null,null}.
	 */
	public ArrayList<Object[]> getAdditionalParams() {
		try {
			if(!dataSourceJsonObject.has("ADDITIONALPARAMS")){
				return null;
			}
			JSONArray params = dataSourceJsonObject.getJSONArray("ADDITIONALPARAMS");
			ArrayList<Object[]> additionalParams = new ArrayList<Object[]>();
			// An empty array returns null, the same as a missing key, so callers cannot tell the
			// two apart.
			if (params == null || params.length() == 0)
				return null;
			for (int i = 0; i < params.length(); i++) {
				JSONArray paramsJSONArray = (JSONArray) params.get(i);
				Object[] addParams = new Object[5];
				for (int j = 0; j < paramsJSONArray.length(); j++) {
					// toString turns any JSON value into text, so a numeric 7 is stored as "7".
					addParams[j] = paramsJSONArray.get(j).toString();
				}
				additionalParams.add(addParams);
			}
			return additionalParams;
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting AdditionalParams ::: ", e.getMessage());
			return null;
		}
	}

	/**
	 * AUTHTYPE must exist, because a missing one throws and ends in null. A value of 0, or no
	 * AUTHENTICATION object, means no authentication. This reads URLMETHOD directly rather than
	 * calling getUrlMethod, so a method taken from the parameter rows does not reach the
	 * authenticator. Any field missing from the nested object makes the whole result null.
	 */
	public ZWebAuthentication getAuthenticationObject() {
		try {
			int authType = dataSourceJsonObject.getInt("AUTHTYPE");
			if (authType == 0 || !dataSourceJsonObject.has("AUTHENTICATION")) {
				return null;
			} else {
				String url = dataSourceJsonObject.getString("URL");
				String urlMethod = dataSourceJsonObject.getString("URLMETHOD");
				JSONObject authentication = dataSourceJsonObject.getJSONObject("AUTHENTICATION");
				ZWebAuthentication auth = null;
				// Each case builds one authenticator class from fields of the nested
				// AUTHENTICATION object; values other than 1 to 6 match no case and return null,
				// the same as having no authentication.
				switch (authType) {
				case 1:
					auth = (authentication.getString("USERNAME") != null && authentication.getString("PASSWORD") != null)
							? new ZWebBasicAuth(url, urlMethod, authentication.getString("USERNAME"), authentication.getString("PASSWORD")) : null;
					break;
				case 2:
					auth = new ZWebOAuth1Auth(url, urlMethod, authentication.getString("CONSUMERKEY"), authentication.getString("CONSUMERSECRET"), authentication.getString("TOKENPREFIX"), authentication.getInt("APPENDTOKENIN"), authentication.getString("ACCESSTOKEN"), authentication.getString("TOKENSECRET"));
					break;
				case 3:
					// split(",") does not trim, so "a.com, b.com" gives "a.com" and " b.com" with
					// a leading space.
					String oauthDomain = authentication.getString("OAUTHDOMAINS");
					String[] OAuthDomain = oauthDomain.split(",");
					// Uses the connection settings from getURLConnectionSettings, a new instance
					// on each call.
					auth = new ZWebOAuth2Auth(url, urlMethod, authentication.getString("CLIENTID"), authentication.getString("CLIENTSECRET"), authentication.getInt("GRANTTYPE"), authentication.getString("ACCESSTOKENURL"),
							authentication.getString("REFRESHTOKENURL"), authentication.getString("SCOPE"), authentication.getString("TOKENPREFIX"), authentication.getInt("APPENDTOKENIN"), authentication.getInt("CLIENTCREDENTIALS"), authentication.getString("ACCESSTOKEN"),
							authentication.getString("TOKENSECRET"), authentication.getString("USERNAME"), authentication.getString("PASSWORD"), authentication.getLong("EXPIRYTIME"), authentication.getBoolean("EXTRAPARAMINBODY"), OAuthDomain, getURLConnectionSettings());
					break;
				case 4:
					auth = (authentication.getString("DIGESTUSERNAME") != null && authentication.getString("DIGESTPASSWORD") != null)
							? new ZWebDigestAuth(url, urlMethod, authentication.getString("DIGESTUSERNAME"), authentication.getString("DIGESTPASSWORD"))
							: null;
					break;
				case 5:
					auth = new ZWebHawkAuth(url, urlMethod, authentication.getString("HAWKID"), authentication.getString("HAWKKEY"), authentication.getInt("HAWKALGORITHM"));
					break;
				case 6:
					auth = new ZWebAWSAuth(url, urlMethod, authentication.getString("AWSACCESSKEY"), authentication.getString("AWSSECRETKEY"), authentication.getString("SERVICENAME"), authentication.getString("AWSREGION"),
							authentication.getString("AWSSESSIONTOKEN"));
					break;
				}
				return auth;
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Authentication ::: ", e.getMessage());
			return null;
		}
	}

	/**
	 * This getter and the OAuth-named getters below read top-level keys of the data-source object,
	 * not the nested AUTHENTICATION object that getAuthenticationObject uses; a missing key gives
	 * null.
	 */
	public String getClientId() {
		try {
			return dataSourceJsonObject.getString("CLIENTID");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAUth Client ID ::: ", e.getMessage());
		}
		return null;
	}

	public String getClientSecret() {
		try {
			return dataSourceJsonObject.getString("CLIENTSECRET");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAUth Client Secret ::: ", e.getMessage());
		}
		return null;
	}

	/**
	 * A missing or non-integer value is logged and returned as 0, the same value a stored 0 gives.
	 */
	public int getClientAuthType() {
		try {
			return dataSourceJsonObject.getInt("CLIENTAUTHTYPE");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth client auth type ::: ", e.getMessage());
		}
		return 0;
	}

	/**
	 * Reads the key EXTRAPARAM; a missing key gives null, so unboxing the result into a boolean
	 * would throw.
	 */
	public Boolean getExtraPramInBody() {
		try {
			return dataSourceJsonObject.getBoolean("EXTRAPARAM");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth extra param in body ::: ", e.getMessage());
		}
		return null;
	}

	public String getScope() {
		try {
			return dataSourceJsonObject.getString("SCOPE");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth scope ::: ", e.getMessage());
		}
		return null;
	}

	public String getUserName() {
		try {
			return dataSourceJsonObject.getString("USERNAME");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth username ::: ", e.getMessage());
		}
		return null;
	}

	public String getPassword() {
		try {
			return dataSourceJsonObject.getString("PASSWORD");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth password ::: ", e.getMessage());
		}
		return null;
	}

	/**
	 * As with getClientAuthType, 0 stands for both a missing key and a stored 0.
	 */
	public int getOAuthGrantType() {
		try {
			return dataSourceJsonObject.getInt("GRANTTYPE");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth grant type ::: ", e.getMessage());
		}
		return 0;
	}

	public String getRefreshToken() {
		try {
			return dataSourceJsonObject.getString("REFRESHTOKEN");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth Refresh Token ::: ", e.getMessage());
		}
		return null;
	}

	public String getRefreshTokenURL() {
		try {
			return dataSourceJsonObject.getString("REFRESHTOKENURL");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth Refresh Token URL ::: ", e.getMessage());
		}
		return null;
	}

	public String getOauthDomains() {

		try {
			return dataSourceJsonObject.getString("OAUTHDOMAINS");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting OAuth Domains ::: ", e.getMessage());
		}
		return null;
	}

	/**
	 * Returns the raw PAYLOAD text, which getPayloadObject then parses as JSON.
	 */
	public String getPayloadDetails() {
		try {
			if (!dataSourceJsonObject.has("PAYLOAD"))
				return null;
			return dataSourceJsonObject.getString("PAYLOAD");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Payload ::: ", e.getMessage());
		}
		return null;
	}

	/**
	 * The payload string must itself be JSON text with an int TYPE and a string VALUE; for example
	 * {"TYPE":1,"VALUE":"a=b"} gives a ZWebPayload of 1 and "a=b". Text that is not valid JSON, or
	 * has a field missing, is logged and gives null.
	 */
	public ZWebPayload getPayloadObject() {
		try {
			String payloadDetails = getPayloadDetails();
			if (payloadDetails == null || payloadDetails.isEmpty())
				return null;
			JSONObject payloadJson = new JSONObject(payloadDetails);
			return new ZWebPayload(payloadJson.getInt("TYPE"), payloadJson.getString("VALUE"));
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while Constructing Payload Object ::: ", e.getMessage());
		}
		return null;
	}

	public ZWebPaginationParameter getWebPaginationObject() {
		try {
			if (!dataSourceJsonObject.has("PAGINATIONDETAILS"))
				return null;
			JSONObject paginationDetails = dataSourceJsonObject.getJSONObject("PAGINATIONDETAILS");

			// type -1 means pagination is turned off
			if (paginationDetails.getInt("TYPE") == -1) {
				return null;
			} else {
				// When pagination is on, both GETMAXREQCOUNTFORPAGINATION and NEXTPAGEPATH must
				// exist at the top level; if either is missing, null is returned and getParameters
				// then behaves as if pagination were off.
				int getMaxReqCountForPagination = dataSourceJsonObject.getInt("GETMAXREQCOUNTFORPAGINATION");
				String nextPagePath = dataSourceJsonObject.getString("NEXTPAGEPATH");
				return new ZWebPaginationParameter(paginationDetails, getMaxReqCountForPagination, nextPagePath);
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Pagination Details ::: ", e.getMessage());
		}
		return null;
	}

	/**
	 * Reads URLPROPERTYPATH from the nested details, unlike getWebPaginationObject, which takes
	 * NEXTPAGEPATH from the top-level object.
	 */
	public String getNextPagePathForPagination() {
		try {
			if (!dataSourceJsonObject.has("PAGINATIONDETAILS"))
				return null;
			JSONObject paginationDetails = dataSourceJsonObject.getJSONObject("PAGINATIONDETAILS");

			// only type 2 (next page URL) carries a property path
			if (paginationDetails.getInt("TYPE") == 2) {
				return paginationDetails.getString("URLPROPERTYPATH");
			} else {
				return null;
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Next Page Details ::: ", e.getMessage());
		}
		return null;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to it alter the data-source
	 * object.
	 */
	public JSONArray getRowHeadersForJSON() {
		try {
			if (!dataSourceJsonObject.has("DISPLAYHEADERS")) {
				return null;
			} else {
				JSONArray JSONHeaders = dataSourceJsonObject.getJSONArray("DISPLAYHEADERS");
				return JSONHeaders;
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting JSON headers ::: ", e.getMessage());
		}
		return null;
	}

	/**
	 * Like getRowHeadersForJSON, returns null when the key is absent and the stored array itself
	 * when present.
	 */
	public JSONArray getRowNodesForJSON() {
		try {
			if (!dataSourceJsonObject.has("JSONNODES")) {
				return null;
			} else {
				JSONArray JSONNodes = dataSourceJsonObject.getJSONArray("JSONNODES");
				return JSONNodes;
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting JSON nodes ::: ", e.getMessage());
		}
		return null;
	}

	/**
	 * PAGINATIONDETAILS is required here; a missing key, a TYPE outside 0 to 2 (including -1), a
	 * non-numeric URLTIMEOUT or URLIMPORTTIME, or a file type absent from FILE_TYPE_MAP all end in
	 * null. A missing LASTSYNCTIME is passed as 0.
	 */
	public ZWebURLConnection getPaginationURLConnection() {
		try {
			JSONObject paginationDetails = dataSourceJsonObject.getJSONObject("PAGINATIONDETAILS");
			switch (paginationDetails.getInt("TYPE")) {
			case 0: // page number
				// Page-number paging reads the parameter name, INITIALVALUE and NUMBEROFREQUEST
				// from the nested details, while the request cap comes from the top-level object.
				return new ZWebPaginationURLConnection(false, Integer.parseInt(AgentConfigCache.getConfigProperty("URLTIMEOUT")), getParametersForPagination(), getAuthenticationObject(), ZWebFileUtil.FILE_TYPE_MAP.get(getFileType()).intValue(), paginationDetails.getString("PAGEPARAMETERNAME"), paginationDetails.getInt("INITIALVALUE"), paginationDetails.getInt("NUMBEROFREQUEST"), dataSourceJsonObject.getInt("GETMAXREQCOUNTFORPAGINATION"), Long.parseLong(AgentConfigCache.getConfigProperty("URLIMPORTTIME")), dataSourceJsonObject.has("LASTSYNCTIME") ? dataSourceJsonObject.getLong("LASTSYNCTIME") : 0);
			case 1: // offset and limit
				// Adds the offset and limit parameter names and the fixed LIMITPARAMETERVALUE to
				// the arguments page-number paging uses.
				return new ZWebPaginationURLConnection(false, Integer.parseInt(AgentConfigCache.getConfigProperty("URLTIMEOUT")), getParametersForPagination(), getAuthenticationObject(), ZWebFileUtil.FILE_TYPE_MAP.get(getFileType()).intValue(), paginationDetails.getString("OFFSETPARAMETERNAME"), paginationDetails.getString("LIMITPARAMETERNAME"), paginationDetails.getInt("LIMITPARAMETERVALUE"), paginationDetails.getInt("INITIALVALUE"), paginationDetails.getInt("NUMBEROFREQUEST"), dataSourceJsonObject.getInt("GETMAXREQCOUNTFORPAGINATION"), Long.parseLong(AgentConfigCache.getConfigProperty("URLIMPORTTIME")), dataSourceJsonObject.has("LASTSYNCTIME") ? dataSourceJsonObject.getLong("LASTSYNCTIME") : 0);
			case 2: // next page URL
				// This constructor takes the parameters before the timeout, the reverse of the two
				// constructors above.
				return new ZWebPaginationURLConnection(false, getParametersForPagination(), Integer.parseInt(AgentConfigCache.getConfigProperty("URLTIMEOUT")), getAuthenticationObject(), ZWebFileUtil.FILE_TYPE_MAP.get(getFileType()).intValue(), paginationDetails.getString("URLPROPERTYPATH"), 0, dataSourceJsonObject.getInt("GETMAXREQCOUNTFORPAGINATION"), Long.parseLong(AgentConfigCache.getConfigProperty("URLIMPORTTIME")), dataSourceJsonObject.has("LASTSYNCTIME") ? dataSourceJsonObject.getLong("LASTSYNCTIME") : 0);
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Pagination URL Connection Details ::: ", e.getMessage());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred while Constructing Pagination URL Connection Object ::: ", e.getMessage());
		}
		return null;
	}

	/**
	 * Uses getParameters, so first-page pagination parameters are included; when there are no
	 * parameter rows at all, null is passed as the parameter array. Any failure, such as a
	 * non-numeric timeout setting, is logged and gives null.
	 */
	public ZWebURLConnection getConnectionObject() {
		try {
			return new ZWebDefaultURLConnection(false, getParameters(), Integer.parseInt(AgentConfigCache.getConfigProperty("URLTIMEOUT")), getAuthenticationObject(), Long.parseLong(AgentConfigCache.getConfigProperty("URLIMPORTTIME")), dataSourceJsonObject.has("LASTSYNCTIME") ? dataSourceJsonObject.getLong("LASTSYNCTIME") : 0);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred while Constructing Default URL Connection Object ::: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Same three outcomes as getIsSchedule: false when the key is absent, null when it is present
	 * but not a boolean.
	 */
	public Boolean getRetainColumns() {
		try {
			if (dataSourceJsonObject.has("RETAIN_COLNAMES")) {
				return dataSourceJsonObject.getBoolean("RETAIN_COLNAMES");
			} else {
				return false;
			}
		} catch (JSONException je) {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting RetainColumns ::: ", je.getMessage());
			return null;
		}
	}

	/**
	 * Only "JSON" and "XML" get a converter, and the check is case-sensitive, so "json" returns
	 * null. A missing FILETYPE makes getFileType return null, and the resulting exception is
	 * logged and gives null. The size, column and line limits come from AgentConfigCache.
	 */
	public ZWebFileConversionMain getFileConversionObject() {
		try {
			if (!getFileType().equals("JSON") && !getFileType().equals("XML"))
				return null;
			return new ZWebFileConversionMain(Long.parseLong(AgentConfigCache.getConfigProperty("ALLOWEDSIZEFORCSVFILE")), Long.parseLong(AgentConfigCache.getConfigProperty("MAXSIZEFORJSONFILE")), Integer.parseInt(AgentConfigCache.getConfigProperty("MAXCOLUMNCOUNTFORJSON")), Long.parseLong(AgentConfigCache.getConfigProperty("MAXALLOWEDLINESFORJSON")));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred while Constructing File Conversion Object ::: ", e.getMessage());
			return null;
		}
	}

	/**
	 * Only the key's presence counts, so "ISFROMSCHEDULE":false still returns true.
	 */
	public boolean getIsFromScheduleCheck() {
		try {
			return dataSourceJsonObject.has("ISFROMSCHEDULE");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception Occurred while getting ISFROMSCHEDULE check ::: ", e.getMessage());
			return false;
		}
	}

	/**
	 * A missing key gives 0 rows to skip; a value that is not an integer is logged and also gives
	 * 0.
	 */
	public int getZohoSkipTopRows() {
		try {
			if (!dataSourceJsonObject.has("ZOHO_SKIPTOP")) {
				return 0;
			} else {
				return dataSourceJsonObject.getInt("ZOHO_SKIPTOP");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception Occurred while getting ZOHO_SKIPTOP Value ::: ", e.getMessage());
			return 0;
		}
	}

	/**
	 * Each call returns a new settings object whose validateUrl accepts any URL without throwing,
	 * whose needPrivateIpCheck returns false and whose getProxy returns null;
	 * getAuthenticationObject passes it to the OAuth2 authenticator.
	 */
	public ZAURLConnectionSettings getURLConnectionSettings() {
		return new ZAURLConnectionSettings() {

			@Override
			public void validateUrl(String requestTokenURL) throws Exception {
			}

			@Override
			public boolean needPrivateIpCheck() throws Exception {
				return false;
			}

			@Override
			public Proxy getProxy() throws Exception {
				return null;
			}
		};
	}

	/**
	 * Takes slot 3 of the first row; that row must have at least four values, because otherwise
	 * the slot is null and toString throws NullPointerException.
	 */
	public String getURLMethodFromParams(ArrayList<Object[]> additionalParams) {
		return additionalParams.get(0)[3].toString();
	}

}
