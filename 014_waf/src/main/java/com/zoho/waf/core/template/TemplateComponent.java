package com.zoho.waf.core.template;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * An entry of a template: its name (a key, or an index range like "0-2" for arrays) and the rule its value must match.
 */
public class TemplateComponent {

	private static final String NAME = "NAME";
	private static final String VALUE = "VALUE";

	private final String name;
	private final Rule rule;
	private Range position;
	private int maxSize = -1;

	public TemplateComponent(WAFApp app, DataFormat dataFormat) throws APIException, RuleException {
		this.name = dataFormat.getString(NAME);
		DataFormat ruleData = dataFormat.getFirstChildAsFormat(VALUE);
		this.rule = ruleData != null ? WAFAgentRuleEngineManager.getInstance().getRuleInstance(null, ruleData) : null;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the rule the value must match, or null if any value is allowed
	 */
	public Rule getRule() {
		return rule;
	}

	/**
	 * @return the index range of an array template component
	 */
	public Range getPosition() {
		return position;
	}

	/**
	 * @param position the index range of the component
	 * @param maxSize the largest size of the array (-1 if not limited); indexes from it on are not in the component
	 */
	public void setPosition(Range position, int maxSize) {
		this.position = position;
		this.maxSize = maxSize;
	}

	/**
	 * @return true if the array index is in this component's range
	 */
	@SuppressWarnings("unchecked")
	public boolean isAtPosition(int index) {
		return position != null && (maxSize == -1 || index < maxSize) && position.contains(index);
	}

	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(NAME, name);
		if (rule != null) {
			data.putChildViaFormat(VALUE, rule.getData(formatter));
		}
		return data;
	}
}
