/*
 * Base for detectors that find attacks of the category held by their AttackDetection. Subclasses
 * implement detect and newEvent, and call attackDetected on a hit. That records a suspected event,
 * registers the attack on the current API transaction, and hands the attack to the taint tracker
 * when one was supplied.
 */
package com.zoho.waf.core.attack.protection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.api.protection.attack.HttpAPIAttack;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.attack.taint.AttackTaintTracker;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.util.error.GeneralException;

public abstract class AttackDetector<E extends WAFOrgEvent> extends AttackShield<E>{

	protected final AttackDetection attackDetection;
	
	public AttackDetector(AttackTaintTracker attackTaintTracker, AttackDetection attackDetection) {
		super(attackTaintTracker);
		this.attackDetection = attackDetection;
	}

	@Override
	protected final AttackMeta getAttackMeta() {
		return attackDetection.getAttackMeta();
	}
	
	protected abstract void detect() throws GeneralException;
	
	protected abstract E newEvent();
	
	/**
	 * Needs an active WAFAPITransaction, because the result of getInstance is used without a null
	 * check.
	 */
	protected void attackDetected(HttpAPIAttack httpAPIAttack) {
		
		E e = newEvent();			
		pushSuspectedEvent(e, httpAPIAttack);

		// Track the suspected attack on the current API transaction
		WAFAPITransaction apiTransaction = WAFAPITransaction.getInstance();
		apiTransaction.trackSuspectedAttack(httpAPIAttack);
		
		if(isAttackTaintEnabled()) {
			this.attackTaintTracker.tractAttack(httpAPIAttack);
		}
	}

}
