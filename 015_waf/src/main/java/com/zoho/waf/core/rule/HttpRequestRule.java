package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Map;

/**
 * Rule for an HTTP request: a rule per component, given under the component's name.
 * <pre>
 * "TYPE":"HTTP_REQUEST",
 * "URI":{"TYPE":"STRING", "OPERATOR":"regex_match", ...},	// a rule per component to check
 * "EXPRESSION":"..."	// optional; the component rules are ANDed by default
 * </pre>
 */
public class HttpRequestRule extends ValueRule {

	public HttpRequestRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
		super(ruleEngineManager, parent, object);
	}

	public HttpRequestRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException {
		super(ruleEngineManager, parent, name, object);
	}

	@Override
	protected void initComponentRules(DataFormat object) throws RuleException {
		super.initComponentRules(object);
		for (HttpRequestDefinition.HTTP_REQUEST_COMPONENT component : HttpRequestDefinition.HTTP_REQUEST_COMPONENT.values()) {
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
		if (component instanceof HttpRequestDefinition.HTTP_REQUEST_COMPONENT) {
			addComponentRule(component, rule);
		}
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		return TypeDefinition.TYPE.HTTP_REQUEST;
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
