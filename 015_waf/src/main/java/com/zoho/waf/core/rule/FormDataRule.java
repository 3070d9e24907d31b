package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

/**
 * Rule for a part of a multipart form: a rule per component, given under the component's name.
 * <pre>
 * "TYPE":"FORM_DATA",
 * "URI":{"TYPE":"STRING", "OPERATOR":"regex_match", ...},	// a rule per component to check
 * "EXPRESSION":"..."	// optional; the component rules are ANDed by default
 * </pre>
 */
public class FormDataRule extends ComponentValueRule {

	public FormDataRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
		super(ruleEngineManager, parent, object);
	}

	public FormDataRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException {
		super(ruleEngineManager, parent, name, object);
	}

	@Override
	protected Class<? extends Component> getComponentType() {
		return FormDataDefinition.FORM_DATA_COMPONENT.class;
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		return TypeDefinition.TYPE.FORM_DATA;
	}
}
