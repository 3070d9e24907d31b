package com.zoho.waf.core.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.rule.action.BlockAction;
import com.zoho.waf.core.template.Template;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.core.validator.RuleSetValidator;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Rules built from their configuration by a rule engine manager, and inputs validated against them as the agent does.
 */
class RuleEngineTest {

	/** A host's rule engine manager: no named regexes, lists or templates; BLOCK actions as the agent builds them. */
	private static final RuleEngineManager MANAGER = new RuleEngineManager() {
		@Override
		public Pattern getRegex(String expression) {
			return null;
		}

		@Override
		public List<String> getList(String name) {
			return null;
		}

		@Override
		public Template getTemplate(String name) {
			return null;
		}

		@Override
		public Action getActionInstance(DataFormat actionData) throws RuleException {
			return "BLOCK".equals(actionData.getString("TYPE")) ? new BlockAction(actionData) : super.getActionInstance(actionData);
		}
	};

	private static DataFormat data(String json) {
		return FormatFactory.JSON.newInstance(new JSONObject(json));
	}

	private static boolean matches(Rule rule, Object input) throws Exception {
		return Validator.validate(rule, input).isMatched();
	}

	@Test
	void valueRulesAllowOrRejectTheirInput() throws Exception {
		Rule user = MANAGER.getRuleInstance(data("{'NAME':'user','TYPE':'STRING','OPERATOR':'regex_match','REFERENCE':'[a-z]+','MAX_LEN':8}"));
		assertTrue(matches(user, "alice"));
		assertFalse(matches(user, "Alice1"));
		assertFalse(matches(user, "alicealice"));

		Rule age = MANAGER.getRuleInstance(data("{'NAME':'age','TYPE':'INT','OPERATOR':'range','REFERENCE':'18-60'}"));
		assertTrue(age instanceof NumericRule);
		assertTrue(matches(age, "42"));
		assertFalse(matches(age, "61"));
		ParseException notNumber = assertThrows(ParseException.class, () -> Validator.validate(age, "forty"));
		assertEquals(ParseErrorCode.ERROR_INVALID_INPUT, notNumber.getErrorCode());
	}

	@Test
	void rangeListsAllowAValueOfAnyOfTheirRanges() throws Exception {
		Rule office = MANAGER.getRuleInstance(data("{'NAME':'office','TYPE':'IP','OPERATOR':'range','REFERENCE_FORMAT':'list','REFERENCE':'10.0.0.0-10.0.0.255,192.168.0.0-192.168.0.255'}"));
		assertTrue(matches(office, "10.0.0.5"));
		assertTrue(matches(office, "192.168.0.9"));
		assertFalse(matches(office, "8.8.8.8"));

		// a learned range merged into a rule
		NumericRule count = (NumericRule) MANAGER.getRuleInstance(data("{'NAME':'n','TYPE':'INT','OPERATOR':'range','REFERENCE':'11-50'}"));
		count.mergeValueRule((NumericRule) MANAGER.getRuleInstance(data("{'NAME':'n','TYPE':'INT','OPERATOR':'range','REFERENCE':'1-5'}")));
		assertTrue(matches(count, "3"));
		assertTrue(matches(count, "20"));
		assertFalse(matches(count, "8"));
	}

	@Test
	void policyRuleSetFollowsItsExpression() throws Exception {
		WAFProtectionPolicy policy = new WAFProtectionPolicy(MANAGER, data("{'POLICY_AUTO_ID':7,'NAME':'login','TRAFFIC':'egress','EXPRESSION':'user OR mail','RULE':["
				+ "{'NAME':'user','TYPE':'STRING','OPERATOR':'regex_match','REFERENCE':'[a-z]+'},"
				+ "{'NAME':'mail','TYPE':'STRING','OPERATOR':'regex_match','REFERENCE':'[a-z]+@[a-z]+\\\\.com'}]}"));
		assertEquals(WAFProtectionPolicy.TRAFFIC.EGRESS, policy.getTrafficType());
		assertEquals(2, policy.getRules().size());

		for (String allowed : new String[] { "bob", "bob@zoho.com" }) {
			RuleSetValidator validator = MANAGER.getRuleSetValidatorInstance(policy.getRuleSet(), allowed);
			validator.validate();
			assertTrue(validator.getResult().isMatched(), allowed);
		}
		RuleSetValidator rejected = MANAGER.getRuleSetValidatorInstance(policy.getRuleSet(), "Bob <script>");
		rejected.validate();
		assertFalse(rejected.getResult().isMatched());
		assertEquals(2, rejected.getResult().getCollectionRuleResults().size());

		assertThrows(PolicyException.class, () -> new WAFProtectionPolicy(MANAGER, data("{'NAME':'p','TRAFFIC':'sideways'}")));
	}

