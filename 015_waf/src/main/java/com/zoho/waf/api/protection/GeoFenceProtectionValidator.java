/*
 * Decides whether a request's remote address may reach an API guarded by a geo-fence rule.
 * checkProtection wraps the address in an IP and applies three checks in order: internal addresses
 * pass only when the rule allows LAN access, Tor or proxy addresses are rejected, and any other
 * address is matched by checkGeoFence against the rule's locations. Those locations are resolved
 * by name through the portal location map captured in the constructor. Every rejection logs,
 * records a blocked AppAPIAccessEvent through WAFAPITransaction and throws APIValidationException,
 * while unexpected failures during matching surface as APIParseException.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.core.type.IP;
import com.zoho.waf.agent.location.WAFCountryLocation;
import com.zoho.waf.agent.location.WAFLocation;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.geoip.ZohoGeoIPParser;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.IPStore;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * GeoFence protection validator validates the requesting IP is internal IP, 
 * Anonymous IP and within the configured locations.
 * </p>
 * <ul>
 * 	<li>: If request IP is Internal IP, then LAN Access validated
 *  <li>: If request IP is Anonymous IP, then validation fails
 *  <li>: Else validate the IP is within the configured location
 * </ul>
 * If validation fails, will throw APIException.
 * 
 * @see GeoFenceProtectionRule
 */
public class GeoFenceProtectionValidator extends APIProtectionValidator {
	/**
	 * Logger instance of GeoFenceProtectionValidator
	 */
	private static final Logger LOGGER = Logger.getLogger(GeoFenceProtectionValidator.class.getName());
	/**
	 * These labels name the blocked event; ANONYMOUS_IP_ACCESS_BLOCKED is also used by
	 * countryGeoFence when the country code cannot be resolved.
	 */
	private static final String ANONYMOUS_IP_ACCESS_BLOCKED = "Anonymous IP Access Blocked";
	private static final String INTERNAL_IP_ACCESS_BLOCKED = "Internal IP Access Blocked";
	private static final String OUTER_GEO_FENCE_ACCESS_BLOCKED = "Outer Geo Fence Access Blocked";
	/**
	 * GeoFence protection rule for which the validator is created
	 */
	GeoFenceProtectionRule geoFenceProtectionRule;
	/**
	 * WAF Agent proxy instance
	 */
	WAFAgentProxy agentProxy;
	/**
	 * WAF Portal Location list
	 */
	Map<String, WAFLocation> portalLocation;
	
	/**
	 * Geo Fence Protection Validator instance is created.
	 * @param agentProxy WAF Agent Proxy instance
	 * @param rule GeoFence Protection rule for which validator is created
	 * @param apiDefinition HTTP API Definition object
	 */
	public GeoFenceProtectionValidator(WAFAgentProxy agentProxy, GeoFenceProtectionRule rule, HttpAPIDefinition apiDefinition) {
		super(rule, apiDefinition);
		this.agentProxy = agentProxy;
		this.geoFenceProtectionRule = rule;
		// The portal map is read once here, so matching uses the map as it was when this validator
		// was built.
		this.portalLocation = agentProxy.getWAFPortal().getPortalLocation();
	}
	
