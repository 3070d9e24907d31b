/*
 * Inspects content written into an HTTP response for attacks already detected at the source, using
 * the inherited finder, which works by payload matching or taint lookup. protect acts only when a
 * source detection exists and sink inspection is enabled. HTML or untyped responses can be
 * blocked, while other content types are only reported as attempts.
 */
package com.zoho.waf.agent.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.attack.protection.AttackProtection;
import com.zoho.waf.core.attack.protection.AttackProtector;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XSSProtector extends AttackProtector<String, AppAPIAccessEvent> {

	private static final Logger LOGGER = Logger.getLogger(XSSProtector.class.getName());

	public XSSProtector(WAFAgentProxy agentProxy, AttackProtection attackProtection) throws AttackProtectionException {
		// Passes null instead of the tracker when taint tracking is disabled on the agent.
		super(agentProxy.isAttackTaintEnabled() ? agentProxy.getAttackTaintTracker() : null, attackProtection);
	}

	@Override
	protected AttackMeta getAttackMeta() {
		return AttackMeta.CROSS_SITE_SCRIPTING;
	}

	@Override
	protected AttackProtectionErrorCode getAttackBlockErrorCode() {
		return AttackProtectionErrorCode.XSS_ATTACK_BLOCKED;
	}
	
	public void protect(HttpAPIDefinition inputHttpAPI, String responseWriteContent) throws AttackProtectionException {
		// Both conditions must hold or nothing is inspected; with no attack at the source there is
		// nothing to search the response for.
		if (isAttackDetectedAtSource() && attackProtection.isSinkInspectEnabled()) {
			if (isHtmlOrNoResponseContentType(inputHttpAPI)) {
				AttackProtector<String, AppAPIAccessEvent>.AttackFinderStrategy attackFinder = getAttackFinder(responseWriteContent);
				if(attackFinder.hasNext()) {
					// Blocking stops at the first finding. One blocked event with HIGH severity is
					// pushed and logged, and the exception aborts the write.
					if (attackProtection.isBlockAttack()) {
						Attack attack = attackFinder.next();
						AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("XSS Attack", inputHttpAPI, attack);
						apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.HIGH);
						pushBlockedEvent(apiAccessEvent, attack);
						AttackProtectionErrorCode blockErrorCode = getAttackBlockErrorCode();
						LOGGER.log(Level.SEVERE, "{0} Attack Blocked. Attack: {1}", new Object[]{getAttackMeta().name(), attack.toString()});
						throw new AttackProtectionException(blockErrorCode);
					}
					else {
						// A do-while fits because hasNext was already true. Every finding is
						// pushed as a suspected event with CRITICAL severity, and the write
						// continues.
						do {
							Attack attack = attackFinder.next();
							AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("XSS Attack", inputHttpAPI, attack);
							apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.CRITICAL);
							pushSuspectedEvent(apiAccessEvent, attack);
						} while (attackFinder.hasNext());
					}
				}
			}
			else {
				// Other content types are never blocked, even when blocking is on. Each finding is
				// reported as an "XSS Attempt" with MEDIUM severity.
				AttackProtector<String, AppAPIAccessEvent>.AttackFinderStrategy attackFinder = getAttackFinder(responseWriteContent);
				while (attackFinder.hasNext()) {
					Attack attack = attackFinder.next();
					AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("XSS Attempt", inputHttpAPI, attack);
					apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.MEDIUM);
					pushSuspectedEvent(apiAccessEvent, attack);
				}
			}
		}
	}

	private boolean isHtmlOrNoResponseContentType(HttpAPIDefinition inputHttpAPI) {
		HttpResponseDefinition response = inputHttpAPI.getResponse();
		// A null content type counts as HTML. The prefix test accepts "text/html; charset=UTF-8"
		// but is case-sensitive, so "TEXT/HTML" falls to the non-blocking branch.
		String responseContentType = response.getContentType();
		//If the response is of type html or no response. No harm in blocking then
		return responseContentType == null || responseContentType.startsWith("text/html"); //No I18N
	}

	@Override
	protected AttackProtector<String, AppAPIAccessEvent>.PayloadPresentStrategy<String> getPayloadPresentBasedAttackFinderStategry(String responseWriteContent) {
		return new PayloadPresentStrategy<String>(getDetectedAttacksAtSource(), responseWriteContent) {
			@Override
			protected boolean resourceCarriesPayload(String responseWriteContent, String payload) {
				// Exact substring match of each source payload against the written content.
				return responseWriteContent.contains(payload);
			}
		};
	}

	@Override
	protected AttackProtector<String, AppAPIAccessEvent>.AttackTaintStrategy<String> getTaintBasedAttackFinderStrategy(String responseWriteContent) {
		return new AttackProtector<String, AppAPIAccessEvent>.AttackTaintStrategy<String>(responseWriteContent) {
			@Override
			protected Collection<Attack> getAttackTaintsFromResource(String responseWriteContent) {
				return getAttackTaintsFromObject(responseWriteContent);
			}
		};
	}

}
