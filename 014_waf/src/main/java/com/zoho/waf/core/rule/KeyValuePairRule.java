/*
 * Matches a key/value pair through two component rules, one for the key and one for the value. The
 * key can arrive as a plain string, as a nested key rule, or both. initialize reconciles them: key
 * takes the reference of an equal-to key rule, and a plain key with no key rule gets an equal-to
 * rule built from it. getData writes the literal key when it is known, the nested key rule
 * otherwise, and then the value rule.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.KeyValuePairDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class KeyValuePairRule extends ValueRule {

	private Rule keyRule;
	private Rule valueRule;
	private String key;
	private static final int DEFAULT_LIMIT = 10;

	public KeyValuePairRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat ro) throws RuleException {
		super(ruleEngineManager, parent, ro);
	}

	public KeyValuePairRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException {
		super(ruleEngineManager, parent, name, object);
	}

	@Override
	protected void initialize(DataFormat ro) throws RuleException {
		super.initialize(ro);
		key = ro.getString(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY.name());
		keyRule = initComponentRule(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY, ro);
		// The reference of an equal-to key rule overrides the plain key string; the cast expects
		// that reference to be a String.
		if (keyRule != null && keyRule.getReference() != null && keyRule.getOperator() == OPERATOR.EQUAL_TO) {
			key = (String) keyRule.getReference();
		}

		if (keyRule == null && key != null) {
			// Builds an equal-to ValueRule from the plain key, so a key given only as text is
			// matched through keyRule like one given as a rule.
			keyRule = new ValueRule(getRuleEngineManager(), this, getName(), key, OPERATOR.EQUAL_TO);
		}
		valueRule = initComponentRule(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.VALUE, ro);

	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		return TypeDefinition.TYPE.KEY_VALUE_PAIR;
	}

	public Rule getKeyRule() {
		return keyRule;
	}

	public Rule getValueRule() {
		return valueRule;
	}

	/**
	 * Fixed at 10 for every rule; nothing read from the data changes it.
	 */
	public int getLimit() {
		return DEFAULT_LIMIT;
	}

	public String getKey() {
		return this.key;
	}

	@Override
	public void setComponentRule(Component component, Rule rule) {
		if (component instanceof KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT) {
			KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT keyValuePairComponent = (KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT) component;
			switch (keyValuePairComponent) {
			case KEY:
				this.keyRule = rule;
				break;
			case VALUE:
				this.valueRule = rule;
				break;
			// Any other component of this enum is ignored rather than handed to the parent.
			default:
				return;
			}
		} else {
			super.setComponentRule(component, rule);
		}
	}

	@Override
	public Rule getComponentRule(Component component) {
		if (component instanceof KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT) {
			KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT keyValuePairComponent = (KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT) component;
			switch (keyValuePairComponent) {
			case KEY:
				return getKeyRule();
			case VALUE:
				return getValueRule();
			default:
				return null;
			}
		} else {
			return super.getComponentRule(component);
		}
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat ro = super.getData(formatter);
		// The plain key takes precedence over keyRule, so a key rule set later through
		// setComponentRule is not written while key is non-null.
		if (key != null) {
			ro.put(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY.getName(), key);
		} else if (keyRule != null) {
			ro.putChildViaFormat(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY.getName(), keyRule.getData(formatter));
		}

		if (valueRule != null) {
			ro.putChildViaFormat(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.VALUE.getName(), valueRule.getData(formatter));
		}
		return ro;
	}
}
