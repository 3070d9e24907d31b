package com.zoho.waf.api.http;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.protection.GeoFenceProtectionRule;
import com.zoho.waf.api.protection.GeoFenceProtectionValidator;
import com.zoho.waf.api.protection.HSTSAPIProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionValidator;
import com.zoho.waf.api.protection.attack.HttpAPIAttackDetector;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.protection.attack.pathtraversal.HttpAPIPathTraversalProtector;
import com.zoho.waf.api.protection.attack.pathtraversal.PathTraversalProtection;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.rule.RuleException;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies the app wide protections (AppProtection) to a request before its API is looked up: remote IP, geo fence,
 * the HSTS response header, a path traversal in the URI, and the detection of attack payloads in the request (the
 * attacks found are tracked on the transaction, for the protections of the calls the app then makes).
 */
public class AppProtectionValidator {

	private static final Logger LOGGER = Logger.getLogger(AppProtectionValidator.class.getName());

	private final WAFAgentProxy agentProxy;
	private final HttpAPIDefinition inputAPIDefinition;

	public AppProtectionValidator(WAFAgentProxy agentProxy, HttpAPIDefinition inputAPIDefinition) {
		this.agentProxy = agentProxy;
		this.inputAPIDefinition = inputAPIDefinition;
	}

	public void validate() throws APIValidationException, APIParseException, RuleException, AttackProtectionException {
		AppProtection appProtection = agentProxy.getWAFApp().getAppProtection();
		if (appProtection == null) {
			return;
		}
		RemoteIPProtectionRule remoteIPRule = appProtection.getRemoteIPProtectionRule();
		if (remoteIPRule != null && remoteIPRule.isEnabled() && !new RemoteIPProtectionValidator(agentProxy, remoteIPRule, inputAPIDefinition).checkProtection()) {
			LOGGER.log(Level.SEVERE, "Remote IP validation failed. Http API : {0}, Method : {1}, Remote_IP: {2}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr() });
			throw new APIValidationException(APIValidationErrorCode.INVALID_REMOTE_IP);
		}
		GeoFenceProtectionRule geoFenceRule = appProtection.getGeoFenceProtectionRule();
		if (geoFenceRule != null && geoFenceRule.isEnabled()) {
			new GeoFenceProtectionValidator(agentProxy, geoFenceRule, inputAPIDefinition).checkProtection();
		}
		HSTSAPIProtectionRule hstsRule = appProtection.getHstsProtectionRule();
		if (hstsRule != null && hstsRule.isEnabled()) {
			inputAPIDefinition.getResponse().setHeader("Strict-Transport-Security", hstsRule.getHeaderValue());
		}
		PathTraversalProtection pathTraversalProtection = appProtection.getPathTraversalProtection();
		if (pathTraversalProtection != null && pathTraversalProtection.isEnabled()) {
			new HttpAPIPathTraversalProtector(pathTraversalProtection, inputAPIDefinition).protectBeforeAPIAccess();
		}
		for (HttpAPIAttackProtection attackProtection : Arrays.asList(pathTraversalProtection, appProtection.getSQLInjectionProtection(), appProtection.getSSRFProtection(),
				appProtection.getXSSProtection(), appProtection.getOsCommandInjectionProtection(), appProtection.getCodeInjectionProtection())) {
			if (attackProtection != null && attackProtection.isEnabled()) {
				HttpAPIAttackDetector.newInstance(agentProxy, attackProtection.getAttackDetection(), inputAPIDefinition).detect();
			}
		}
	}
}
