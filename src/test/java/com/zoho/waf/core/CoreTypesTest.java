package com.zoho.waf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.condition.parser.ExpressionParser;
import com.zoho.waf.core.condition.parser.StringExpressionParser;
import com.zoho.waf.core.condition.parser.error.ExpressionParseException;
import com.zoho.waf.core.parser.DomainParser;
import com.zoho.waf.core.parser.IPParser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.parser.geoip.ZohoGeoIPParser;
import com.zoho.waf.core.rule.Condition;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.template.IndexValueTemplate;
import com.zoho.waf.core.template.Template;
import com.zoho.waf.core.type.Domain;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.def.DomainDefinition.DOMAIN_COMPONENT;
import com.zoho.waf.core.type.def.IPDefinition.IP_PROPERTY;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of the rule engine's value types: IP and domain parsing, rule expressions, templates. */
class CoreTypesTest {

	@Test
	void ipParserReadsIPv4AndIPv6AndRejectsOtherInput() throws Exception {
		IP ip = new IPParser(" 10.1.2.3 ").parse();
		assertEquals("10.1.2.3", ip.getValue());
		assertEquals(167838211L, ip.getIPv4AsLong());
		assertEquals(Boolean.TRUE, ip.getProperty(IP_PROPERTY.INTERNAL));
		assertEquals(Boolean.FALSE, new IPParser("203.0.113.7").parse().getProperty(IP_PROPERTY.INTERNAL));

		IP ipv6 = new IPParser("2001:db8::1").parse();
		assertFalse(ipv6.isIPv4());
		assertEquals(16, ipv6.getInetAddress().getAddress().length);

		for (String bad : new String[] {"256.1.1.1", "10.1.2", "example.com", ""}) {
			ParseException e = assertThrows(ParseException.class, () -> new IPParser(bad).parse(), bad);
			assertEquals(ParseErrorCode.ERROR_INVALID_INPUT, e.getErrorCode());
		}
	}

	@Test
	void torAddressIsAnonymousAndABotIsNot() {
		IP tor = new IP("185.220.101.1") {
			@Override
			public boolean isTor() {
				return true;
			}
		};
		IP bot = new IP("66.249.66.1") {
			@Override
			public boolean isBot() {
				return true;
			}
		};
		assertEquals(Boolean.TRUE, tor.getProperty(IP_PROPERTY.ANONYMOUS));
		assertEquals(Boolean.FALSE, bot.getProperty(IP_PROPERTY.ANONYMOUS));
	}

	@Test
	void geoIPParserFindsTheRangeOfAnIPv4Address(@TempDir Path dir) throws Exception {
		Path db = dir.resolve("geoip.csv");
		Files.writeString(db, "\"3405774848\",\"3405775103\",\"AU\",\"Australia\",\"Queensland\",\"Brisbane\",\"-27.46\",\"153.02\"\n"
				+ "\"3405775104\",\"3405775359\",\"IN\",\"India\",\"Tamil Nadu\",\"Chennai\",\"13.08\",\"80.27\"\n");
		System.setProperty(ZohoGeoIPParser.GEOIP_DB_FILE, db.toString());
		try {
			assertEquals("IN", new ZohoGeoIPParser("203.0.1.9").parse().getGeoIP().getCountryCode());
			assertEquals("brisbane", new ZohoGeoIPParser("203.0.0.255").parse().getGeoIP().getCity());
			assertEquals("-", new ZohoGeoIPParser("203.0.2.1").parse().getGeoIP().getCountryCode());
			assertThrows(ParseException.class, () -> new ZohoGeoIPParser("not-an-ip").parse());
		} finally {
			System.clearProperty(ZohoGeoIPParser.GEOIP_DB_FILE);
		}
	}

	@Test
	void domainParserSplitsLabelsAndRejectsInvalidNames() throws Exception {
		Domain domain = new DomainParser("Api.EU.Example.com.").parse();
		assertEquals("api.eu.example.com", domain.getValue());
		assertEquals("com", domain.getTLD());
		assertEquals("example", domain.getSLD());
		assertEquals("api.eu", domain.getLLD());
		assertEquals("example", domain.getParsedComponentValue(DOMAIN_COMPONENT.SLD).getValue());

		Domain twoLabels = new DomainParser("example.org").parse();
		assertEquals("org", twoLabels.getTLD());
		assertEquals("example", twoLabels.getSLD());
		assertNull(twoLabels.getLLD());

		for (String bad : new String[] {"localhost", "-bad.example.com", "a..b.com", "exa mple.com", "example.123"}) {
			ParseException e = assertThrows(ParseException.class, () -> new DomainParser(bad).parse(), bad);
			assertEquals(ParseErrorCode.DOMAIN_PARSING_FAILED, e.getErrorCode());
		}
	}

	/** A rule condition named by its tag, as rules are referred in expressions. */
	static final class Tag implements Condition {
		final String tag;

		Tag(String tag) {
			this.tag = tag;
		}

		@Override
		public String getTag() {
			return tag;
		}

		@Override
		public Object getReference() {
			return null;
		}

		@Override
		public OPERATOR getOperator() {
			return null;
		}

		@Override
		public String toString() {
			return tag;
		}
	}

	static Map<String, Condition> tags(String... names) {
		Map<String, Condition> map = new HashMap<>();
		for (String name : names) {
			map.put(name, new Tag(name));
		}
		return map;
	}

