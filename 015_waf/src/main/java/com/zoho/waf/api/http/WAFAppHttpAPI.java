package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP API of the app: path (a literal path, or a pattern whose {name} segments are path parameters), method,
 * optional action parameter (name=value) that tells apart APIs sharing a path, allowed domains, the rules of its
 * query/body/common parameters, request headers and cookies, the response headers it sets and its protections.
 */
public class WAFAppHttpAPI extends WAFAppAPI {

	private static final Logger LOGGER = Logger.getLogger(WAFAppHttpAPI.class.getName());

	public static final String PATH = "PATH";
	public static final String IS_PATH_PATTERN = "IS_PATH_PATTERN";
	public static final String METHOD = "METHOD";
	public static final String ACTION_PARAM_NAME = "ACTION_PARAM_NAME";
	public static final String ACTION_PARAM_VALUE = "ACTION_PARAM_VALUE";
	public static final String DOMAIN = "DOMAIN";
	public static final String PARAM = "PARAM";
	public static final String REQUEST_HEADER = "REQUEST_HEADER";
	public static final String COOKIE = "COOKIE";
	public static final String SECURE_RESPONSE_HEADER = "SECURE_RESPONSE_HEADER";
	public static final String VALUE = "VALUE";
	public static final String LAST_DISCOVERED_TIME = "LAST_DISCOVERED_TIME";
	private static final String CONTENT_LENGTH = "Content-Length";
	private static final Pattern PATH_PARAM = Pattern.compile("\\{([A-Za-z][A-Za-z0-9_]*)\\}");

	private final String path;
	private final boolean pathPattern;
	private Pattern pathRegex;
	private final List<String> pathParamNames = new ArrayList<>();
	private final String method;
	private String actionParamName;
	private String actionParamValue;
	private Rule domainRule;
	private final HttpComponentRuleLookup queryParamRuleLookup = new HttpComponentRuleLookup(false);
	private final HttpComponentRuleLookup bodyParamRuleLookup = new HttpComponentRuleLookup(false);
	private final Map<String, WAFAppHttpAPIParam> commonParams = new LinkedHashMap<>();
	private final HttpComponentRuleLookup requestHeaderRuleLookup = new HttpComponentRuleLookup(true);
	private final HttpComponentRuleLookup cookieRuleLookup = new HttpComponentRuleLookup(false);
	private Map<String, String> secureResponseHeaders;
	private long lastDiscoveredTime = -1;

	public WAFAppHttpAPI(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
		this.path = data.getString(PATH);
		if (path == null) {
			LOGGER.log(Level.SEVERE, "Path of the http API \"{0}\" is missing", name);
			throw new APIException(APIErrorCode.ERROR_INVALID_API_CONFIGURATION);
		}
		this.pathPattern = WAFCommonUtil.toBoolean(data.get(IS_PATH_PATTERN));
		String configuredMethod = data.getString(METHOD);
		this.method = configuredMethod != null ? StringUtil.toUpperCase(configuredMethod) : null;
		this.actionParamName = data.getString(ACTION_PARAM_NAME);
		this.actionParamValue = data.getString(ACTION_PARAM_VALUE);
		initPathPattern();
		this.domainRule = WAFAgentRuleEngineManager.getInstance().getRuleInstance(null, data, DOMAIN, false);
		for (DataFormat paramData : children(data, PARAM)) {
			addParamRule(new WAFAppHttpAPIParam(app, paramData));
		}
		for (DataFormat headerData : children(data, REQUEST_HEADER)) {
			requestHeaderRuleLookup.add(new WAFAppHttpAPIRequestHeader(app, headerData));
		}
		for (DataFormat cookieData : children(data, COOKIE)) {
			cookieRuleLookup.add(new WAFAppHttpAPICookie(app, cookieData));
		}
		Collection<DataFormat> responseHeaders = children(data, SECURE_RESPONSE_HEADER);
		if (!responseHeaders.isEmpty()) {
			secureResponseHeaders = new LinkedHashMap<>();
			for (DataFormat headerData : responseHeaders) {
				secureResponseHeaders.put(headerData.getString(NAME), headerData.getString(VALUE));
			}
		}
		if (data.get(LAST_DISCOVERED_TIME) != null) {
			this.lastDiscoveredTime = WAFCommonUtil.toLong(data.get(LAST_DISCOVERED_TIME));
		}
	}

	/**
	 * An API discovered from a request that matched no configured API.
	 */
	public WAFAppHttpAPI(WAFApp app, String path, String method) throws APIException {
		super(app);
		this.path = path;
		this.pathPattern = false;
		this.method = method != null ? StringUtil.toUpperCase(method) : null;
		this.lastDiscoveredTime = System.currentTimeMillis();
		initPathPattern();
	}

