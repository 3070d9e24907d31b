package com.zoho.waf.old.rule.policy;

import com.zoho.waf.old.rule.Configuration;
import com.zoho.waf.old.rule.Rule;
import com.zoho.waf.old.rule.RuleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A policy of the XML security policy files: its configurations, rules and child policies.
 * <pre>
 * &lt;waf&gt;
 *   &lt;configuration name="validation.mode" value="learning"/&gt;
 *   &lt;policy name="common"&gt; &lt;rule name="..."/&gt; &lt;/policy&gt;
 *   &lt;policy name="app" refer="common"&gt; ... &lt;/policy&gt;
 * &lt;/waf&gt;
 * </pre>
 * A policy with a "refer" attribute also gets the rules of the referred policy. The flattened map gives every rule of
 * the policy and its child policies by name.
 */
public class Policy extends Rule {

	private static final Logger LOGGER = Logger.getLogger(Policy.class.getName());

	private static final String CONFIGURATION = "configuration";
	private static final String POLICY = "policy";
	private static final String VALUE = "value";
	private static final String REFER = "refer";

	public enum POLICY_TYPE {
		ROOT, CHILD
	}

	private final POLICY_TYPE type;
	private final Map<String, Configuration> configurations = new LinkedHashMap<>();
	private final Map<String, Rule> rules = new LinkedHashMap<>();
	private final Map<String, Policy> childPolicies = new LinkedHashMap<>();
	private Map<String, Rule> flattenedMap;

	public Policy(Rule parent, Element element, POLICY_TYPE type) {
		super(parent, element);
		this.type = type;
	}

	/**
	 * Reads the configurations, rules and child policies of the element into this policy.
	 */
	public void init(Element element) throws RuleException, WAFPolicyException {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element) node;
			String childName = child.getAttribute(NAME);
			if (CONFIGURATION.equals(child.getTagName())) {
				setConfiguration(new Configuration(childName, child.getAttribute(VALUE)));
			} else if (POLICY.equals(child.getTagName())) {
				Policy childPolicy = childPolicies.get(childName);
				if (childPolicy == null) {
					childPolicy = new Policy(this, child, POLICY_TYPE.CHILD);
					childPolicy.initFlattenedMap();
					childPolicies.put(childName, childPolicy);
				}
				childPolicy.init(child);
			} else {
				if (childName.isEmpty()) {
					LOGGER.log(Level.SEVERE, "Rule \"{0}\" without name in policy \"{1}\"", new Object[] { child.getTagName(), getName() });
					throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_INVALID);
				}
				addRule(new Rule(this, child));
			}
		}
	}

	private void addRule(Rule rule) {
		rules.put(rule.getName(), rule);
		if (flattenedMap != null) {
			flattenedMap.put(rule.getName(), rule);
		}
		if (getParent() instanceof Policy) {
			((Policy) getParent()).addToFlattenedMap(rule);
		}
	}

	private void addToFlattenedMap(Rule rule) {
		if (flattenedMap != null) {
			flattenedMap.put(rule.getName(), rule);
		}
		if (getParent() instanceof Policy) {
			((Policy) getParent()).addToFlattenedMap(rule);
		}
	}

	/**
	 * Copies into each child policy with a "refer" attribute the rules of the policy it refers.
	 */
	public void handleReferredPolicies() throws WAFPolicyException {
		for (Policy childPolicy : childPolicies.values()) {
			String referredName = childPolicy.attributes.get(REFER);
			if (referredName != null) {
				Policy referredPolicy = childPolicies.get(referredName);
				if (referredPolicy == null || referredPolicy == childPolicy) {
					LOGGER.log(Level.SEVERE, "Policy \"{0}\" refers unknown policy \"{1}\"", new Object[] { childPolicy.getName(), referredName });
					throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_INVALID);
				}
				for (Rule rule : referredPolicy.rules.values()) {
					if (!childPolicy.rules.containsKey(rule.getName())) {
						childPolicy.addRule(rule);
					}
				}
			}
			childPolicy.handleReferredPolicies();
		}
	}

	public void initFlattenedMap() {
		flattenedMap = new HashMap<>();
	}

	public void resetFlattenedMap() {
		if (flattenedMap != null) {
			flattenedMap.clear();
		}
		for (Policy childPolicy : childPolicies.values()) {
			childPolicy.resetFlattenedMap();
		}
	}

	public void setConfiguration(Configuration configuration) {
		configurations.put(configuration.getName(), configuration);
	}

	@Override
	public void toXML(Element element, Document document) {
		for (Configuration configuration : configurations.values()) {
			Element configurationElement = document.createElement(CONFIGURATION);
			configurationElement.setAttribute(NAME, configuration.getName());
			configurationElement.setAttribute(VALUE, configuration.getValue());
			element.appendChild(configurationElement);
		}
		List<Rule> ownRules = new ArrayList<>(rules.values());
		for (Rule rule : ownRules) {
			if (rule.getParent() == this) {
				rule.toXML(element, document);
			}
		}
		for (Policy childPolicy : childPolicies.values()) {
			Element policyElement = document.createElement(POLICY);
			for (Map.Entry<String, String> attribute : childPolicy.attributes.entrySet()) {
				policyElement.setAttribute(attribute.getKey(), attribute.getValue());
			}
			childPolicy.toXML(policyElement, document);
			element.appendChild(policyElement);
		}
	}
}
