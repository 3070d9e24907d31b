/*
 * Base for protectors that check a resource of type D against attacks of a single category.
 * Construction fails unless the given AttackProtection is for the same category the subclass
 * reports. Attacks already tracked on the current API transaction are fetched for that category,
 * and getAttackFinder returns an iterator over matches. With a taint tracker it yields attacks
 * whose taints are attached to the resource; without one it yields source attacks whose payload
 * the resource carries.
 */
package com.zoho.waf.core.attack.protection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.attack.taint.AttackTaint;
import com.zoho.waf.core.attack.taint.AttackTaintTracker;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.util.WAFCommonUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/*
 * Base protector class to handle all incoming requests and handle them if they contain vulnerable or infected data
 * 
 */
public abstract class AttackProtector<D, E extends WAFOrgEvent> extends AttackShield<E> {
	
	private static final Logger LOGGER = Logger.getLogger(AttackProtector.class.getName());
	
	protected final AttackProtection attackProtection;
	
	public AttackProtector(AttackProtection attackProtection) throws AttackProtectionException {
		// A null tracker makes isAttackTaintEnabled false, so the payload-matching strategy is
		// chosen.
		this(null, attackProtection);
	}
	
	public AttackProtector(AttackTaintTracker attackTaintTracker, AttackProtection attackProtection) throws AttackProtectionException {
		
		super(attackTaintTracker);
		this.attackProtection = attackProtection;
		// getAttackMeta is the subclass override and runs before the subclass constructor body, so
		// it must not rely on subclass fields.
		if(getAttackMeta() != attackProtection.getAttackMeta()) {
			LOGGER.log(Level.SEVERE, "Invalid Attack Protection Type: \"{0}\". It should be \"{1}\"", new Object[] {getAttackMeta(), attackProtection.getAttackMeta()});
			throw new AttackProtectionException(AttackProtectionErrorCode.INVALID_ATTACK_PROTECTION_TYPE);
		}
	}

	/**
	 * The emptiness check is left to WAFCommonUtil.isValid; the tracked attacks are null when no
	 * transaction is active.
	 */
	protected boolean isAttackDetectedAtSource() {
		return WAFCommonUtil.isValid(getDetectedAttacksAtSource());
	}

	protected Collection<Attack> getDetectedAttacksAtSource() {
	
		// Check if this request handler already found any attack at source - that is before the request hit the handler
		WAFAPITransaction apiTransaction = WAFAPITransaction.getInstance();
		if(apiTransaction != null) {
			return apiTransaction.getTrackedAttacks(getAttackMeta());
		}

		return null;
	}
	
	protected abstract AttackProtectionErrorCode getAttackBlockErrorCode();
	
	/**
	 * Both hook methods return null in this class, so a subclass must override the one for its
	 * mode, or callers receive null.
	 */
	protected AttackFinderStrategy getAttackFinder(D data) {

		AttackFinderStrategy instance = null;
		if(isAttackTaintEnabled()) {
			instance = getTaintBasedAttackFinderStrategy(data);
		}
		else {
			instance = getPayloadPresentBasedAttackFinderStategry(data);
		}

		return instance;
	}
	
	protected PayloadPresentStrategy<D> getPayloadPresentBasedAttackFinderStategry(D data) {
		return null;
	}
	
	protected AttackTaintStrategy<D> getTaintBasedAttackFinderStrategy(D data) {
		return null;
	}
	
	/**
	 * Needs a tracker to be present. Each taint is mapped to its attack, and the method returns
	 * null rather than an empty list when nothing is tracked.
	 */
	protected Collection<Attack> getAttackTaintsFromObject(Object object) {
		Collection<AttackTaint> attackTaints = this.attackTaintTracker.getTrackedAttackTaints(object);
		
		if (WAFCommonUtil.isValid(attackTaints)) {
			return attackTaints.stream().map(AttackTaint::getAttack).collect(Collectors.toList());
		}
		
		return null;
	}
	
	protected abstract class AttackFinderStrategy implements Iterator<Attack> {

		private Attack attack;

		/**
		 * hasNext advances the iterator: it runs findAttack and caches the result, and next
		 * returns that cached attack without moving. Call hasNext exactly once before each next,
		 * because a second hasNext skips an attack.
		 */
		@Override
		 public final boolean hasNext() {
			attack = findAttack();
			return attack != null;
		}

		@Override
		public final Attack next() {
			return attack;
		}
		
		protected abstract Attack findAttack();
	}
	
	protected abstract class PayloadPresentStrategy<D> extends AttackFinderStrategy {
		
		private final Iterator<Attack> detectedAttacksAtSource;
		private D data;

		public PayloadPresentStrategy(Collection<Attack> detectedAttacksAtSource, D data) {
			this.detectedAttacksAtSource = detectedAttacksAtSource.iterator();
			this.data = data;
		}

		@Override
		protected final Attack findAttack() {
			
			Attack attack;
			// Each call resumes where the last one stopped and skips attacks whose payload this
			// resource lacks. For example, with payloads A, B and C and a resource carrying only
			// B, the first call returns B's attack and the second returns null.
			while(detectedAttacksAtSource.hasNext()) {
				attack = detectedAttacksAtSource.next();
				if(resourceCarriesPayload(data, attack.getPayload())) {
					return attack;
				}
			}
			
			return null;
		}
		
		protected abstract boolean resourceCarriesPayload(D resource, String payload);
	}
	
	protected abstract class AttackTaintStrategy<D> extends AttackFinderStrategy {

		private Iterator<Attack> carriedAttacksIterator;

		private D data;
		
		public AttackTaintStrategy(D data) {
			this.data = data;
		}

		@Override
		public Attack findAttack() {

			// Taints are fetched once, on the first call, and a null result becomes an empty
			// iterator so later calls return null.
			if(carriedAttacksIterator == null) {
				Collection<Attack> carriedAttacks = getAttackTaintsFromResource(data);
				if (carriedAttacks != null) {
					carriedAttacksIterator = carriedAttacks.iterator();
				} else {
					carriedAttacksIterator = Collections.emptyIterator();
				}
			}

			if(carriedAttacksIterator.hasNext()) {
				return carriedAttacksIterator.next();
			}

			return null;
		}

		protected abstract Collection<Attack> getAttackTaintsFromResource(D data);
	}
}
