/*
 * Adapts the string call protector to operating-system commands. It supplies the command-injection
 * attack meta, the matching block error code, and OSCommandExecutionEvent builders for before and
 * after the command runs.
 */
package com.zoho.waf.agent.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.attack.protection.AttackProtection;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.CallEvent;
import com.zoho.waf.core.event.OSCommandExecutionEvent;

public class OSCommandInjectionProtector extends BaseCallProtector<OSCommandExecutionEvent> {

	public OSCommandInjectionProtector(WAFAgentProxy agentProxy, AttackProtection attackProtection, String command) throws AttackProtectionException {
		super(agentProxy, attackProtection, command);
	}

	@Override
	protected AttackMeta getAttackMeta() {
		return AttackMeta.OS_COMMAND_INJECTION;
	}

	@Override
	protected AttackProtectionErrorCode getAttackBlockErrorCode() {
		return AttackProtectionErrorCode.OS_COMMAND_INJECTION_ATTACK_BLOCKED;
	}

	@Override
	protected OSCommandExecutionEvent newAttackEventOnBeforeExecution(Attack attack, String command) {
		// The cast selects the status constructor: null would also fit the overload taking an
		// error string, and the call would then be ambiguous.
		return new OSCommandExecutionEvent("OS Command Injection Attack", attack, command, (CallEvent.CALL_STATUS) null);
	}

	@Override
	protected OSCommandExecutionEvent newAttackAttemptEventOnAfterExecution(Attack attack, String command) {
		// An attempt that completed is titled "Attempt". The attack variants below share the same
		// argument shapes and differ only in title.
		return new OSCommandExecutionEvent("OS Command Injection Attempt", attack, command, CallEvent.CALL_STATUS.SUCCESS);
	}

	@Override
	protected OSCommandExecutionEvent newAttackAttemptEventOnAfterExecution(Attack attack, String command, String error) {
		// When the command failed, its error text is stored instead of a status.
		return new OSCommandExecutionEvent("OS Command Injection Attempt", attack, command, error);
	}

	@Override
	protected OSCommandExecutionEvent newAttackEventOnAfterExecution(Attack attack, String command) {
		return new OSCommandExecutionEvent("OS Command Injection Attack", attack, command, CallEvent.CALL_STATUS.SUCCESS);
	}

	@Override
	protected OSCommandExecutionEvent newAttackEventOnAfterExecution(Attack attack, String command, String error) {
		// Same failure form for the attack title, keeping both after-execution pairs symmetric.
		return new OSCommandExecutionEvent("OS Command Injection Attack", attack, command, error);
	}

}
