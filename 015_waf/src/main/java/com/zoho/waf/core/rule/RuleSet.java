package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Set of rules validated together against one input. The rules are ANDed, unless the set's EXPRESSION says otherwise.
 * <pre>
 * "TYPE":"RULESET",
 * "EXPRESSION":"TAG1 OR TAG2",	// optional
 * "RULE":[{...},{...}]
 * </pre>
 */
public class RuleSet extends Rule {

	protected static final String RULE = "RULE";

	protected List<Rule> rules;

	public RuleSet(RuleEngineManager ruleEngineManager, Rule parent, DataFormat data) throws RuleException {
		super(ruleEngineManager, parent, data);
	}

	public RuleSet(RuleEngineManager ruleEngineManager, Rule parent, String name) throws RuleException {
		super(ruleEngineManager, parent, name);
	}

	@Override
	protected void initialize(DataFormat data) throws RuleException {
		super.initialize(data);
		Collection<DataFormat> rulesData = data.getAllChildAsFormat(RULE);
		if (rulesData != null) {
			for (DataFormat ruleData : rulesData) {
				Rule rule = initObjectRule(ruleData);
				if (rule != null) {
					addRule(rule);
				}
			}
		}
	}

	/**
	 * Creates a rule of the set from its data.
	 */
	protected Rule initObjectRule(DataFormat ruleData) throws RuleException {
		return getRuleEngineManager().getRuleInstance(this, ruleData);
	}

	/**
	 * Learns a rule from the given input and adds it to the set.
	 */
	public void createAndUpdate(Object reference) throws RuleException {
		if (reference != null) {
			addRule(getRuleEngineManager().getRuleWithLearning(this, reference));
		}
	}

	public TypeDefinition.TYPE getRuleSetType() {
		return TypeDefinition.TYPE.RULESET;
	}

	@Override
	public void addRule(Rule rule) {
		if (rules == null) {
			rules = new ArrayList<>();
		}
		rules.add(rule);
		super.addRule(rule);
	}

	public List<Rule> getRules() {
		return rules;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put("TYPE", getRuleSetType().name());
		if (rules != null) {
			List<DataFormat> rulesData = new ArrayList<>(rules.size());
			for (Rule rule : rules) {
				rulesData.add(rule.getData(formatter));
			}
			data.putChildViaFormat(RULE, rulesData);
		}
		return data;
	}
}
