/*
 * Adapts the string call protector to code about to be executed. It names the code-injection
 * attack and its block error code, and builds a CodeExecutionEvent for each stage the inherited
 * protector reports.
 */
package com.zoho.waf.agent.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.attack.protection.AttackProtection;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.CallEvent;
import com.zoho.waf.core.event.CodeExecutionEvent;

public class CodeInjectionProtector extends BaseCallProtector<CodeExecutionEvent> {

	public CodeInjectionProtector(WAFAgentProxy agentProxy, AttackProtection attackProtection, String code) throws AttackProtectionException {
		super(agentProxy, attackProtection, code);
	}

	@Override
	protected AttackMeta getAttackMeta() {
		return AttackMeta.CODE_INJECTION;
	}

	@Override
	protected AttackProtectionErrorCode getAttackBlockErrorCode() {
		return AttackProtectionErrorCode.CODE_INJECTION_ATTACK_BLOCKED;
	}

	@Override
	protected CodeExecutionEvent newAttackEventOnBeforeExecution(Attack attack, String code) {
		// No call status exists before execution. The cast on null picks the status overload,
		// because a bare null would also match the constructor taking an error string.
		return new CodeExecutionEvent("Code Injection Attack", attack, code, (CallEvent.CALL_STATUS) null);
	}

	@Override
	protected CodeExecutionEvent newAttackAttemptEventOnAfterExecution(Attack attack, String code) {
		// Attempt and attack events differ only in their title. The inherited protector decides
		// which one is raised.
		return new CodeExecutionEvent("Code Injection Attempt", attack, code, CallEvent.CALL_STATUS.SUCCESS);
	}

	@Override
	protected CodeExecutionEvent newAttackAttemptEventOnAfterExecution(Attack attack, String code, String error) {
		// Failure variant: the error text is recorded in place of a SUCCESS status.
		return new CodeExecutionEvent("Code Injection Attempt", attack, code, error);
	}

	@Override
	protected CodeExecutionEvent newAttackEventOnAfterExecution(Attack attack, String code) {
		return new CodeExecutionEvent("Code Injection Attack", attack, code, CallEvent.CALL_STATUS.SUCCESS);
	}

	@Override
	protected CodeExecutionEvent newAttackEventOnAfterExecution(Attack attack, String code, String error) {
		// Uses the same title as the successful attack event, so the error string is what sets the
		// two apart.
		return new CodeExecutionEvent("Code Injection Attack", attack, code, error);
	}

}
