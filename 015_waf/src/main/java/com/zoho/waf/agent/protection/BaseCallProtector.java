/*
 * Supplies the string-based attack finders for call-site protectors that inspect one string, such
 * as code or a command about to run. Each strategy is built per call from the string given to it
 * and is used by the inherited protector.
 */
package com.zoho.waf.agent.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.AttackProtection;
import com.zoho.waf.core.attack.protection.AttackProtector;
import com.zoho.waf.core.attack.protection.CallProtector;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.WAFOrgEvent;

import java.util.Collection;

public abstract class BaseCallProtector<E extends WAFOrgEvent> extends CallProtector<String, String, E> {

	public BaseCallProtector(WAFAgentProxy agentProxy, AttackProtection attackProtection, String data) throws AttackProtectionException {
		// The taint tracker is handed up only when taint tracking is enabled on the agent;
		// otherwise null is passed in its place.
		super(agentProxy.isAttackTaintEnabled() ? agentProxy.getAttackTaintTracker() : null, attackProtection, data);
	}

	@Override
	protected final AttackProtector<String, E>.PayloadPresentStrategy<String> getPayloadPresentBasedAttackFinderStategry(String data) {
		return new AttackProtector<String, E>.PayloadPresentStrategy<String>(getDetectedAttacksAtSource(), data) {
			@Override
			protected boolean resourceCarriesPayload(String data, String payload) {
				// Plain case-sensitive substring test: data "ls; rm -rf x" carries payload "; rm"
				// but not "; RM".
				return data.contains(payload);
			}
		};
	}

	@Override
	protected final AttackProtector<String, E>.AttackTaintStrategy<String> getTaintBasedAttackFinderStrategy(String data) {
		return new AttackProtector<String, E>.AttackTaintStrategy<String>(data) {
			@Override
			protected Collection<Attack> getAttackTaintsFromResource(String data) {
				// Delegates to the inherited object-based taint lookup with the same string the
				// strategy was built on.
				return getAttackTaintsFromObject(data);
			}
		};
	}

}
