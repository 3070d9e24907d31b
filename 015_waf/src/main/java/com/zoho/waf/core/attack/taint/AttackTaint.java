/*
 * Links a tracked taint back to the Attack that produced it.
 */
package com.zoho.waf.core.attack.taint;

import com.zoho.waf.core.attack.Attack;

public interface AttackTaint {
	public Attack getAttack();
}
