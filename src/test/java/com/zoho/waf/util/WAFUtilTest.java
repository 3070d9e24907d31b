package com.zoho.waf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;
import com.zoho.waf.util.format.DataFormatUtil;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;
import com.zoho.waf.util.json.JacksonLibrary;
import com.zoho.waf.util.stats.Measurement;
import com.zoho.waf.util.stats.StatsKeyBase;
import com.zoho.waf.util.tool.regex.RegexGenerator;
import com.zoho.waf.util.wrapper.TimedPatternMatcherFactory;

import java.io.File;
import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Rules of the WAF util foundation: IP, range and domain parsing and matching; configuration read as JSON and XML. */
class WAFUtilTest {

	@Test
	void ipLiteralsParseToNumbersAndMatchSubnetsAndPrivateRanges() {
		assertEquals(167772161L, IPUtil.ipToLong("10.0.0.1"));
		assertEquals(167772161L, IPUtil.ipv4ToLong(IPUtil.parseAddress("10.0.0.1").getAddress()));
		assertEquals("10.0.0.1", IPUtil.parseAddress("10.0.0.1").getHostAddress());
		assertTrue(IPUtil.isValidIPv4("255.255.255.255"));
		for (String notIPv4 : new String[] { "256.1.1.1", "1.2.3", "01.2.3.4", "a.b.c.d", "::1" }) {
			assertFalse(IPUtil.isValidIPv4(notIPv4), notIPv4);
		}
		// literal addresses only: a host name is never resolved
		assertNull(IPUtil.parseAddress("intranet.example.com"));
		assertFalse(IPUtil.isValidIP("intranet.example.com"));
		assertInstanceOf(Inet6Address.class, IPUtil.parseAddress("[2001:db8::1]"));
		assertEquals(BigInteger.ONE, IPUtil.ipv6ToBigint(IPUtil.parseAddress("::1").getAddress()));

		for (String internal : new String[] { "10.20.30.40", "172.16.0.1", "172.31.255.255", "192.168.1.1", "127.0.0.1", "169.254.1.1", "fd00::5", "::1" }) {
			assertTrue(IPUtil.isPrivateIP(internal), internal);
		}
		for (String external : new String[] { "172.32.0.1", "203.0.113.5", "2001:db8::1", "not-an-ip" }) {
			assertFalse(IPUtil.isPrivateIP(external), external);
		}

		Subnet subnet = new Subnet(IPUtil.ipToLong("192.168.16.0"), 20);
		assertTrue(subnet.isInRange(IPUtil.ipToLong("192.168.16.1")));
		assertTrue(subnet.isInRange(IPUtil.ipToLong("192.168.31.254")));
		assertFalse(subnet.isInRange(IPUtil.ipToLong("192.168.32.1")));
		assertTrue(new Subnet(IPUtil.ipToLong("10.1.0.0"), 16).isInRange(IPUtil.ipToLong("10.1.200.3")));
		assertFalse(new Subnet(IPUtil.ipToLong("10.1.0.0"), 16).isInRange(IPUtil.ipToLong("10.2.0.3")));
	}

