/*
 * Records attacks and returns the attack taints tracked against a given object.
 */
package com.zoho.waf.core.attack.taint;

import com.zoho.waf.core.attack.Attack;

import java.util.Collection;

public interface AttackTaintTracker {
	void tractAttack(Attack attack);
	Collection<AttackTaint> getTrackedAttackTaints(Object obj);
}
