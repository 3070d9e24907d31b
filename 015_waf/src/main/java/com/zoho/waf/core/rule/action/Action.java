package com.zoho.waf.core.rule.action;

import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * Action of a rule, done after validation: true actions (match criteria true) when the input matched the rule,
 * false actions otherwise.
 * <pre>
 * "TYPE":"BLOCK",
 * "NAME":"ACTION_NAME",	// optional
 * "MATCH_CRITERIA":true	// optional; true by default
 * </pre>
 */
public abstract class Action {

	private static final String TYPE = "TYPE";
	private static final String NAME = "NAME";
	private static final String MATCH_CRITERIA = "MATCH_CRITERIA";

	public enum ACTION_TYPE {
		ALLOW, BLOCK, CAPTCHA, COUNT, EVENT, RULE
	}

	protected String name;
	protected boolean matchCriteria = true;

	public Action(DataFormat data) {
		this.name = data.getString(NAME);
		Object matchCriteriaObj = data.get(MATCH_CRITERIA);
		if (WAFCommonUtil.isValid(matchCriteriaObj)) {
			this.matchCriteria = WAFCommonUtil.toBoolean(matchCriteriaObj);
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * @return true if the action is done when the input matched the rule, false if done when it did not.
	 */
	public boolean getMatchCriteria() {
		return matchCriteria;
	}

	public abstract ACTION_TYPE getType();

	public abstract void doAction(Object input, Rule rule, ValidationResult result) throws GeneralException;

	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(TYPE, getType().name());
		if (name != null) {
			data.put(NAME, name);
		}
		if (!matchCriteria) {
			data.put(MATCH_CRITERIA, matchCriteria);
		}
		return data;
	}
}
