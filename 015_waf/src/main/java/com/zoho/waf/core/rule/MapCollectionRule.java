package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

/**
 * Collection rule for a map of key value pairs (e.g. request parameters or headers); each entry is validated with the item rule.
 */
public class MapCollectionRule extends CollectionInputRule {

	public MapCollectionRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
		super(ruleEngineManager, parent, object);
	}

	public MapCollectionRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException {
		super(ruleEngineManager, parent, name, object);
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		return TypeDefinition.TYPE.MAP;
	}
}
