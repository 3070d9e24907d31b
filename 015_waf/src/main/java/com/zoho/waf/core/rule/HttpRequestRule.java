package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

/**
 * Rule for an HTTP request: a rule per component, given under the component's name.
 * <pre>
 * "TYPE":"HTTP_REQUEST",
 * "URI":{"TYPE":"STRING", "OPERATOR":"regex_match", ...},	// a rule per component to check
 * "EXPRESSION":"..."	// optional; the component rules are ANDed by default
 * </pre>
 */
public class HttpRequestRule extends ComponentValueRule {

	public HttpRequestRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
		super(ruleEngineManager, parent, object);
	}

	public HttpRequestRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException {
		super(ruleEngineManager, parent, name, object);
	}

	@Override
	protected Class<? extends Component> getComponentType() {
		return HttpRequestDefinition.HTTP_REQUEST_COMPONENT.class;
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		return TypeDefinition.TYPE.HTTP_REQUEST;
	}
}