	@Test
	void rangesAreReadWrittenMergedAndMatchedInclusively() {
		Range<Long> ipRange = new Range<>(IPUtil.ipToLong("10.0.0.10"), IPUtil.ipToLong("10.0.0.20"), null);
		assertTrue(ipRange.contains(IPUtil.ipToLong("10.0.0.10")));
		assertTrue(ipRange.contains(IPUtil.ipToLong("10.0.0.20")));
		assertFalse(ipRange.contains(IPUtil.ipToLong("10.0.0.21")));
		assertTrue(new Range<>(5L, 10L, null).contains(7), "an Integer is compared by value with Long limits");

		Range<?> intRange = RangeUtil.createRange(" 5 - 10 ", TypeDefinition.TYPE.INT);
		assertEquals(5, intRange.getLowerLimit());
		assertEquals(10, intRange.getUpperLimit());
		assertTrue(intRange.contains(10));
		assertFalse(intRange.contains(11));
		assertEquals(1.5, RangeUtil.createRange("1.5-2.5", TypeDefinition.TYPE.DOUBLE).getLowerLimit());
		assertEquals(7, RangeUtil.createRange("7", TypeDefinition.TYPE.INT).getUpperLimit());
		assertEquals(-3L, RangeUtil.createRange("-3-4", TypeDefinition.TYPE.LONG).getLowerLimit());
		assertThrows(IllegalArgumentException.class, () -> RangeUtil.createRange("10-5", TypeDefinition.TYPE.INT));
		assertThrows(IllegalArgumentException.class, () -> RangeUtil.createRange("five", TypeDefinition.TYPE.INT));

		Range<Integer> index = RangeUtil.createFixedRangeForInteger("INDEX", "3-", 10, false);
		assertEquals(3, index.getLowerLimit());
		assertEquals(13, index.getUpperLimit());
		assertEquals(4, RangeUtil.createFixedRangeForInteger("INDEX", "4", 10, false).getUpperLimit());
		assertThrows(IllegalArgumentException.class, () -> RangeUtil.createFixedRangeForInteger("INDEX", "-2-4", 10, false));

		List<Range<?>> ranges = new ArrayList<>();
		for (String range : "10-12,1-5,3-8,2-4".split(",")) {
			ranges.add(RangeUtil.createRange(range, TypeDefinition.TYPE.INT));
		}
		assertEquals("1-8,10-12", RangeUtil.convertRangeToString(RangeUtil.removeOverlappingRange(ranges)));
		assertEquals("7", RangeUtil.convertRangeToString(Arrays.asList(Range.createRange(7, 7, null))));
	}

	@Test
	void domainNamesAreCheckedAndInternalHostsFound() throws Exception {
		for (String fqdn : new String[] { "www.example.com", "api-1.eu.example.org.", "xn--bcher-kva.example" }) {
			assertTrue(DomainUtil.isFQDN(fqdn), fqdn);
		}
		for (String notFqdn : new String[] { "localhost", "-bad.example.com", "bad-.example.com", "a..example.com", "1.2.3.4", "exa_mple.com", "" }) {
			assertFalse(DomainUtil.isFQDN(notFqdn), notFqdn);
		}
		// IP literals are checked without any lookup
		assertTrue(DomainUtil.isInternal("10.1.2.3"));
		assertTrue(DomainUtil.isInternal("[::1]"));
		assertFalse(DomainUtil.isInternal("203.0.113.9"));
		assertTrue(DomainUtil.isLoopBackOrAnyLocalAddress("127.0.0.1"));
		assertTrue(DomainUtil.isLoopBackOrAnyLocalAddress("0.0.0.0"));
		assertFalse(DomainUtil.isLoopBackOrAnyLocalAddress("10.1.2.3"));
	}

	@Test
	void jsonAndXmlConfigurationReadAlikeThroughDataFormat() throws Exception {
		DataFormat json = FormatFactory.JSON.newInstance(new JSONObject(Files.readString(resource("app.json").toPath(), StandardCharsets.UTF_8)));
		DataFormat xml = FormatFactory.XML.newInstance(XMLUtil.parse(resource("app.xml")));
		for (DataFormat app : new DataFormat[] { json, xml }) {
			String format = app.getClass().getSimpleName();
			assertEquals("payroll", app.getString("NAME"), format);
			assertEquals("8443", app.getString("PORT"), format);
			assertEquals(8443, WAFCommonUtil.toInt(app.get("PORT")), format);
			assertTrue(WAFCommonUtil.toBoolean(app.get("ENABLED")), format);
			assertEquals("Payroll application", app.getString("DESCRIPTION"), format);
			assertNull(app.get("MISSING"), format);
			assertNull(app.getAllChildAsFormat("MISSING"), format);
			assertNull(app.getAllChildFormatIterator("MISSING"), format);

			Collection<DataFormat> configurations = app.getAllChildAsFormat("CONFIGURATION");
			assertEquals(2, configurations.size(), format);
			Iterator<DataFormat> configuration = configurations.iterator();
			assertEquals("ACTIVE", configuration.next().getString("VALUE"), format);
			assertEquals(1048576L, WAFCommonUtil.toLong(configuration.next().get("VALUE")), format);

			DataFormatIterator protections = app.getFirstChildAsFormat("APP_PROTECTION").getAllChildFormatIterator("API_PROTECTION");
			List<String> types = new ArrayList<>();
			protections.forEachRemaining(protection -> types.add(protection.getString("TYPE")));
			assertEquals(Arrays.asList("CSRF", "HSTS"), types, format);
		}
	}

