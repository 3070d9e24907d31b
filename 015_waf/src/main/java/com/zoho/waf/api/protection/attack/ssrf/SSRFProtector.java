/*
 * Detects server-side request forgery in outbound HTTP requests, where the guarded resource is an
 * HttpRequestDefinition and payloads are strings. The superclass drives detection through two
 * strategies supplied here: one looks for an already detected payload inside the request URL, and
 * one derives attack taints from that URL. The remaining methods build the events the superclass
 * emits before and after execution, named "SSRF Attack" or "SSRF Attempt".
 */
package com.zoho.waf.api.protection.attack.ssrf;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.resource.protection.ResourceAccessProtector;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.attack.protection.AttackProtector;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.resource.APIResourceAccessEvent;
import com.zoho.waf.core.event.resource.ResourceAccessEvent;
import com.zoho.waf.core.type.def.HttpRequestDefinition;

import java.util.Collection;

public class SSRFProtector extends ResourceAccessProtector<HttpRequestDefinition, String> {

	public SSRFProtector(WAFAgentProxy agentProxy, ResourceAttackProtection ssfAttackProtection, HttpRequestDefinition apiResource) throws AttackProtectionException {
		super(agentProxy, ssfAttackProtection, apiResource);
	}

	@Override
	protected AttackMeta getAttackMeta() {
		return AttackMeta.SERVER_SIDE_REQUEST_FORGERY;
	}

	@Override
	protected AttackProtector<HttpRequestDefinition, ResourceAccessEvent>.PayloadPresentStrategy<HttpRequestDefinition> getPayloadPresentBasedAttackFinderStategry(HttpRequestDefinition apiResource) {
		// The strategy is built over the attacks returned by getDetectedAttacksAtSource(), so only
		// payloads recorded there are searched for.
		return new AttackProtector<HttpRequestDefinition, ResourceAccessEvent>.PayloadPresentStrategy<HttpRequestDefinition>(getDetectedAttacksAtSource(), apiResource) {

			@Override
			protected boolean resourceCarriesPayload(HttpRequestDefinition apiResource, String payload) {
				String url = apiResource.getURL();
				return url.contains(payload);
			}
		};
	}

	@Override
	protected AttackProtectionErrorCode getAttackBlockErrorCode() {
		return AttackProtectionErrorCode.SSRF_ATTACK_BLOCKED;
	}

	@Override
	protected AttackProtector<HttpRequestDefinition, ResourceAccessEvent>.AttackTaintStrategy<HttpRequestDefinition> getTaintBasedAttackFinderStrategy(HttpRequestDefinition apiResource) {

		return new AttackProtector<HttpRequestDefinition, ResourceAccessEvent>.AttackTaintStrategy<HttpRequestDefinition>(apiResource) {

			@Override
			protected Collection<Attack> getAttackTaintsFromResource(HttpRequestDefinition apiResource) {
				String url = apiResource.getURL();
				// Only the URL string is inspected for taints, through the outer protector's
				// getAttackTaintsFromObject; other parts of the request are not passed.
				return SSRFProtector.this.getAttackTaintsFromObject(url); 
			}
		};
	
	}

	@Override
	protected APIResourceAccessEvent newAttackEventOnBeforeExecution(Attack attack, HttpRequestDefinition apiResource) {
		// No access outcome exists yet, so the status is null; the cast picks the constructor
		// taking a status over the one taking a String error message.
		return new APIResourceAccessEvent("SSRF Attack", attack, apiResource, (ResourceAccessEvent.RESOURCE_ACCESS_STATUS)null);
	}

	@Override
	protected APIResourceAccessEvent newAttackAttemptEventOnAfterExecution(Attack attack, HttpRequestDefinition apiResource) {
		// An attempt and an attack after execution differ only in the event name; both carry
		// SUCCESS.
		return new APIResourceAccessEvent("SSRF Attempt", attack, apiResource, ResourceAccessEvent.RESOURCE_ACCESS_STATUS.SUCCESS);
	}

	@Override
	protected APIResourceAccessEvent newAttackAttemptEventOnAfterExecution(Attack attack,
			HttpRequestDefinition apiResource, String errorMessage) {
		// This overload records the given error message in place of a status.
		return new APIResourceAccessEvent("SSRF Attempt", attack, apiResource, errorMessage);
	}

	@Override
	protected APIResourceAccessEvent newAttackEventOnAfterExecution(Attack attack, HttpRequestDefinition apiResource) {
		return new APIResourceAccessEvent("SSRF Attack", attack, apiResource, ResourceAccessEvent.RESOURCE_ACCESS_STATUS.SUCCESS);
	}
	
	@Override
	protected APIResourceAccessEvent newAttackEventOnAfterExecution(Attack attack, HttpRequestDefinition apiResource, String errorMessage) {
		return new APIResourceAccessEvent("SSRF Attack", attack, apiResource, errorMessage);
	}
	
}