	@Override
	public boolean checkProtection() throws APIValidationException, APIParseException, RuleException {
		String remoteIP = apiDefinition.getRemoteAddr();
		String uri = apiDefinition.getURI();
		String method = apiDefinition.getMethod();
		IP ip = new IP(remoteIP, agentProxy);
		
		// The internal check runs first, so a LAN address with allowLAN set returns true without
		// the anonymous or geo-fence checks.
		if(ip.isInternal()) {
			if(geoFenceProtectionRule.getAllowLAN()) {
				return true;
			}
			LOGGER.log(Level.SEVERE,"API via Loacl Area Network access is not allowed. Http API : {0}, Method : {1}, Remote IP : {2}", 
					new Object[]{uri, method, remoteIP});
			AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(INTERNAL_IP_ACCESS_BLOCKED, apiDefinition);
			WAFAPITransaction.getInstance().trackBlockedEvent(apiAccessEvent);
			throw new APIValidationException(APIValidationErrorCode.INTERNAL_IP_NOT_ALLOWED);
		}
		
		// Tor and proxy addresses are refused before any location matching, whatever the rule's
		// ALLOW or BLOCK action.
		if(isAnonymousIP(ip)) {
			LOGGER.log(Level.SEVERE,"API via Anonymous access is not allowed. Http API : {0}, Method : {1}, Remote IP : {2}", 
					new Object[]{uri, method, remoteIP});
			AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(ANONYMOUS_IP_ACCESS_BLOCKED, apiDefinition);
			WAFAPITransaction.getInstance().trackBlockedEvent(apiAccessEvent);
			throw new APIValidationException(APIValidationErrorCode.ANONYMOUS_ACCESS_NOT_ALLOWED);
		}

		if(!checkGeoFence(ip)) {
			LOGGER.log(Level.SEVERE, "API via Outer Geo Fence access is not allowed. Http API : {0}, Method : {1}, Remote IP : {2}",
					new Object[]{apiDefinition.getURI(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr()});
			AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(OUTER_GEO_FENCE_ACCESS_BLOCKED, apiDefinition);
			WAFAPITransaction.getInstance().trackBlockedEvent(apiAccessEvent);
			throw new APIValidationException(APIValidationErrorCode.NON_GEO_FENCE_ACCESS_NOT_ALLOWED);
		}
		return true;
	}
	
	private boolean isAnonymousIP(IP ip) {
		if(ip.isTor() || ip.isProxy()) {
			return true;
		}
		return false;
	}
	
	private boolean checkGeoFence(IP ip) throws APIParseException, APIValidationException {
		boolean isMatch;
		try {
			isMatch = false;
			// If the rule was built without locations, initLocation leaves this collection null;
			// the resulting NullPointerException is caught below and rethrown as
			// APIParseException.
			for(WAFLocation geoFenceLocation : geoFenceProtectionRule.getLocationList()) {
				// A rule location whose name is absent from the portal map yields null here, which
				// fails inside locationGeoFence and also ends as APIParseException.
				WAFLocation location = portalLocation.get(geoFenceLocation.getName());
				// The break is tested at the start of the next pass, so once a location matches,
				// later locations cannot reset isMatch to false.
				if(isMatch) {
					break;
				}
				if(location instanceof WAFCountryLocation) {
					isMatch = countryGeoFence(ip, (WAFCountryLocation) location);
					continue;
				}
				isMatch = locationGeoFence(ip, location);
			}
			// The stored action is used as an index into ACTION_TYPE.values(): 0 is ALLOW, 1 is
			// BLOCK, and any other value throws and becomes APIParseException. For example, with
			// action 1 and an address inside a listed country, isMatch is true, false is returned,
			// and checkProtection throws NON_GEO_FENCE_ACCESS_NOT_ALLOWED.
			GeoFenceProtectionRule.ACTION_TYPE type = GeoFenceProtectionRule.ACTION_TYPE.values()[geoFenceProtectionRule.getAction()];
			switch(type) {
			case ALLOW :
				return isMatch;
			case BLOCK :
				return !isMatch;
			default:
				return false;
			}
		} catch (APIValidationException validationException) {
			// Keep the anonymous access error raised by the country check
			throw validationException;
		} catch (Exception exception) {
			// Any other failure, such as a geo IP parse error, is logged and wrapped as
			// REMOTE_IP_PARSING_FAILED.
			LOGGER.log(Level.SEVERE, "Geo Fence Validation Failed with Exception occurs . Http API : {0}, Method : {1}, Remote IP : {2}, Exception : {3}",
				new Object[]{apiDefinition.getURI(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr(), exception});
			throw new APIParseException(ParseErrorCode.REMOTE_IP_PARSING_FAILED, exception);
		}
	}
	
	private boolean countryGeoFence(IP ip, WAFCountryLocation countryLocation) throws Exception {
		// The IP's value is cast to String and resolved by the geo IP parser to a country code.
		ZohoGeoIPParser ipParser = new ZohoGeoIPParser((String)ip.getValue());
		ipParser.parse();
		String countryCode = ipParser.getGeoIP().getCountryCode();
		if(countryCode.equals(countryLocation.getCountryCode())) {
			return true;
		}
		else if(countryCode.contains("-") || countryCode.contains("*") || countryCode.contains(" ")) {
			// A code containing '-', '*' or a space counts as unresolved and is rejected as
			// anonymous access at once, ending the location loop even if a later location could
			// still match.
			LOGGER.log(Level.SEVERE,"API via Unknown IP Address access is not allowed. Http API : {0}, Method : {1}, Remote IP : {2}, Country Code For Request IP : {3}", 
					new Object[]{apiDefinition.getURI(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr(), countryCode});
			AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(ANONYMOUS_IP_ACCESS_BLOCKED, apiDefinition);
			WAFAPITransaction.getInstance().trackBlockedEvent(apiAccessEvent);
			throw new APIValidationException(APIValidationErrorCode.ANONYMOUS_ACCESS_NOT_ALLOWED);
		}
		return false;
	}

	private boolean locationGeoFence(IP ip, WAFLocation location) {
		IPStore ipStore = location.getIPStore();
		if(ipStore != null) {
			// Non-country locations match by membership in their IP store; a location without a
			// store never matches.
			return ipStore.contains(ip);
		}
		return false;
	}
}
