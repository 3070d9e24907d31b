/*
 * Holds the protection settings for one attack category: whether sink inspection and attack
 * blocking are on. The settings are read from a DataFormat and written back to one. The factory
 * newInstance picks the concrete class by category and accepts only six categories.
 */
package com.zoho.waf.core.attack.protection;

import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AttackProtection implements DataFormattable {

	private static final Logger LOGGER = Logger.getLogger(AttackProtection.class.getName());
	
	private static final String ATTACK_TYPE = "ATTACK_TYPE";
	private static final String SINK_INSPECT = "SINK_INSPECT";
	private static final String BLOCK_ATTACK = "BLOCK_ATTACK";
	
	private AttackMeta attackMeta;
	private boolean sinkInspect;
	private boolean blockAttack;
	
	public AttackProtection(AttackMeta attackMeta, DataFormat data) {		
		this.attackMeta = attackMeta;
		this.sinkInspect = WAFCommonUtil.toBoolean(true, data.get(SINK_INSPECT));
		this.blockAttack = WAFCommonUtil.toBoolean(true, data.get(BLOCK_ATTACK));
	}
	
	public AttackMeta getAttackMeta() {
		return attackMeta;
	}

	public boolean isSinkInspectEnabled() {
		return sinkInspect;
	}
	
	public boolean isBlockAttack() {
		return blockAttack;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		getData(data);
		return data;
	}
	
	/**
	 * Fills a DataFormat supplied by the caller; getData(FormatFactory) creates a fresh instance
	 * and delegates here.
	 */
	public void getData(DataFormat data) {

		data.put(ATTACK_TYPE, getAttackMeta().name());

		// Only disabled flags are written, so enabled settings stay implicit. For example,
		// sinkInspect false with blockAttack true yields ATTACK_TYPE plus SINK_INSPECT=false.
		if(! isSinkInspectEnabled() ) {
			data.put(SINK_INSPECT, isSinkInspectEnabled());
		}
		
		if(! isBlockAttack()) {
			data.put(BLOCK_ATTACK, isBlockAttack());
		}
	}
	
	public static AttackProtection newInstance(AttackMeta attackMeta, DataFormat data) throws RuleException {
		
		// SQL injection, server-side request forgery and path traversal get
		// ResourceAttackProtection, while cross-site scripting, OS command injection and code
		// injection get this class. Any other category, such as COMMAND_INJECTION or OTHERS, is
		// logged and rejected with INVALID_ATTACK_PROTECTION.
		switch (attackMeta) {
			case SQL_INJECTION:
			case SERVER_SIDE_REQUEST_FORGERY:
			case PATH_TRAVERSAL:			
				return new ResourceAttackProtection(attackMeta, data);
				
			case CROSS_SITE_SCRIPTING:
			case OS_COMMAND_INJECTION:
			case CODE_INJECTION:
				return new AttackProtection(attackMeta, data);
				
			default:
				LOGGER.log(Level.SEVERE, "Attack protection is not defined for attack meta type: {0}", attackMeta);
				throw new RuleException(RuleErrorCode.INVALID_ATTACK_PROTECTION);
		}
	}
}
