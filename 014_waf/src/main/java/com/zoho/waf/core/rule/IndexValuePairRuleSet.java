/*
 * Collects index/value pair rules, keeping at most one rule without an index as a fallback and
 * filing indexed rules by their Range in insertion order. getRule returns the first indexed rule
 * whose range contains a position, and the fallback otherwise. Rules arrive either from a
 * DataFormat through initObjectRule or from definitions through createAndUpdate, which merges a
 * definition into a matching existing rule instead of adding a second one.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.IndexValuePairDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.format.DataFormat;

import java.util.LinkedHashMap;
import java.util.Map;

public class IndexValuePairRuleSet extends RuleSet {
	
	private IndexValuePairRule rule;
	private Map<Range, IndexValuePairRule> ruleMap;

	public IndexValuePairRuleSet(RuleEngineManager ruleEngineManager, Rule parent, DataFormat ro) throws RuleException {
		super(ruleEngineManager, parent, ro);
	}

	public IndexValuePairRuleSet(RuleEngineManager ruleEngineManager, Rule parent, String name) throws RuleException {
		super(ruleEngineManager, parent, name);
	}

	@Override
	protected Rule initObjectRule(DataFormat representationObject) throws RuleException {
		IndexValuePairRule rule = new IndexValuePairRule(getRuleEngineManager(), this, representationObject);
		// A second rule without an index throws, so the fallback is never replaced without notice.
		if (rule.getIndex() == null) {
			if (this.rule != null) {
				throw new RuntimeException("More than one array rule without index not allowed");
			}
			this.rule = rule;
		}
		else {
			if(ruleMap == null) {
				ruleMap = new LinkedHashMap<>();
			}
			// Map.put replaces any entry whose key equals this range.
			ruleMap.put(rule.getIndex(), rule);
		}
		return rule;
	}

	public IndexValuePairRule getRule(int index) {
		if (ruleMap != null) {
			// Ranges are checked in insertion order, so where they overlap the earliest one added
			// wins. With no match, or no map at all, the rule without an index is returned, which
			// may be null.
			for (Map.Entry<Range, IndexValuePairRule> rangeObject : ruleMap.entrySet()) {
				if (rangeObject.getKey().contains(index)) {
					return rangeObject.getValue();
				}
			}
		}
		return rule;
	}

	@Override
	public TypeDefinition.TYPE getRuleSetType() {
		return TypeDefinition.TYPE.INDEX_VALUE_PAIR_SET;
	}
	
	@Override
	public void createAndUpdate(Object reference) throws RuleException {
		if (reference instanceof IndexValuePairDefinition) {
			if(ruleMap == null) {
				ruleMap = new LinkedHashMap<>();
			}
			IndexValuePairDefinition indexValuePairDef = (IndexValuePairDefinition) reference;
			IndexValuePairRule indexValuePairRule = new IndexValuePairRule(getRuleEngineManager(), this, getName(), indexValuePairDef);
			// create fills in the index from the definition before the lookups below use it.
			indexValuePairRule.create();
			if (indexValuePairRule.getIndex() == null) {
				if (this.rule != null) {
					// An existing rule without an index takes in the definition through update
					// instead of being replaced.
					this.rule.update(indexValuePairDef);
					return;
				}
				else {
					this.rule = indexValuePairRule;
					super.addRule(this.rule);
				}
			}
			else {
				if (!ruleMap.containsKey(indexValuePairRule.getIndex())) {
					ruleMap.put(indexValuePairRule.getIndex(), indexValuePairRule);
					super.addRule(indexValuePairRule);
				}
				else {
					// A definition for an index already present updates that rule, and no new rule
					// is added to the set.
					IndexValuePairRule existingIndexValuePairRule = ruleMap.get(indexValuePairRule.getIndex());
					existingIndexValuePairRule.update(indexValuePairDef);
				}
			}
		}
	}
}