	@Test
	void recordsWrittenInEachFormatReadBack() {
		DataFormattable rule = formatter -> {
			DataFormat data = formatter.newInstance("RULE");
			data.put("RULE_AUTO_ID", 7L);
			data.put("ENABLED", true);
			data.put("EXPRESSION", null);
			return data;
		};
		for (FormatFactory factory : FormatFactory.values()) {
			DataFormat policy = factory.newInstance("POLICY");
			policy.put("NAME", "strict");
			policy.putChildViaFormat("RULE", DataFormatUtil.toDataCollection(Arrays.asList(rule, rule), factory));
			policy.put("DEFAULT_RULE", rule);

			assertEquals("strict", policy.getString("NAME"), factory.name());
			assertEquals(2, policy.getAllChildAsFormat("RULE").size(), factory.name());
			DataFormat firstRule = policy.getFirstChildAsFormat("RULE");
			assertEquals(7L, WAFCommonUtil.toLong(firstRule.get("RULE_AUTO_ID")), factory.name());
			assertTrue(WAFCommonUtil.toBoolean(firstRule.get("ENABLED")), factory.name());
			assertNull(firstRule.get("EXPRESSION"), factory.name());
			assertEquals("7", policy.getFirstChildAsFormat("DEFAULT_RULE").getString("RULE_AUTO_ID"), factory.name());

			// replacing the children keeps only the new ones
			policy.putChildViaFormatIterator("RULE", new DataFormatIterator(List.of(rule.getData(factory)).iterator()));
			assertEquals(1, policy.getAllChildAsFormat("RULE").size(), factory.name());
		}
		assertInstanceOf(JSONObject.class, FormatFactory.JSON.newInstance().getOriginal());
		assertInstanceOf(Map.class, FormatFactory.MAP.newInstance().getOriginal());
		DataFormat xml = FormatFactory.XML.newInstance("POLICY");
		xml.putChildViaFormat("RULE", rule.getData(FormatFactory.XML));
		assertEquals("<POLICY><RULE ENABLED=\"true\" RULE_AUTO_ID=\"7\"/></POLICY>", xml.toString());
		assertEquals("RULE", ((Element) xml.getFirstChildAsFormat("RULE").getOriginal()).getTagName());
	}

	@Test
	void configurationValuesConvertWithMinusOneForMissingNumbers() {
		assertEquals(12L, WAFCommonUtil.toLong(" 12 "));
		assertEquals(-1L, WAFCommonUtil.toLong(null));
		assertEquals(-1, WAFCommonUtil.toInt("abc"));
		assertEquals(2.5, WAFCommonUtil.toDouble("2.5"));
		assertTrue(WAFCommonUtil.toBoolean("TRUE"));
		assertTrue(WAFCommonUtil.toBoolean(true, null), "default when absent");
		assertFalse(WAFCommonUtil.toBoolean(true, "false"));
		assertTrue(WAFCommonUtil.toBoolean(true, "maybe"), "default when not a boolean");
		assertFalse(WAFCommonUtil.isValid(new ArrayList<>()));
		assertFalse(WAFCommonUtil.isValid(""));
		assertTrue(WAFCommonUtil.isValid(0));
		assertEquals(Arrays.asList("SQLI", "XSS", "SSRF"), StringUtil.splitToList(",", " SQLI, XSS,,SSRF "));
		assertEquals("a=b", StringUtil.combineStrings("=", "a", "b"));
		assertEquals("https://user:*****@api.example.com/pay?token=*****&id=*****#top",
				WAFCommonUtil.getMaskedUrl("https://user:secret@api.example.com/pay?token=abc&id=5#top"));
	}

