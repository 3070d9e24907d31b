package com.zoho.waf.api;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An API of the app as configured (or discovered): its identity, the protections it applies and the resources
 * (DB, disk files, other app APIs) it was seen to access. Protocol kinds: {@link WAFAppHttpAPI}.
 * <p>
 * A protection of the API is given either by the name of an app protection rule (e.g. "CSRF_PROTECTION": "csrf1")
 * or inline as a child record of that key.
 */
public abstract class WAFAppAPI implements DataFormattable {

	private static final Logger LOGGER = Logger.getLogger(WAFAppAPI.class.getName());

	public static final String API_ID = "API_ID";
	public static final String NAME = "NAME";
	public static final String PROTOCOL = "PROTOCOL";

	protected final WAFApp app;
	protected long apiId = -1;
	protected String name;
	private final Map<HttpAPIProtectionRule.API_PROTECTION_TYPE, HttpAPIProtectionRule> protectionRules = new EnumMap<>(HttpAPIProtectionRule.API_PROTECTION_TYPE.class);
	private final Map<HttpAPIProtectionRule.API_PROTECTION_TYPE, String> protectionRuleNames = new EnumMap<>(HttpAPIProtectionRule.API_PROTECTION_TYPE.class);
	private Set<String> dbResourceAccesses;
	private Set<String> diskFileResourceAccesses;
	private Set<String> appAPIResourceAccesses;

	protected WAFAppAPI(WAFApp app) {
		this.app = app;
	}

	protected WAFAppAPI(WAFApp app, DataFormat data) throws RuleException, APIException {
		this.app = app;
		if (data.get(API_ID) != null) {
			this.apiId = WAFCommonUtil.toLong(data.get(API_ID));
		}
		this.name = data.getString(NAME);
		for (HttpAPIProtectionRule.API_PROTECTION_TYPE type : HttpAPIProtectionRule.API_PROTECTION_TYPE.values()) {
			initProtectionRule(type, data);
		}
	}

	private void initProtectionRule(HttpAPIProtectionRule.API_PROTECTION_TYPE type, DataFormat data) throws RuleException, APIException {
		String ruleName = data.getString(type.name());
		if (WAFCommonUtil.isValid(ruleName)) {
			HttpAPIProtectionRule rule = app.getAppOrDefaultAPIProtectionRule(ruleName);
			if (rule == null) {
				LOGGER.log(Level.SEVERE, "API protection \"{0}\" of the API \"{1}\" is not configured", new Object[] { ruleName, name });
				throw new APIException(APIErrorCode.ERROR_INVALID_API_CONFIGURATION);
			}
			protectionRuleNames.put(type, ruleName);
			protectionRules.put(type, rule);
		} else {
			DataFormat ruleData = data.getFirstChildAsFormat(type.name());
			if (ruleData != null) {
				protectionRules.put(type, HttpAPIProtectionRule.getInstance(app, type, ruleData));
			}
		}
	}

	public static WAFAppAPI getInstance(WAFApp app, DataFormat data) throws RuleException, APIException {
		String protocol = data.getString(PROTOCOL);
		APIDefinition.PROTOCOL apiProtocol;
		try {
			apiProtocol = protocol != null ? APIDefinition.PROTOCOL.valueOf(StringUtil.toUpperCase(protocol)) : APIDefinition.PROTOCOL.HTTP;
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.SEVERE, "Unsupported API protocol: {0}", protocol);
			throw new APIException(APIErrorCode.ERROR_INVALID_API_CONFIGURATION, e);
		}
		switch (apiProtocol) {
			case HTTP:
			default:
				return new WAFAppHttpAPI(app, data);
		}
	}

	public abstract APIDefinition.PROTOCOL getProtocol();

	/**
	 * Identity of the API among the APIs of its protocol; an updated API replaces the API with the same key.
	 */
	public abstract String getKey();

	/**
	 * @return true when the request is a call of this API
	 */
	public abstract boolean isMatched(APIDefinition request);

	/**
	 * Parameters the request carries in its path, when the API's path is a pattern.
	 */
	public Map<String, String[]> getPathParameters(APIDefinition request) {
		return Collections.emptyMap();
	}

	public long getAPIId() {
		return apiId;
	}

	public String getName() {
		return name;
	}

	protected HttpAPIProtectionRule getProtectionRule(HttpAPIProtectionRule.API_PROTECTION_TYPE type) {
		return protectionRules.get(type);
	}

	public HttpAPIProtectionRule getAuthenticationRule() {
		return protectionRules.get(HttpAPIProtectionRule.API_PROTECTION_TYPE.AUTHENTICATION);
	}

	public HttpAPIProtectionRule getAuthorizationRule() {
		return protectionRules.get(HttpAPIProtectionRule.API_PROTECTION_TYPE.AUTHORIZATION);
	}

	public Set<String> getDBResourceAccesses() {
		return dbResourceAccesses;
	}

	public void setDBResourceAccesses(Set<String> dbResourceAccesses) {
		this.dbResourceAccesses = dbResourceAccesses;
	}

	public Set<String> getDiskFileResourceAccesses() {
		return diskFileResourceAccesses;
	}

	public void setDiskFileResourceAccesses(Set<String> diskFileResourceAccesses) {
		this.diskFileResourceAccesses = diskFileResourceAccesses;
	}

	public Set<String> getAppAPIResourceAccesses() {
		return appAPIResourceAccesses;
	}

	public void setAppAPIResourceAccesses(Set<String> appAPIResourceAccesses) {
		this.appAPIResourceAccesses = appAPIResourceAccesses;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		if (apiId != -1) {
			data.put(API_ID, apiId);
		}
		if (name != null) {
			data.put(NAME, name);
		}
		data.put(PROTOCOL, getProtocol().name());
		Map<HttpAPIProtectionRule.API_PROTECTION_TYPE, HttpAPIProtectionRule> inlineRules = new HashMap<>(protectionRules);
		for (Map.Entry<HttpAPIProtectionRule.API_PROTECTION_TYPE, String> entry : protectionRuleNames.entrySet()) {
			data.put(entry.getKey().name(), entry.getValue());
			inlineRules.remove(entry.getKey());
		}
		for (Map.Entry<HttpAPIProtectionRule.API_PROTECTION_TYPE, HttpAPIProtectionRule> entry : inlineRules.entrySet()) {
			DataFormat ruleData = entry.getValue().getData(formatter);
			if (ruleData != null) {
				data.putChildViaFormat(entry.getKey().name(), ruleData);
			}
		}
		return data;
	}
}