	private static Collection<DataFormat> children(DataFormat data, String key) {
		Collection<DataFormat> children = data.getAllChildAsFormat(key);
		return children != null ? children : Collections.<DataFormat>emptyList();
	}

	private void initPathPattern() throws APIException {
		if (!pathPattern) {
			return;
		}
		StringBuilder regex = new StringBuilder();
		Matcher matcher = PATH_PARAM.matcher(path);
		int last = 0;
		while (matcher.find()) {
			regex.append(path, last, matcher.start()).append("([^/]+)");
			pathParamNames.add(matcher.group(1));
			last = matcher.end();
		}
		regex.append(path.substring(last));
		try {
			this.pathRegex = Pattern.compile(regex.toString());
		} catch (RuntimeException e) {
			LOGGER.log(Level.SEVERE, "Invalid path pattern of the http API: {0}", path);
			throw new APIException(APIErrorCode.ERROR_INVALID_API_CONFIGURATION, e);
		}
	}

	private void addParamRule(WAFAppHttpAPIParam param) {
		switch (param.getParamType()) {
			case QUERY:
				queryParamRuleLookup.add(param);
				break;
			case BODY:
				bodyParamRuleLookup.add(param);
				break;
			default:
				commonParams.put(param.getName(), param);
				break;
		}
	}

	@Override
	public APIDefinition.PROTOCOL getProtocol() {
		return APIDefinition.PROTOCOL.HTTP;
	}

	@Override
	public String getName() {
		return name != null ? name : (method != null ? method + " " : "") + path;
	}

	@Override
	public String getKey() {
		StringBuilder key = new StringBuilder();
		key.append(method != null ? method : "*").append(' ').append(path);
		if (actionParamName != null) {
			key.append('?').append(actionParamName).append('=').append(actionParamValue);
		}
		return key.toString();
	}

	/**
	 * A configured literal path matches before a path pattern (see WAFAppHttpAPIConfiguration).
	 */
	@Override
	public boolean isMatched(APIDefinition request) {
		if (method != null && !method.equalsIgnoreCase(request.getMethod())) {
			return false;
		}
		String requestPath = getRequestPath(request);
		if (requestPath == null) {
			return false;
		}
		if (pathPattern ? !pathRegex.matcher(requestPath).matches() : !path.equals(requestPath)) {
			return false;
		}
		if (actionParamName != null) {
			return actionParamValue == null ? request.getParameter(actionParamName) != null : actionParamValue.equals(request.getParameter(actionParamName));
		}
		return true;
	}

	@Override
	public Map<String, String[]> getPathParameters(APIDefinition request) {
		if (!pathPattern) {
			return Collections.emptyMap();
		}
		Matcher matcher = pathRegex.matcher(getRequestPath(request));
		if (!matcher.matches()) {
			return Collections.emptyMap();
		}
		Map<String, String[]> pathParams = new HashMap<>();
		for (int i = 0; i < pathParamNames.size(); i++) {
			pathParams.put(pathParamNames.get(i), new String[] { matcher.group(i + 1) });
		}
		return pathParams;
	}

	private static String getRequestPath(APIDefinition request) {
		return request instanceof HttpAPIDefinition ? ((HttpAPIDefinition) request).getPath() : request.getURI();
	}

	public String getPath() {
		return path;
	}

	public boolean isPathPattern() {
		return pathPattern;
	}

	public String getMethod() {
		return method;
	}

	public String getActionParamName() {
		return actionParamName;
	}

	public String getActionParamValue() {
		return actionParamValue;
	}

	/**
	 * The action parameter name and value only when the API is told apart by an action parameter value.
	 */
	public String getActualActionParamName() {
		return actionParamValue != null ? actionParamName : null;
	}

	public String getActualActionParamValue() {
		return actionParamName != null ? actionParamValue : null;
	}

	public Rule getDomainRule() {
		return domainRule;
	}

	public HttpComponentRuleLookup getQueryParamRuleLookup() {
		return queryParamRuleLookup;
	}

	public HttpComponentRuleLookup getBodyParamRuleLookup() {
		return bodyParamRuleLookup;
	}

	public HttpComponentRuleLookup getRequestHeaderRuleLookup() {
		return requestHeaderRuleLookup;
	}

	public HttpComponentRuleLookup getCookieRuleLookup() {
		return cookieRuleLookup;
	}

	public TreeSet<String> getMandatoryQueryParams() {
		return queryParamRuleLookup.getMandatoryNames();
	}

	public TreeSet<String> getMandatoryBodyParams() {
		return bodyParamRuleLookup.getMandatoryNames();
	}

	/**
	 * Rule of a parameter allowed in the query string or the body: the API's own, else the app's default parameter.
	 */
	public WAFAppHttpAPIParam getCommonParamRule(String paramName) {
		WAFAppHttpAPIParam param = commonParams.get(paramName);
		if (param == null && app != null) {
			param = app.getDefaultParameter(paramName);
		}
		return param;
	}