	@Test
	void namesMatchExactlyBeforePatterns() {
		StringOrPatternKeyMap<String, String> params = new StringOrPatternKeyMap<>();
		params.put(null, Pattern.compile("x-custom-.*"), "custom header");
		params.put("x-custom-id", null, "id header");
		assertEquals("id header", params.get("x-custom-id"));
		assertEquals("custom header", params.get("x-custom-trace"));
		assertNull(params.get("x-other"));
		assertEquals(2, params.size());
		assertEquals(2, params.values().size());
	}

	@Test
	void learnedRegexMatchesSamplesAndRunawayMatchesStop() {
		List<String> samples = Arrays.asList("INV-2024-001", "inv-77");
		Pattern learned = Pattern.compile(new RegexGenerator(samples).getRegex());
		samples.forEach(sample -> assertTrue(learned.matcher(sample).matches(), sample));
		assertFalse(learned.matcher("INV 1").matches());
		Pattern widened = Pattern.compile(new RegexGenerator(Arrays.asList("x_1"), learned).getRegex());
		assertTrue(widened.matcher("INV-2024-001").matches());
		assertTrue(widened.matcher("x_1").matches());
		Pattern either = Pattern.compile(new RegexGenerator(new String[] { "[0-9]+", "[a-z]+" }).getRegexForPatterns());
		assertTrue(either.matcher("123").matches() && either.matcher("abc").matches());

		assertTrue(TimedPatternMatcherFactory.matcher(Pattern.compile("[a-z]+@[a-z]+"), "me@host").matches());
		String hostile = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
		assertThrows(IllegalStateException.class, () -> TimedPatternMatcherFactory.matcher(Pattern.compile("(.*a){25}b"), hostile).matches());
	}

	@Test
	void statsKeysFallInTheirMeasurementWindowAndWriteTheirTags() throws Exception {
		long time = 1_700_000_123_456L;
		ApiStat stat = new ApiStat(time, "/pay", "POST");
		assertEquals(time - time % 300_000, stat.startTimestamp);
		assertEquals(stat, new ApiStat(time + 1000, "/pay", "POST"), "same window, same tags: same bucket");
		assertFalse(stat.equals(new ApiStat(time + 300_000, "/pay", "POST")), "next window: another bucket");

		JSONObject json = stat.toJson();
		assertEquals("/pay", json.getString("api_path"));
		assertEquals(stat.startTimestamp, json.getLong("start_timestamp"));
		JSONObject jackson = new JSONObject(JacksonLibrary.MAPPER.writeValueAsString(stat));
		assertEquals(json.keySet(), jackson.keySet());
	}

	public static class ApiStat extends StatsKeyBase {

		private static final Measurement MEASUREMENT = new Measurement() {

			public String getName() {
				return "API";
			}

			public List<String> getFields() {
				return List.of("count");
			}

			public Duration getWindowDuration() {
				return Duration.ofMinutes(5);
			}
		};

		public final String apiPath;
		public final String method;

		ApiStat(long time, String apiPath, String method) {
			super(time);
			this.apiPath = apiPath;
			this.method = method;
		}

		@Override
		public Measurement getMeasurement() {
			return MEASUREMENT;
		}

		@Override
		public int hash() {
			return HashCodeUtil.hash(startTimestamp, apiPath, method);
		}

		@Override
		public boolean equal(Object o) {
			return o instanceof ApiStat && ((ApiStat) o).startTimestamp == startTimestamp && ((ApiStat) o).apiPath.equals(apiPath) && ((ApiStat) o).method.equals(method);
		}
	}

	private static File resource(String name) throws URISyntaxException {
		return new File(WAFUtilTest.class.getResource("/waf/util/" + name).toURI());
	}
}
