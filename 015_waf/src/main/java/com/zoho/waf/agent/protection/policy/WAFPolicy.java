/*
 * Builds a security policy from a DataFormat record and writes it back under the same keys. It
 * holds id, name, enablement, expiry, type, API include and exclude lists, and a rule list.
 * Construction is all-or-nothing: a rule that fails to build, is empty or lacks valid actions is
 * logged with its policy and stops construction with a RuleException. Rules are kept sorted by
 * priority. getData mirrors the constructor, omitting the id and expiry when they are -1 and any
 * list left null.
 */
package com.zoho.waf.agent.protection.policy;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFPolicy {
	
	private static final Logger LOGGER = Logger.getLogger(WAFPolicy.class.getName());
	
	public static final String POLICY_AUTO_ID = "POLICY_AUTO_ID"; //No I18N
	public static final String NAME = "NAME"; // No I18N
	public static final String ENABLED = "ENABLED"; //No I18N
	public static final String EXPIRY_TIME = "EXPIRY_TIME"; //No I18N
	public static final String COVERAGE = "COVERGAE"; //No I18N
	public static final String API_INCLUDE_LIST = "API_INCLUDE_LIST"; //No I18N
	public static final String API_EXCLUDE_LIST = "API_EXCLUDE_LIST"; //No I18N
	public static final String TYPE = "TYPE"; //No I18N
	
	private static final String RULE = "RULE"; //No I18N
	
	
	public static enum POLICY_TYPE {
		PORTAL,
		APP,
		API
	}
	
	public static enum POLICY_SCOPE_COVERAGE {
		INCLUDE_LIST,
		EXCLUDE_LIST
	}
	
	/**
	 * -1 marks a policy with no id, and getData then leaves the key out.
	 */
	protected long policyAutoId = -1;
	protected String name;
	protected POLICY_TYPE type;
	protected boolean enabled;
	/**
	 * -1 means the policy never expires. Any other value is compared with
	 * System.currentTimeMillis, so it is in epoch milliseconds.
	 */
	protected long expiryTime;
	/**
	 * Null when the record has no RULE children. getData then writes no RULE entry, unlike an
	 * empty list, which is written as empty.
	 */
	protected ArrayList<Rule> policyRules;
	protected List<String> apiIncludeList;
	protected List<String> apiExcludeList;
	
	public WAFPolicy(DataFormat data) throws RuleException {
		policyAutoId = WAFCommonUtil.toLong(data.get(POLICY_AUTO_ID));
		name = data.getString(NAME);
		enabled = WAFCommonUtil.toBoolean(data.get(ENABLED));
		expiryTime = WAFCommonUtil.toLong(data.get(EXPIRY_TIME));
		String typeVal = data.getString(TYPE);
		// valueOf needs the exact constant name, e.g. "APP". Other text throws
		// IllegalArgumentException and null throws NullPointerException.
		type = POLICY_TYPE.valueOf(typeVal);
		Collection<DataFormat> protecionRulesData = data.getAllChildAsFormat(RULE);
		if(protecionRulesData != null) {
			policyRules = new ArrayList<>();
			RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
			for (DataFormat protecionRuleData : protecionRulesData) {
				Rule policyRule = null;
				try {
					policyRule = ruleEngineManager.getRuleInstance(protecionRuleData);
				} catch (RuleException ex) {
					// The rule object was never built, so the log reads its name and id straight
					// from the raw record before rethrowing.
					LOGGER.log(Level.SEVERE, "Rule initialization failed for rule \"{0}\" with id \"{1}\" in policy \"{2}\" with id {3} and exception {4}, throwing exception from here", 
							new Object[] {protecionRuleData.getString("NAME"), String.valueOf(protecionRuleData.getString("RULE_AUTO_ID")), name, String.valueOf(policyAutoId), ex.getMessage()}); //No I18N
					throw ex;
				}
				// A rule that built is still rejected when empty or when its actions are not
				// valid, so every stored rule has actions.
				if(policyRule.isEmptyRule()) {
					LOGGER.log(Level.SEVERE, "Rule intialization for rule \"{0}\" with id \"{1}\" in policy \"{2}\" with id \"{3}\", throwing exception from here",
							new Object[]{policyRule.getName(), String.valueOf(policyRule.getRuleAutoId()), name, String.valueOf(policyAutoId)});
					throw new RuleException(RuleErrorCode.RULE_INITIALIZATION_FAILED); 
				}
				if(!WAFCommonUtil.isValid(policyRule.getActions())) {
					LOGGER.log(Level.SEVERE, "Rule initialization failed for rule {0} with id \"{1}\" in policy \"{2}\" with id \"{3}\", throwing exception from here",
							new Object[] {policyRule.getName(), String.valueOf(policyRule.getRuleAutoId()), name, String.valueOf(policyAutoId)});
					throw new RuleException(RuleErrorCode.ACTION_INITIALIZATION_FAILED);
				}
				policyRules.add(policyRule);
			}
			// Ascending by priority. The sort is stable, so priorities 5, 1, 5 become 1, 5, 5 with
			// the two 5s in record order.
			Collections.sort(policyRules, Comparator.comparing(Rule::getPriority));
		}
		String apiIncludeListStr = data.getString(API_INCLUDE_LIST);
		// Comma separated, e.g. "a,b" gives two entries. A missing key leaves the list null rather
		// than empty.
		if(apiIncludeListStr != null) {
			apiIncludeList = StringUtil.splitToList(',', apiIncludeListStr);
		}
		String apiExcludeListStr = data.getString(API_EXCLUDE_LIST);
		if(apiExcludeListStr != null) {
			apiExcludeList = StringUtil.splitToList(',', apiExcludeListStr);
		}
	}

	public long getPolicyAutoId() {
		return policyAutoId;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public long getExpiryTime() {
		return expiryTime;
	}

	public POLICY_TYPE getType() {
		return type;
	}

	List<String> getAPIExcludeList() {
		return apiExcludeList;
	}

	List<String> getAPIIncludeList() {
		return apiIncludeList;
	}

	ArrayList<Rule> getPolicyRules() {
		return policyRules;
	}
	
	public boolean isExpired() {
		// Example: with expiryTime 1000 the policy is expired once the clock passes 1000 ms, while
		// -1 short-circuits to never expired.
		return expiryTime == -1 ? false : expiryTime < System.currentTimeMillis();
	}
	
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		if (policyAutoId != -1) {
			data.put(POLICY_AUTO_ID, policyAutoId);
		}
		data.put(NAME, getName());
		data.put(ENABLED, isEnabled());
		// The enum keeps the default toString, which is its name, so the constructor's valueOf
		// reads this value back.
		data.put(TYPE, getType().toString());
		if(getExpiryTime() != -1) {
			data.put(EXPIRY_TIME, getExpiryTime());
		}
		if (policyRules != null) {
			Collection<DataFormat> ipRulesData = new ArrayList<>();
			for (Rule rule : policyRules) {
				ipRulesData.add(rule.getData(formatter));
			}
			data.putChildViaFormat(RULE, ipRulesData);
		}
		if(getAPIIncludeList() != null) {
			data.put(API_INCLUDE_LIST, StringUtil.joinToString(getAPIIncludeList()));
		}
		if(getAPIExcludeList() != null) {
			data.put(API_EXCLUDE_LIST, StringUtil.joinToString(getAPIExcludeList()));
		}
		return data;
	}
}
