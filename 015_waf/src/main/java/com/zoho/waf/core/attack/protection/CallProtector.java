package com.zoho.waf.core.attack.protection;

import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.attack.taint.AttackTaintTracker;
import com.zoho.waf.core.event.WAFOrgEvent;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base protector class for external calls, inspecting them for attack payloads found at source
 * 
 * @param <D> Data object carrying the resource
 * @param <CE> Exception thrown by the external call
 * @param <E> Resulting event post inspecting the external call
 */
public abstract class CallProtector<D, CE, E extends WAFOrgEvent> extends AttackProtector<D, E> {

	private static final Logger LOGGER = Logger.getLogger(CallProtector.class.getName());

	protected final D data;

	public CallProtector(AttackTaintTracker attackTaintTracker, AttackProtection attackProtection, D data) throws AttackProtectionException {
		super(attackTaintTracker, attackProtection);
		this.data = data;
	}

	/*
	 * SINK Protection
	 */
	public final void protectBefore() throws AttackProtectionException {

		if (this.attackProtection.isBlockAttack() && attackProtection.isSinkInspectEnabled()) {

			// Checking if this attack is suspected at source.
			// Hence going for a clause match here.
			// That is, check if there's a chance of this being attack because we found attack payload at source
			if (isAttackDetectedAtSource()) {

				// hasNext is called once, so only the first matching attack is reported before the
				// block.
				AttackProtector<D, E>.AttackFinderStrategy attackFinder = getAttackFinder(data);
				if (attackFinder.hasNext()) {
					Attack attack = attackFinder.next();
					E event = newAttackEventOnBeforeExecution(attack, data);
					event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.HIGH);
					// The blocked event is recorded before throwing, so it survives the aborted
					// call.
					pushBlockedEvent(event, attack);

					AttackProtectionErrorCode blockErrorCode = getAttackBlockErrorCode();
					LOGGER.log(Level.SEVERE, "{0} Attack Blocked. Attack: {1}", new Object[] { getAttackMeta().name(), attack.toString() });
					throw new AttackProtectionException(blockErrorCode);
				}
			}
		}
	}

	/**
	 * Runs after the call. With an error: a sink match is HIGH, a source attack without sink
	 * inspection is MEDIUM, and no source attack is LOW with no attack attached. Without an error:
	 * a sink match is CRITICAL, since the payload reached a call that succeeded; a source attack
	 * without sink inspection is LOW; no source attack records nothing.
	 */
	public final void protectAfter(CE error) {

		// Checking if the error instance reveals any suspicious error
		if (isSuspiciousError(error)) {

			if (isAttackDetectedAtSource()) {

				if (attackProtection.isSinkInspectEnabled()) {
					// Suspected attack
					AttackProtector<D, E>.AttackFinderStrategy attackFinder = getAttackFinder(data);
					while (attackFinder.hasNext()) {
						Attack attack = attackFinder.next();
						E event = newAttackEventOnAfterExecution(attack, data, error);
						event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.HIGH);
						pushSuspectedEvent(event, attack);
					}
				} else {
					// Error exposure, attacker might have not used any attack payload
					Collection<Attack> carriedAttacks = getDetectedAttacksAtSource();
					for (Attack attack : carriedAttacks) {
						E event = newAttackAttemptEventOnAfterExecution(attack, data, error);
						event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.MEDIUM);
						pushSuspectedEvent(event, attack);
					}
				}

			} else {
				// The attack is null here, so implementations of this factory must accept a null
				// attack.
				E event = newAttackAttemptEventOnAfterExecution(null, data, error);
				event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.LOW);
				pushSuspectedEvent(event);
			}
		} else {

			if (isAttackDetectedAtSource()) {

				if (attackProtection.isSinkInspectEnabled()) {
					// Accepted attack
					AttackProtector<D, E>.AttackFinderStrategy attackFinder = getAttackFinder(data);
					while (attackFinder.hasNext()) {
						Attack attack = attackFinder.next();
						E event = newAttackEventOnAfterExecution(attack, data);
						event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.CRITICAL);
						pushSuspectedEvent(event, attack);
					}
				} else {
					// Attack attempted but did not hit
					Collection<Attack> carriedAttacks = getDetectedAttacksAtSource();
					for (Attack attack : carriedAttacks) {
						E event = newAttackAttemptEventOnAfterExecution(attack, data);
						event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.LOW);
						pushSuspectedEvent(event, attack);
					}
				}
			}
		}
	}
	
	/**
	 * By default any non-null error counts as suspicious. Override this to exclude expected
	 * errors.
	 */
	protected boolean isSuspiciousError(CE error) {
		return error != null;
	}

	protected abstract E newAttackEventOnBeforeExecution(Attack attack, D data);

	protected abstract E newAttackAttemptEventOnAfterExecution(Attack attack, D data);

	protected abstract E newAttackAttemptEventOnAfterExecution(Attack attack, D data, CE error);

	protected abstract E newAttackEventOnAfterExecution(Attack attack, D data);

	protected abstract E newAttackEventOnAfterExecution(Attack attack, D data, CE error);
}
