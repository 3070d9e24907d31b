package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.KeyValuePairDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Set of key value pair rules. Rules with a fixed key are looked up by the key of the input pair; the other rules
 * (e.g. with a pattern on the key) are dynamic rules, tried in turn.
 */
public class KeyValuePairRuleSet extends RuleSet {

	private Map<Object, KeyValuePairRule> keyToRuleMap;
	private List<KeyValuePairRule> dynamicRules;

	public KeyValuePairRuleSet(RuleEngineManager ruleEngineManager, Rule parent, DataFormat data) throws RuleException {
		super(ruleEngineManager, parent, data);
	}

	public KeyValuePairRuleSet(RuleEngineManager ruleEngineManager, Rule parent, String name) throws RuleException {
		super(ruleEngineManager, parent, name);
	}

	@Override
	protected Rule initObjectRule(DataFormat ruleData) throws RuleException {
		KeyValuePairRule rule = new KeyValuePairRule(getRuleEngineManager(), this, ruleData);
		putRule(rule);
		return rule;
	}

	private void putRule(KeyValuePairRule rule) {
		if (rule.getKey() != null) {
			if (keyToRuleMap == null) {
				keyToRuleMap = new HashMap<>();
			}
			keyToRuleMap.put(rule.getKey(), rule);
		} else {
			if (dynamicRules == null) {
				dynamicRules = new ArrayList<>();
			}
			dynamicRules.add(rule);
		}
	}

	public KeyValuePairRule getRule(Object key) {
		return keyToRuleMap != null && key != null ? keyToRuleMap.get(key.toString()) : null;
	}

	/**
	 * @return the rule learned for the key: a dynamic rule whose key rule is the key itself.
	 */
	private KeyValuePairRule getLearnedRule(Object key) {
		if (dynamicRules != null && key != null) {
			for (KeyValuePairRule rule : dynamicRules) {
				if (rule.getKeyRule() != null && key.equals(rule.getKeyRule().getReference())) {
					return rule;
				}
			}
		}
		return null;
	}

	public List<KeyValuePairRule> getDynamicRules() {
		return dynamicRules != null ? dynamicRules : new ArrayList<>();
	}

	@Override
	public TypeDefinition.TYPE getRuleSetType() {
		return TypeDefinition.TYPE.KEY_VALUE_PAIR_SET;
	}

	@Override
	public void createAndUpdate(Object reference) throws RuleException {
		if (reference instanceof KeyValuePairDefinition) {
			update((KeyValuePairDefinition) reference);
		} else if (reference instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) reference).entrySet()) {
				update(new com.zoho.waf.core.type.KeyValuePair(entry.getKey(), entry.getValue()));
			}
		}
	}

	/**
	 * Learns the given pair: updates the rule of its key, or adds a rule learned from it.
	 */
	public void update(KeyValuePairDefinition keyValuePair) throws RuleException {
		KeyValuePairRule rule = getRule(keyValuePair.getKey());
		if (rule == null) {
			rule = getLearnedRule(keyValuePair.getKey());
		}
		if (rule != null) {
			if (rule.getValueRule() != null) {
				rule.getValueRule().update(keyValuePair.getValue());
			}
			return;
		}
		KeyValuePairRule learnedRule = new KeyValuePairRule(getRuleEngineManager(), this, getName(), keyValuePair);
		learnedRule.create();
		putRule(learnedRule);
		addRule(learnedRule);
	}
}
