package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.protection.attack.pathtraversal.PathTraversalProtection;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the protections an app or an API applies to its requests. A protection is configured by a record with
 * its NAME, TYPE, ENABLED flag and the fields of its kind; it is shared by name between the APIs that refer to it.
 */
public abstract class HttpAPIProtectionRule implements DataFormattable {

	private static final Logger LOGGER = Logger.getLogger(HttpAPIProtectionRule.class.getName());

	public static final String RULE_AUTO_ID = "RULE_AUTO_ID";
	public static final String NAME_KEY = "NAME";
	public static final String TYPE = "TYPE";
	public static final String ENABLED = "ENABLED";

	public enum API_PROTECTION_TYPE {
		AUTHENTICATION, AUTHORIZATION, CSRF_PROTECTION, CAPTCHA_PROTECTION, FRAMING_PROTECTION, CORS_PROTECTION,
		HTTP_CACHE_PROTECTION, HSTS_PROTECTION, MATRIX_PARAM_PROTECTION, METHOD_PROTECTION, REMOTE_IP_PROTECTION,
		GEO_FENCE_PROTECTION, RATE_LIMIT_PROTECTION, PATH_TRAVERSAL_PROTECTION, SQL_INJECTION_PROTECTION,
		SSRF_PROTECTION, XSS_PROTECTION, OS_COMMAND_INJECTION_PROTECTION, CODE_INJECTION_PROTECTION
	}

	protected final WAFApp app;
	protected String name;
	private long ruleAutoId = -1;
	private API_PROTECTION_TYPE protectionType;
	private boolean enabled = true;

	public HttpAPIProtectionRule(WAFApp app, DataFormat data) throws RuleException, APIException {
		this.app = app;
		update(data);
	}

	public static HttpAPIProtectionRule getInstance(WAFApp app, DataFormat data) throws RuleException, APIException {
		String type = data.getString(TYPE);
		if (type == null) {
			LOGGER.log(Level.SEVERE, "Http API protection type is missing. Protection: {0}", data.getString(NAME_KEY));
			throw new APIException(APIErrorCode.ERROR_INVALID_API_PROTECTION_TYPE);
		}
		try {
			return getInstance(app, API_PROTECTION_TYPE.valueOf(StringUtil.toUpperCase(type)), data);
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.SEVERE, "Unknown http API protection type: {0}", type);
			throw new APIException(APIErrorCode.ERROR_INVALID_API_PROTECTION_TYPE, e);
		}
	}

	public static HttpAPIProtectionRule getInstance(WAFApp app, API_PROTECTION_TYPE type, DataFormat data) throws RuleException, APIException {
		switch (type) {
			case AUTHENTICATION:
				return new AuthenticationRule(app, data);
			case AUTHORIZATION:
				return new AuthorizationRule(app, data);
			case CSRF_PROTECTION:
				return new CSRFProtectionRule(app, data);
			case CAPTCHA_PROTECTION:
				return new CaptchaProtectionRule(app, data);
			case FRAMING_PROTECTION:
				return new FramingProtectionRule(app, data);
			case CORS_PROTECTION:
				return new CORSAPIProtectionRule(app, data);
			case HTTP_CACHE_PROTECTION:
				return new HttpCacheProtectionRule(app, data);
			case HSTS_PROTECTION:
				return new HSTSAPIProtectionRule(app, data);
			case MATRIX_PARAM_PROTECTION:
				return new MatrixParamAPIProtectionRule(app, data);
			case METHOD_PROTECTION:
				return new HttpMethodProtectionRule(app, data);
			case REMOTE_IP_PROTECTION:
				return new RemoteIPProtectionRule(app, data);
			case GEO_FENCE_PROTECTION:
				return new GeoFenceProtectionRule(app, data);
			case RATE_LIMIT_PROTECTION:
				return new RateLimitProtectionRule(app, data);
			case PATH_TRAVERSAL_PROTECTION:
				return new PathTraversalProtection(app, data);
			case SQL_INJECTION_PROTECTION:
			case SSRF_PROTECTION:
			case XSS_PROTECTION:
			case OS_COMMAND_INJECTION_PROTECTION:
			case CODE_INJECTION_PROTECTION:
				return new HttpAPIAttackProtection(app, data);
			default:
				throw new RuleException(RuleErrorCode.INVALID_RULE_TYPE);
		}
	}

	public String getName() {
		return name;
	}

	public long getRuleAutoId() {
		return ruleAutoId;
	}

	public API_PROTECTION_TYPE getProtectionType() {
		return protectionType;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Reads the common fields of the protection; the kinds read their own fields in their constructors.
	 */
	public void update(DataFormat data) throws RuleException, APIException {
		if (data.get(NAME_KEY) != null) {
			this.name = data.getString(NAME_KEY);
		}
		if (data.get(RULE_AUTO_ID) != null) {
			this.ruleAutoId = WAFCommonUtil.toLong(data.get(RULE_AUTO_ID));
		}
		String type = data.getString(TYPE);
		if (type != null) {
			try {
				this.protectionType = API_PROTECTION_TYPE.valueOf(StringUtil.toUpperCase(type));
			} catch (IllegalArgumentException e) {
				LOGGER.log(Level.SEVERE, "Unknown http API protection type: {0}", type);
				throw new APIException(APIErrorCode.ERROR_INVALID_API_PROTECTION_TYPE, e);
			}
		}
		if (data.get(ENABLED) != null) {
			this.enabled = WAFCommonUtil.toBoolean(data.get(ENABLED));
		}
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		if (ruleAutoId != -1) {
			data.put(RULE_AUTO_ID, ruleAutoId);
		}
		if (name != null) {
			data.put(NAME_KEY, name);
		}
		if (protectionType != null) {
			data.put(TYPE, protectionType.name());
		}
		data.put(ENABLED, enabled);
		return data;
	}
}
