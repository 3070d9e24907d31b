/*
 * Checks an incoming HTTP API request's URI for path traversal before the API runs, and reports
 * any match once the response is known. protectBeforeAPIAccess must run first: it validates the
 * URI against the configured detection rule and stores a match in uriAttack. protectAfterAPIAccess
 * reads that stored match. When blocking is enabled, a match raises an exception before access and
 * pushes a blocked event. In either mode the match stays recorded, so a later
 * protectAfterAPIAccess call also pushes a suspected event.
 */
package com.zoho.waf.api.protection.attack.pathtraversal;

import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.protection.attack.HttpAPIAttack;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtector;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpAPIPathTraversalProtector extends HttpAPIAttackProtector {

	private static final Logger LOGGER = Logger.getLogger(HttpAPIPathTraversalProtector.class.getName());
	
	private PathTraversalProtection pathTraversalProtection;
	/**
	 * Holds the URI attack found by protectBeforeAPIAccess; stays null when inspection is off or
	 * the rule did not match, which makes protectAfterAPIAccess report nothing.
	 */
	private HttpAPIAttack uriAttack;
	
	public HttpAPIPathTraversalProtector(PathTraversalProtection pathTraversalProtection, HttpAPIDefinition inputHttpAPI) throws AttackProtectionException {
		// The general protection settings handed to the superclass come from the path traversal
		// configuration; the specific switches (URI inspection, detection rule) are read from the
		// field below.
		super(pathTraversalProtection.getAttackProtection(), inputHttpAPI);
		this.pathTraversalProtection = pathTraversalProtection;
	}

	@Override
	protected AttackMeta getAttackMeta() {
		return AttackMeta.PATH_TRAVERSAL;
	}

	@Override
	protected AttackProtectionErrorCode getAttackBlockErrorCode() {
		return AttackProtectionErrorCode.PATH_TRAVERSAL_ATTACK_BLOCKED;
	}

	public void protectBeforeAPIAccess() throws AttackProtectionException, RuleException, APIParseException {
		// With URI inspection disabled nothing is validated and no attack is recorded.
		if (pathTraversalProtection.isUriInspectEnabled()) {
			ValidationResult result;
			try {
				result =  Validator.validate(pathTraversalProtection.getURIAttackDetectionRule(), inputHttpAPI.getURI());
			}
			catch (ParseException e) {
				// A URI the validator cannot parse is surfaced as a request parsing failure rather
				// than an attack.
				LOGGER.log(Level.SEVERE, "URI Parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {inputHttpAPI.getPath(), inputHttpAPI.getMethod(), inputHttpAPI.getRemoteAddr()});
				throw new APIParseException(ParseErrorCode.REQUEST_PARSING_FAILED, e);
			}
			catch (ValidationException e) {
				// Any other validation error means the check itself failed, reported as
				// ATTACK_PROTECTION_FAILED instead of a block.
				LOGGER.log(Level.SEVERE, "URI Validation failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {inputHttpAPI.getPath(), inputHttpAPI.getMethod(), inputHttpAPI.getRemoteAddr()});
				throw new AttackProtectionException(AttackProtectionErrorCode.ATTACK_PROTECTION_FAILED, e);
			}
			
			if (result.isMatched()) {
				// The attack is recorded before the block decision, so it is kept even when
				// blocking is off.
				uriAttack = new HttpAPIAttack(getAttackMeta(), inputHttpAPI.getURI(), inputHttpAPI, HttpRequestDefinition.HTTP_REQUEST_COMPONENT.URI);
				// In blocking mode the event gets HIGH severity and the thrown exception stops the
				// API from being accessed.
				if (attackProtection.isBlockAttack()) {
					AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("Path Traversal Attack", inputHttpAPI);
					apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.HIGH);
					pushBlockedEvent(apiAccessEvent, uriAttack);
					LOGGER.log(Level.SEVERE, "Path Traversal Attack on Http URI Blocked.. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {inputHttpAPI.getPath(), inputHttpAPI.getMethod(), inputHttpAPI.getRemoteAddr()});
					throw new AttackProtectionException(AttackProtectionErrorCode.PATH_TRAVERSAL_ATTACK_BLOCKED);
				}
			}
		}
	}

	public void protectAfterAPIAccess(HttpResponseDefinition response) throws RuleException, APIParseException, APIValidationException {
		if (uriCarriesAttack()) {
			AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("Path Traversal Attack", inputHttpAPI);
			// Only an exact 200 status counts as the attack succeeding and gets CRITICAL; any
			// other status, for example 201 or 404, gets HIGH.
			if (response.getStatus() == 200) {
				apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.CRITICAL);
			}
			else {
				apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.HIGH);
			}
			pushSuspectedEvent(apiAccessEvent, uriAttack);
		}
	}

	private boolean uriCarriesAttack() {
		return uriAttack != null;
	}
}