	public Map<String, WAFAppHttpAPIParam> getAggregatedCommonParamMap() {
		return commonParams;
	}

	public synchronized void addLearnedQueryParamRule(WAFAppHttpAPIParam learnedParam) {
		learnedParam.setParamType(WAFAppHttpAPIParam.TYPE.QUERY);
		queryParamRuleLookup.add(learnedParam);
	}

	public synchronized void addLearnedBodyParamRule(WAFAppHttpAPIParam learnedParam) {
		learnedParam.setParamType(WAFAppHttpAPIParam.TYPE.BODY);
		bodyParamRuleLookup.add(learnedParam);
	}

	public long getLastDiscoveredTime() {
		return lastDiscoveredTime;
	}

	public void setLastDiscoveredTime(long lastDiscoveredTime) {
		this.lastDiscoveredTime = lastDiscoveredTime;
	}

	public WAFAppHttpAPIParam getContentLengthRequestHeader() {
		return requestHeaderRuleLookup.getByName(CONTENT_LENGTH);
	}

	public Map<String, String> getSecureResponseHeaders() {
		return secureResponseHeaders;
	}

	public HttpAPIProtectionRule getRemoteIPProtectionRule() {
		return getProtectionRule(HttpAPIProtectionRule.API_PROTECTION_TYPE.REMOTE_IP_PROTECTION);
	}

	public HttpAPIProtectionRule getRateLimitProtectionRule() {
		return getProtectionRule(HttpAPIProtectionRule.API_PROTECTION_TYPE.RATE_LIMIT_PROTECTION);
	}

	public HttpAPIProtectionRule getCSRFfProtectionRule() {
		return getProtectionRule(HttpAPIProtectionRule.API_PROTECTION_TYPE.CSRF_PROTECTION);
	}

	public HttpAPIProtectionRule getFramingProtectionRule() {
		return getProtectionRule(HttpAPIProtectionRule.API_PROTECTION_TYPE.FRAMING_PROTECTION);
	}

	public HttpAPIProtectionRule getCORSProtectionRule() {
		return getProtectionRule(HttpAPIProtectionRule.API_PROTECTION_TYPE.CORS_PROTECTION);
	}

	public HttpAPIProtectionRule getHttpCacheProtectionRule() {
		return getProtectionRule(HttpAPIProtectionRule.API_PROTECTION_TYPE.HTTP_CACHE_PROTECTION);
	}

	public HttpAPIProtectionRule getCaptchaProtectionRule() {
		return getProtectionRule(HttpAPIProtectionRule.API_PROTECTION_TYPE.CAPTCHA_PROTECTION);
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put(PATH, path);
		if (pathPattern) {
			data.put(IS_PATH_PATTERN, true);
		}
		if (method != null) {
			data.put(METHOD, method);
		}
		if (actionParamName != null) {
			data.put(ACTION_PARAM_NAME, actionParamName);
		}
		if (actionParamValue != null) {
			data.put(ACTION_PARAM_VALUE, actionParamValue);
		}
		if (domainRule != null) {
			data.putChildViaFormat(DOMAIN, domainRule.getData(formatter));
		}
		Collection<DataFormat> params = new ArrayList<>();
		for (WAFAppHttpAPIParam param : queryParamRuleLookup.getRules()) {
			params.add(param.getData(formatter));
		}
		for (WAFAppHttpAPIParam param : bodyParamRuleLookup.getRules()) {
			params.add(param.getData(formatter));
		}
		for (WAFAppHttpAPIParam param : commonParams.values()) {
			params.add(param.getData(formatter));
		}
		if (!params.isEmpty()) {
			data.putChildViaFormat(PARAM, params);
		}
		putRules(data, REQUEST_HEADER, requestHeaderRuleLookup, formatter);
		putRules(data, COOKIE, cookieRuleLookup, formatter);
		if (secureResponseHeaders != null) {
			Collection<DataFormat> headers = new ArrayList<>();
			for (Map.Entry<String, String> header : secureResponseHeaders.entrySet()) {
				DataFormat headerData = formatter.newInstance();
				headerData.put(NAME, header.getKey());
				headerData.put(VALUE, header.getValue());
				headers.add(headerData);
			}
			data.putChildViaFormat(SECURE_RESPONSE_HEADER, headers);
		}
		if (lastDiscoveredTime != -1) {
			data.put(LAST_DISCOVERED_TIME, lastDiscoveredTime);
		}
		return data;
	}

	private static void putRules(DataFormat data, String key, HttpComponentRuleLookup lookup, FormatFactory formatter) {
		Collection<DataFormat> rules = new ArrayList<>();
		for (WAFAppHttpAPIParam rule : lookup.getRules()) {
			rules.add(rule.getData(formatter));
		}
		if (!rules.isEmpty()) {
			data.putChildViaFormat(key, rules);
		}
	}
}
