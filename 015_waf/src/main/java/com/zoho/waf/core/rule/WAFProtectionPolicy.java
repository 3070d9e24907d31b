package com.zoho.waf.core.rule;

import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Protection policy of an app: a named rule set applied to the ingress (requests) or egress traffic.
 * <pre>
 * "POLICY_AUTO_ID":1,
 * "NAME":"POLICY_NAME",
 * "ENABLED":true,	// optional; enabled by default
 * "TRAFFIC":"INGRESS",	// optional; INGRESS by default
 * "EXPRESSION":"TAG1 OR TAG2",	// optional
 * "RULE":[{...}]
 * </pre>
 */
public class WAFProtectionPolicy implements DataFormattable {

	private static final Logger LOGGER = Logger.getLogger(WAFProtectionPolicy.class.getName());

	private static final String POLICY_AUTO_ID = "POLICY_AUTO_ID";
	private static final String NAME = "NAME";
	private static final String ENABLED = "ENABLED";
	private static final String TRAFFIC_TYPE = "TRAFFIC";

	public enum TRAFFIC {
		INGRESS, EGRESS
	}

	private final RuleEngineManager ruleEngineManager;
	private long policyAutoId = -1;
	private String name;
	private boolean enabled = true;
	private TRAFFIC trafficType = TRAFFIC.INGRESS;
	private RuleSet ruleSet;

	public WAFProtectionPolicy(RuleEngineManager ruleEngineManager, DataFormat data) throws RuleException, PolicyException {
		this.ruleEngineManager = ruleEngineManager;
		this.policyAutoId = WAFCommonUtil.toLong(data.get(POLICY_AUTO_ID));
		this.name = data.getString(NAME);
		if (name == null) {
			LOGGER.log(Level.SEVERE, "Policy name not found. Policy Auto ID: {0}", policyAutoId);
			throw new PolicyException(RuleErrorCode.RULE_INITIALIZATION_FAILED);
		}
		Object enabledObj = data.get(ENABLED);
		if (WAFCommonUtil.isValid(enabledObj)) {
			this.enabled = WAFCommonUtil.toBoolean(enabledObj);
		}
		String traffic = data.getString(TRAFFIC_TYPE);
		if (traffic != null) {
			try {
				this.trafficType = TRAFFIC.valueOf(StringUtil.toUpperCase(traffic));
			} catch (IllegalArgumentException e) {
				LOGGER.log(Level.SEVERE, "Invalid traffic type \"{0}\" in policy \"{1}\"", new Object[] { traffic, name });
				throw new PolicyException(RuleErrorCode.INVALID_RULE_TYPE);
			}
		}
		this.ruleSet = new RuleSet(ruleEngineManager, null, data);
	}

	private WAFProtectionPolicy(WAFProtectionPolicy policy) {
		this.ruleEngineManager = policy.ruleEngineManager;
		this.policyAutoId = policy.policyAutoId;
		this.name = policy.name;
		this.enabled = policy.enabled;
		this.trafficType = policy.trafficType;
		this.ruleSet = policy.ruleSet;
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

	public TRAFFIC getTrafficType() {
		return trafficType;
	}

	public RuleSet getRuleSet() {
		return ruleSet;
	}

	public Collection<Rule> getRules() {
		return ruleSet != null ? ruleSet.getRules() : null;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = ruleSet.getData(formatter);
		if (policyAutoId != -1) {
			data.put(POLICY_AUTO_ID, policyAutoId);
		}
		data.put(NAME, name);
		data.put(ENABLED, enabled);
		data.put(TRAFFIC_TYPE, trafficType.name());
		return data;
	}

	/**
	 * Builds a copy of a policy with other rules.
	 */
	public static class Builder {

		private final WAFProtectionPolicy policy;

		public Builder(WAFProtectionPolicy policy) {
			this.policy = new WAFProtectionPolicy(policy);
		}

		public Builder rules(Collection<Rule> rules) throws RuleException {
			RuleSet newRuleSet = new RuleSet(policy.ruleEngineManager, null, policy.name);
			newRuleSet.setMode(Mode.CONTROL);
			for (Rule rule : rules) {
				newRuleSet.addRule(rule);
			}
			policy.ruleSet = newRuleSet;
			return this;
		}

		public WAFProtectionPolicy build() {
			return policy;
		}
	}
}
