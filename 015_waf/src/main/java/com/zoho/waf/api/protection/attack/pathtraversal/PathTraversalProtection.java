package com.zoho.waf.api.protection.attack.pathtraversal;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.attack.protection.AttackProtection;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * Path traversal protection of the app: whether the request URI is inspected, the rule that detects a traversal in
 * it, and how detected attacks are handled (block or report); the detection rule of the other parts of the request is
 * that of the attack protection.
 */
public class PathTraversalProtection extends HttpAPIAttackProtection {

	public static final String URI_INSPECT = "URI_INSPECT";
	public static final String URI_ATTACK_DETECTION_RULE = "URI_ATTACK_DETECTION_RULE";

	private final boolean uriInspect;
	private final Rule uriAttackDetectionRule;
	private final AttackProtection attackProtection;

	public PathTraversalProtection(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
		this.uriAttackDetectionRule = WAFAgentRuleEngineManager.getInstance().getRuleInstance(null, data, URI_ATTACK_DETECTION_RULE, false);
		this.uriInspect = uriAttackDetectionRule != null && WAFCommonUtil.toBoolean(true, data.get(URI_INSPECT));
		this.attackProtection = AttackProtection.newInstance(AttackMeta.PATH_TRAVERSAL, data);
	}

	public AttackProtection getAttackProtection() {
		return attackProtection;
	}

	public boolean isUriInspectEnabled() {
		return uriInspect;
	}

	public Rule getURIAttackDetectionRule() {
		return uriAttackDetectionRule;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put(URI_INSPECT, uriInspect);
		if (uriAttackDetectionRule != null) {
			data.putChildViaFormat(URI_ATTACK_DETECTION_RULE, uriAttackDetectionRule.getData(formatter));
		}
		attackProtection.getData(data);
		return data;
	}
}
