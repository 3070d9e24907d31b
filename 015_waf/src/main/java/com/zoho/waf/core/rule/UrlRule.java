package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

/**
 * Rule for a URL, matched by its text.
 */
public class UrlRule extends ValueRule {

	public UrlRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
		super(ruleEngineManager, parent, object);
	}

	public UrlRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException {
		super(ruleEngineManager, parent, name, object);
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		return TypeDefinition.TYPE.URL;
	}
}
