package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

/**
 * Rule for an HTTP response.
 */
public class HttpResponseRule extends ValueRule {

	public HttpResponseRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
		super(ruleEngineManager, parent, object);
	}

	public HttpResponseRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException {
		super(ruleEngineManager, parent, name, object);
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		return TypeDefinition.TYPE.HTTP_RESPONSE;
	}
}
