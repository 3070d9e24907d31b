package com.zoho.waf.api.protection.attack;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.attack.protection.AttackProtection;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.AppAPIAccessEvent;

/**
 * Base of the protectors that look for one kind of attack in an API request and report (or block) it.
 */
public abstract class HttpAPIAttackProtector {

	protected final AttackProtection attackProtection;
	protected final HttpAPIDefinition inputHttpAPI;

	public HttpAPIAttackProtector(AttackProtection attackProtection, HttpAPIDefinition inputHttpAPI) throws AttackProtectionException {
		if (attackProtection == null) {
			throw new AttackProtectionException(AttackProtectionErrorCode.INVALID_ATTACK_PROTECTION_TYPE);
		}
		this.attackProtection = attackProtection;
		this.inputHttpAPI = inputHttpAPI;
	}

	protected abstract AttackMeta getAttackMeta();

	protected abstract AttackProtectionErrorCode getAttackBlockErrorCode();

	protected void pushBlockedEvent(AppAPIAccessEvent event, HttpAPIAttack attack) {
		event.attack(attack.getAttackMeta(), attack.getPayload(), attack.getPayloadCarrier(), true);
		WAFAPITransaction transaction = WAFAPITransaction.getInstance();
		transaction.trackBlockedEvent(event);
		transaction.trackBlockedAttack(attack);
	}

	protected void pushSuspectedEvent(AppAPIAccessEvent event, HttpAPIAttack attack) {
		event.attack(attack.getAttackMeta(), attack.getPayload(), attack.getPayloadCarrier(), false);
		WAFAPITransaction transaction = WAFAPITransaction.getInstance();
		transaction.trackSuspectedEvent(event);
		transaction.trackSuspectedAttack(attack);
	}
}
