package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Map;

/**
 * Rule for a value made of the components of one enum (a part of a multipart form, an HTTP request): a rule per
 * component, given under the component's name.
 */
public abstract class ComponentValueRule extends ValueRule {

	protected ComponentValueRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
		super(ruleEngineManager, parent, object);
	}

	protected ComponentValueRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException {
		super(ruleEngineManager, parent, name, object);
	}

	/**
	 * @return the enum of the components this rule holds a rule for (read while the rule is built).
	 */
	protected abstract Class<? extends Component> getComponentType();

	@Override
	protected void initComponentRules(DataFormat object) throws RuleException {
		super.initComponentRules(object);
		for (Component component : getComponentType().getEnumConstants()) {
			initComponentRule(component, object);
		}
	}

	@Override
	public Rule getComponentRule(Component component) {
		if (getComponentRules() != null) {
			for (Map.Entry<Rule, Component> entry : getComponentRules().entrySet()) {
				if (entry.getValue() == component) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	@Override
	public void setComponentRule(Component component, Rule rule) {
		if (getComponentType().isInstance(component)) {
			addComponentRule(component, rule);
		}
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (getComponentRules() != null) {
			for (Map.Entry<Rule, Component> entry : getComponentRules().entrySet()) {
				data.putChildViaFormat(entry.getValue().getName(), entry.getKey().getData(formatter));
			}
		}
		return data;
	}
}