	@Test
	void parameterMapIsCheckedPairByPair() throws Exception {
		Rule params = MANAGER.getRuleInstance(data("{'NAME':'params','TYPE':'MAP','MAX_SIZE':2,'ITEM':{'TYPE':'KEY_VALUE_PAIR_SET','RULE':["
				+ "{'KEY':'user','VALUE':{'TYPE':'STRING','OPERATOR':'regex_match','REFERENCE':'[a-z]+'}},"
				+ "{'KEY':'age','VALUE':{'TYPE':'INT','OPERATOR':'range','REFERENCE':'18-60'}}]}}"));
		assertTrue(matches(params, map("user", "alice", "age", "30")));
		assertFalse(matches(params, map("user", "alice", "age", "70")));
		assertFalse(matches(params, map("user", "alice", "admin", "true")));
		assertFalse(matches(params, map("user", "a", "age", "30", "x", "y")));
	}

	@Test
	void requestRuleBlocksMatchedRequestWithItsErrorCode() throws Exception {
		WAFProtectionPolicy policy = new WAFProtectionPolicy(MANAGER, data("{'NAME':'admin','RULE':[{'NAME':'adminPost','TYPE':'HTTP_REQUEST',"
				+ "'URI':{'TYPE':'STRING','OPERATOR':'starts_with','REFERENCE':'/admin'},'METHOD':{'TYPE':'STRING','OPERATOR':'equal_to','REFERENCE':'POST'},"
				+ "'ACTION':[{'TYPE':'BLOCK'}]}]}"));
		Rule adminPost = policy.getRuleSet().getRules().get(0);

		// component by component, as the custom protection validates a request
		Map<Rule, ValidationResult> uriResults = MANAGER.getRuleSetValidatorInstance(policy.getRuleSet(), request("/admin/users", "GET"))
				.validateComponent(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.URI);
		assertTrue(uriResults.get(adminPost).getComponentResults().get(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.URI).isMatched());
		assertTrue(MANAGER.getRuleSetValidatorInstance(policy.getRuleSet(), request("/home", "POST"))
				.validateComponent(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.URI).isEmpty());

		// the whole request
		assertFalse(matches(adminPost, request("/admin/users", "GET")));
		ValidationException e = assertThrows(ValidationException.class, () -> Validator.validate(adminPost, request("/admin/users", "POST")));
		assertEquals(ValidatorErrorCode.ERROR_VALIDATION_ACTION, e.getErrorCode());
		assertEquals(ValidatorErrorCode.ERROR_INVALID_INPUT, ((ValidationException) e.getCause()).getErrorCode());
		assertTrue(e.getValidationResult().isMatched());
		assertEquals("adminPost", e.getValidationResult().getRule().getName());
	}

	/** A request as the rule engine reads it: its components by name; the interface's default methods for the rest. */
	private static HttpRequestDefinition request(String uri, String method) {
		Map<Component, Object> components = Map.of(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.URI, uri, HttpRequestDefinition.HTTP_REQUEST_COMPONENT.METHOD, method);
		return (HttpRequestDefinition) Proxy.newProxyInstance(RuleEngineTest.class.getClassLoader(), new Class<?>[] { HttpRequestDefinition.class }, (proxy, m, args) -> {
			if (m.getName().equals("getParsedComponentValue")) {
				return new ParsedObject(components.get(args[0]));
			}
			return m.isDefault() ? InvocationHandler.invokeDefault(proxy, m, args) : null;
		});
	}

	private static Map<String, String> map(String... keyValues) {
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}
}
