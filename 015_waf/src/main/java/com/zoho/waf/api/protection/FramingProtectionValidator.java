package com.zoho.waf.api.protection;

import com.zoho.waf.api.HttpSetCookie;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This validator reads the framing origin of the requesting domain and 
 * adds the CSP Header (frame-ancestors) and WAF Framing Origin Cookie.
 * </p>
 * Generates framing origin from the configured default value and request origin param.
 * Added response headers to enable framing.
 * Generates WAF Framing Origin Cookie and Content-Security-Policy that 
 * contains frame-ancestors domains.
 * 
 * @see FramingProtectionRule
 */
public class FramingProtectionValidator extends APIProtectionValidator {
	/**
	 * Logger instance of FramingProtectionValidator
	 */
	private static final Logger LOGGER = Logger.getLogger(FramingProtectionValidator.class.getName());
	private static final String CSP_HEADER_NAME = "Content-Security-Policy";
	private static final String CSP_HEADER_VALUE_FRAME_ANCESTOR = "frame-ancestors";
	private static final String SET_COOKIE = "Set-Cookie";
	/**
	 * Framing protection rule
	 */
	private FramingProtectionRule config;
	
	/**
	 * Framing Protection Validator instance is created with the given parameters.
	 * @param config Framing Protection Rule object
	 * @param apiDefinition HTTP API Definition object to which the validator applied 
	 */
	public FramingProtectionValidator(FramingProtectionRule config, HttpAPIDefinition apiDefinition) {
		super(config, apiDefinition);
		this.config = config;
	}
	
	@Override
	public boolean checkProtection() throws APIValidationException, APIParseException, RuleException {
		boolean isCookie = false;
		String originPramName = config.getOriginParamName();
		String frameOrigin = apiDefinition.getParameter(originPramName);
		if(frameOrigin == null) {
			frameOrigin = apiDefinition.getCookie(config.getOriginCookieName());
			if(frameOrigin == null) {
				LOGGER.log(Level.SEVERE, "Rule for origin parameter not found. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", 
						new Object[]{apiDefinition.getPath(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr(), originPramName});
				throw new APIValidationException(APIValidationErrorCode.INVALID_ORIGIN_PARAM);
			}
		}
		String originValue = null;
		if(frameOrigin != null) {
			// Origins are pipe separated, so "a.com|b.com" becomes "a.com b.com " with a trailing
			// space.
			String[] frameOriginURLs = frameOrigin.split("\\|");
			originValue = getDomainListAsString(frameOriginURLs);
		}
		String value = config.getDefaultValue();
		if(originValue != null) {
			if(config.isSameOrigin()) {
				// The default value is joined without a separator, so it must end in its own
				// space. Example: default "x " with sameOrigin gives "frame-ancestors x 'self'
				// a.com b.com ".
				value = value + "'self' ";
			}
			value = value + originValue;
		}
		HttpResponseDefinition response = apiDefinition.getResponse();
		response.addHeader(CSP_HEADER_NAME, CSP_HEADER_VALUE_FRAME_ANCESTOR + " "+value);
		if(originValue == null) {
			originValue = "";
			isCookie = false;
		}
		if(!isCookie) {
			// The cookie stores the space-separated list built above, not the raw pipe-separated
			// value.
			HttpSetCookie cookie = new HttpSetCookie(config.getOriginCookieName(), originValue);
			response.addHeader(SET_COOKIE, cookie.generateCookie());
		}
		return true;
	}
	
	/**
	 * Each entry gets one trailing space and is neither trimmed nor checked. An empty array gives
	 * "".
	 */
	private String getDomainListAsString(String[] trustedDomains) {
		StringBuilder domainBuilder = new StringBuilder();
		for(String domain : trustedDomains) {
			domainBuilder.append(domain).append(" ");
		}
		return domainBuilder.toString();
	}
}
