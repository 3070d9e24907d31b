package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

/**
 * Set of rules on the components of a structured input: each rule is named after the component it validates.
 * <pre>
 * "TYPE":"RULE_COMPONENT_SET",
 * "RULE":[{"NAME":"URI", "TYPE":"STRING", ...}, {"NAME":"METHOD", ...}]
 * </pre>
 */
public class RuleComponentSet extends RuleSet {

	public RuleComponentSet(RuleEngineManager ruleEngineManager, Rule parent, DataFormat data) throws RuleException {
		super(ruleEngineManager, parent, data);
	}

	public RuleComponentSet(RuleEngineManager ruleEngineManager, Rule parent, String name) throws RuleException {
		super(ruleEngineManager, parent, name);
	}

	@Override
	public TypeDefinition.TYPE getRuleSetType() {
		return TypeDefinition.TYPE.RULE_COMPONENT_SET;
	}
}