	/** Evaluates an expression tree the way rule validation walks it: leaves by their tag, AND / OR short-circuit. */
	static boolean eval(LogicalExpression expr, Set<String> matched) {
		if (expr.getLogicalOperator() == null) {
			return matched.contains(((Tag) expr.getCondition()).tag);
		}
		boolean left = eval(expr.getLeftExpr(), matched);
		if (expr.getLogicalOperator() == LogicalOperator.AND) {
			return left && eval(expr.getRightExpr(), matched);
		}
		return left || eval(expr.getRightExpr(), matched);
	}

	@Test
	void stringExpressionsGroupAndBeforeOrAndFollowParentheses() throws Exception {
		Map<String, Condition> rules = tags("r1", "r2", "r3");
		StringExpressionParser parser = new StringExpressionParser(rules::get);

		LogicalExpression expr = parser.parse("r1 OR r2 AND r3");
		assertEquals(LogicalOperator.OR, expr.getLogicalOperator());
		assertSame(rules.get("r1"), expr.getLeftExpr().getCondition());
		assertEquals(LogicalOperator.AND, expr.getRightExpr().getLogicalOperator());
		assertFalse(eval(expr, Set.of("r2")));
		assertTrue(eval(expr, Set.of("r1")));
		assertTrue(eval(expr, Set.of("r2", "r3")));

		LogicalExpression grouped = parser.parse("(r1 || r2) && r3");
		assertEquals(LogicalOperator.AND, grouped.getLogicalOperator());
		assertFalse(eval(grouped, Set.of("r1")));
		assertTrue(eval(grouped, Set.of("r2", "r3")));

		LogicalExpression chained = ExpressionParser.parse(rules::get, "r1 and r2 and r3");
		assertEquals(LogicalOperator.AND, chained.getLogicalOperator());
		assertEquals(LogicalOperator.AND, chained.getLeftExpr().getLogicalOperator());
		assertSame(rules.get("r3"), chained.getRightExpr().getCondition());

		assertSame(rules.get("r2"), parser.parse("r2").getCondition());
	}

	@Test
	void invalidStringExpressionsAreRejected() {
		StringExpressionParser parser = new StringExpressionParser(tags("r1", "r2")::get);
		for (String bad : new String[] {"r1 AND r9", "(r1 OR r2", "r1 OR", "AND r1", "r1 r2", "()", ""}) {
			ExpressionParseException e = assertThrows(ExpressionParseException.class, () -> parser.parse(bad), bad);
			assertEquals(ExpressionParseException.ErrorCode.INVALID_EXPRESSION, e.getErrorCode());
		}
	}

	/** Rule engine of the tests: templates by name, no named regexes or lists. */
	static final class TemplateEngine extends RuleEngineManager {
		final Map<String, Template> templates = new HashMap<>();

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
			return templates.get(name);
		}
	}

	static DataFormat json(String json) {
		return FormatFactory.JSON.newInstance(new JSONObject(json));
	}

	static boolean matches(RuleEngineManager engine, Rule rule, Object input) throws Exception {
		Validator validator = engine.getValidatorInstance(rule, input);
		validator.validate();
		return validator.getResult().isMatched();
	}

	@Test
	void templatesLimitKeysSizeAndValuesOfObjectsAndArrays() throws Exception {
		try {
			WAFAgentRuleEngineManager.init(null);
		} catch (Exception alreadyInitialized) {
			// components build their rules with the agent's rule engine; one is enough for all tests
		}
		TemplateEngine engine = new TemplateEngine();
		Template user = Template.getInstance(null, "JSONOBJECT", json("{NAME:user, TYPE:JSONOBJECT, MAX_SIZE:2, KEY:["
				+ "{NAME:name, VALUE:{TYPE:STRING, MAX_LEN:5}}, {NAME:role, VALUE:{TYPE:STRING, OPERATOR:equal_to, REFERENCE:admin}},"
				+ "{NAME:team}]}"));
		Template pair = Template.getInstance(null, "JSONARRAY", json("{NAME:pair, TYPE:JSONARRAY, MAX_SIZE:3, INDEX:["
				+ "{NAME:'0', VALUE:{TYPE:STRING, OPERATOR:equal_to, REFERENCE:key}}, {NAME:'1-2', VALUE:{TYPE:STRING, MAX_LEN:3}}]}"));
		assertTrue(pair instanceof IndexValueTemplate);
		engine.templates.put(user.getTemplateName(), user);
		engine.templates.put(pair.getTemplateName(), pair);

		Rule object = engine.getRuleInstance(json("{TYPE:JSONOBJECT, OPERATOR:template_match, REFERENCE:user}"));
		assertTrue(matches(engine, object, "{\"name\":\"bob\",\"role\":\"admin\"}"));
		assertTrue(matches(engine, object, new JSONObject("{team:x}")));
		assertFalse(matches(engine, object, "{\"name\":\"bob\",\"role\":\"guest\"}"), "value rule of the key");
		assertFalse(matches(engine, object, "{\"name\":\"robert\"}"), "value rule of the key");
		assertFalse(matches(engine, object, "{\"name\":\"bob\",\"owner\":\"x\"}"), "key not in the template");
		assertFalse(matches(engine, object, "{\"name\":\"bob\",\"role\":\"admin\",\"team\":\"x\"}"), "more keys than MAX_SIZE");

		Rule array = engine.getRuleInstance(json("{TYPE:JSONARRAY, OPERATOR:template_match, REFERENCE:pair}"));
		assertTrue(matches(engine, array, "[\"key\",\"abc\",\"de\"]"));
		assertFalse(matches(engine, array, "[\"other\",\"abc\"]"), "rule of index 0");
		assertFalse(matches(engine, array, "[\"key\",\"abcd\"]"), "rule of index range 1-2");
		assertFalse(matches(engine, array, "[\"key\",\"a\",\"b\",\"c\"]"), "more elements than MAX_SIZE");
	}
}
