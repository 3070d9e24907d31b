/*
 * Shared base for detectors and protectors: it holds the optional taint tracker and records attack
 * events on the current API transaction. Before an event is tracked, it is filled with the
 * subclass's category, the attack's payload and carrier, and whether the attack was blocked.
 */
package com.zoho.waf.core.attack.protection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.attack.taint.AttackTaintTracker;
import com.zoho.waf.core.event.WAFOrgEvent;

public abstract class AttackShield<E extends WAFOrgEvent> {

	protected final AttackTaintTracker attackTaintTracker;

	public AttackShield(AttackTaintTracker attackTaintTracker) {
		this.attackTaintTracker = attackTaintTracker;
	}

	public boolean isAttackTaintEnabled() {
		return attackTaintTracker != null;
	}

	protected abstract AttackMeta getAttackMeta();

	/**
	 * Blocked events are filled with blocked=true and tracked as blocked, while suspected ones go
	 * through the private overload with blocked=false.
	 */
	protected void pushBlockedEvent(E event, Attack attack) {

		fillEvent(event, attack, true);

		// Track blocked events on the current transaction
		WAFAPITransaction.getInstance().trackBlockedEvent(event);
	}
	
	protected void pushSuspectedEvent(E event, Attack attack) {
		
		fillEvent(event, attack);

		pushSuspectedEvent(event);
	}

	/**
	 * Tracks the event as it is, without filling attack fields, for events that have no attack
	 * attached.
	 */
	protected void pushSuspectedEvent(E event) {

		// Push suspected attack tied events
		WAFAPITransaction.getInstance().trackSuspectedEvent(event);
	}

	private void fillEvent(E event, Attack attack) {
		fillEvent(event,  attack, false);
	}

	protected void fillEvent(E event, Attack attack, boolean isAttackBlocked) {
		fillAttackFields(event, attack, isAttackBlocked);
	}

	private void fillAttackFields(E event, Attack attack, boolean isAttackBlocked) {

		String payloadCarrier = attack.getPayloadCarrier();
		
		event.attack(getAttackMeta(), attack.getPayload(), payloadCarrier, isAttackBlocked);
	}
}
