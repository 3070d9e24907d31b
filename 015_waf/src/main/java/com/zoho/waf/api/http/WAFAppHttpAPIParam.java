package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.pii.PIIType;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Rule of a parameter of an API (or a default parameter of the app): its name (or a name pattern), the rule its
 * values must match, whether it is mandatory, how often it may occur and the separator that splits one value into
 * several. A parameter rule is learned from the values seen when API discovery is on.
 */
public class WAFAppHttpAPIParam implements DataFormattable {

	private static final Logger LOGGER = Logger.getLogger(WAFAppHttpAPIParam.class.getName());

	public static final String NAME = "NAME";
	public static final String NAME_REGEX = "NAME_REGEX";
	public static final String RULE = "RULE";
	public static final String MANDATORY = "MANDATORY";
	public static final String MIN_OCCURRENCE = "MIN_OCCURRENCE";
	public static final String MAX_OCCURRENCE = "MAX_OCCURRENCE";
	public static final String SPLIT_SEPARATOR = "SPLIT_SEPARATOR";
	public static final String PARAM_TYPE = "PARAM_TYPE";
	public static final String PII_TYPES = "PII_TYPES";

	/**
	 * Where the parameter is taken from: the query string, the body, or either (COMMON).
	 */
	public enum TYPE {
		QUERY, BODY, COMMON
	}

	protected String name;
	protected Pattern namePattern;
	protected Rule valueRule;
	protected boolean mandatory;
	protected int minOccurrence = -1;
	protected int maxOccurrence = -1;
	protected String splitSeparator;
	private TYPE paramType = TYPE.COMMON;
	private Collection<PIIType> piiTypes;

	public WAFAppHttpAPIParam(WAFApp app, DataFormat data) throws APIException, RuleException {
		this.name = data.getString(NAME);
		String nameRegex = data.getString(NAME_REGEX);
		if (nameRegex != null) {
			try {
				this.namePattern = Pattern.compile(nameRegex);
			} catch (PatternSyntaxException e) {
				LOGGER.log(Level.SEVERE, "Invalid name pattern \"{0}\"", nameRegex);
				throw new APIException(APIErrorCode.ERROR_INVALID_API_CONFIGURATION, e);
			}
		}
		if (name == null && namePattern == null) {
			LOGGER.log(Level.SEVERE, "Name of the API component is missing: {0}", data.getOriginal());
			throw new APIException(APIErrorCode.ERROR_INVALID_API_CONFIGURATION);
		}
		this.valueRule = WAFAgentRuleEngineManager.getInstance().getRuleInstance(null, data, RULE, false);
		this.mandatory = WAFCommonUtil.toBoolean(data.get(MANDATORY));
		if (data.get(MIN_OCCURRENCE) != null) {
			this.minOccurrence = WAFCommonUtil.toInt(data.get(MIN_OCCURRENCE));
		}
		if (data.get(MAX_OCCURRENCE) != null) {
			this.maxOccurrence = WAFCommonUtil.toInt(data.get(MAX_OCCURRENCE));
		}
		this.splitSeparator = data.getString(SPLIT_SEPARATOR);
		String type = data.getString(PARAM_TYPE);
		if (type != null) {
			this.paramType = TYPE.valueOf(type.toUpperCase());
		}
	}

	/**
	 * A parameter learned from the values of a request: the rule is learned from each value and merged.
	 */
	public WAFAppHttpAPIParam(String name, String[] values) throws RuleException {
		this.name = name;
		RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
		List<ValueRule> learnedRules = new ArrayList<>();
		Rule learnedRule = null;
		for (String value : values) {
			learnedRule = ruleEngineManager.getRuleWithLearning(null, name, value);
			if (learnedRule instanceof ValueRule) {
				learnedRules.add((ValueRule) learnedRule);
			}
		}
		this.valueRule = learnedRules.size() > 1 ? ValueRule.mergeLearnedValueRules(learnedRules) : learnedRule;
	}

	public WAFAppHttpAPIParam(String name, String[] values, Collection<PIIType> piiTypes) throws RuleException {
		this(name, values);
		this.piiTypes = piiTypes;
	}

	public String getName() {
		return name;
	}

	public Pattern getNamePattern() {
		return namePattern;
	}

	public boolean isNameMatched(String componentName) {
		return name != null ? name.equals(componentName) : namePattern.matcher(componentName).matches();
	}

	public Rule getValueRule() {
		return valueRule;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public int getMinOccurrence() {
		return minOccurrence;
	}

	public int getMaxOccurrence() {
		return maxOccurrence;
	}

	public String getSplitSeparator() {
		return splitSeparator;
	}

	public TYPE getParamType() {
		return paramType;
	}

	void setParamType(TYPE paramType) {
		this.paramType = paramType;
	}

	public Collection<PIIType> getPIITypes() {
		return piiTypes;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		if (name != null) {
			data.put(NAME, name);
		}
		if (namePattern != null) {
			data.put(NAME_REGEX, namePattern.pattern());
		}
		if (valueRule != null) {
			data.putChildViaFormat(RULE, valueRule.getData(formatter));
		}
		data.put(MANDATORY, mandatory);
		if (minOccurrence != -1) {
			data.put(MIN_OCCURRENCE, minOccurrence);
		}
		if (maxOccurrence != -1) {
			data.put(MAX_OCCURRENCE, maxOccurrence);
		}
		if (splitSeparator != null) {
			data.put(SPLIT_SEPARATOR, splitSeparator);
		}
		if (paramType != TYPE.COMMON) {
			data.put(PARAM_TYPE, paramType.name());
		}
		return data;
	}
}
