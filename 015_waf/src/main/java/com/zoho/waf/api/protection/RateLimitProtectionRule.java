/*
 * Turns a rate-limit-protection configuration element into a rule that holds a window type, a
 * scope, a parsed request-key specification and one or more child rate-limit rules keyed by
 * duration. The constructor reads the attributes first and parses the '+'-separated key into a map
 * from key type to key names. It then applies the credit-score and log-interval defaults and
 * builds the children last, through initRateLimitRule and addThrottle, which require unique
 * durations and the same window on every child. For ROLLING windows the largest child duration is
 * kept as maxDuration. The validator reads the key map, scope, window and rule map from here to
 * build per-request keys and find windows.
 */
package com.zoho.waf.api.protection;

import com.google.common.base.Splitter;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.ratelimiter.TimeUtil;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.rateLimitRule.RateLimitRule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RateLimitProtectionRule extends HttpAPIProtectionRule {
	public static enum WindowType {
		LIVE, FIXED, ROLLING, SLIDING
	}

	public static enum Scope {
		APPSERVER, SERVICE
	}

	private static final Logger LOGGER = Logger.getLogger(RateLimitProtectionRule.class.getName());

	private final WindowType windowType;
	private final Scope scope;
	private final String key;
	private final boolean creditBasedRateLimit;
	/**
	 * Stays -1 unless the window is ROLLING, since only addThrottle's ROLLING branch calls
	 * updateMaxDuration.
	 */
	private long maxDuration = -1;
	private final String timeLogIntervalDurationStr;
	/**
	 * Replaced only when a ROLLING rule sets time-log-interval-duration, and the constructor
	 * rejects any parsed value below 1 ms.
	 */
	private long timeLogIntervalDuration = 1 * 1000;// default log interval is 1 sec
	private int rateLimitCreditScore;

	/**
	 * Keyed by child duration; the TreeMap keeps iteration in ascending duration order, which
	 * fixes the order of getServiceScopeRateLimitRulesAsList. It is null until the first
	 * addThrottle.
	 */
	private TreeMap<Integer, RateLimitRule> rateLimitRuleMap = null;
	private List<String> serviceScopeRateLimitRulesAsList = null;

	private final boolean isLiveWindow;

	/**
	 * Filled by parseKey; stays null when the key attribute is not valid.
	 */
	private HashMap<KeyType, List<String>> keyMap = null;

	public RateLimitProtectionRule(WAFApp app, DataFormat dataFormat) throws APIException, RuleException {
		super(app, dataFormat);
		// Window and scope text must match the enum constant names exactly, for example "ROLLING",
		// or Enum.valueOf throws out of the constructor.
		this.windowType = WindowType.valueOf(dataFormat.getString(Attributes.WINDOW.getAttributeName()));
		this.timeLogIntervalDurationStr = dataFormat
				.getString(Attributes.TIMELOGINTERVALDURATION.getAttributeName());
		this.scope = Scope.valueOf(dataFormat.getString(Attributes.SCOPE.getAttributeName()));
		this.key = dataFormat.getString(Attributes.KEY.getAttributeName());
		// this.key must be assigned before parseKey runs, because parseKey reads the field rather
		// than taking a parameter.
		if (WAFCommonUtil.isValid(this.key)) {
			parseKey();
		}
		if (WAFCommonUtil.isValid(dataFormat.get(Attributes.NAME.getAttributeName()))) {
			this.name = dataFormat.getString(Attributes.NAME.getAttributeName());
		}
		this.isLiveWindow = this.windowType.equals(WindowType.LIVE);

		// for rate limit credit based calculation
		this.creditBasedRateLimit = "true".equals(dataFormat.get(Attributes.CREDIT_BASED_RATE_LIMIT.getAttributeName()));
		// A present but non-numeric value makes Integer.valueOf throw NumberFormatException out of
		// the constructor. The credit-based flag above is on only for the exact string "true".
		String rateLimitCreditScore = dataFormat.getString(Attributes.RATE_LIMIT_CREDIT_SCORE.getAttributeName());
		// If rate-limit-credit-score is not configured, then score value is default as 1.
		this.rateLimitCreditScore = WAFCommonUtil.isValid(rateLimitCreditScore)
				? Integer.valueOf(rateLimitCreditScore)
				: 1;

		// The window check comes before parsing, so a rule with window FIXED and this attribute
		// fails at once. A value that converts to 0 ms also fails.
		if (WAFCommonUtil.isValid(timeLogIntervalDurationStr)) {
			if (this.windowType != WindowType.ROLLING) {
				LOGGER.log(Level.SEVERE, "The 'time-log-interval-duration' is only supported for ROLLING window.");
				throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION);
			}
			this.timeLogIntervalDuration = TimeUtil.getTimeInMillis(this.timeLogIntervalDurationStr);
			if (this.timeLogIntervalDuration < 1) {
				LOGGER.log(Level.SEVERE,
						"The 'time-log-interval-duration' value is must be >= 1 milliseconds. Invalid value: '"
								+ this.timeLogIntervalDuration + "'.");
				throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION);
			}
		}

		// Runs last because createThrottleRule receives getWindow() and addThrottle compares
		// against windowType, so both must already be set.
		this.initRateLimitRule(dataFormat);
	}

	/**
	 * Reads every "rate-limit" child. An empty set is rejected, and a LIVE window accepts exactly
	 * one child. Each child becomes a RateLimitRule carrying this rule's window and goes through
	 * addThrottle, so one bad child aborts the whole construction.
	 */
	private void initRateLimitRule(DataFormat data) throws APIException {
		Collection<DataFormat> rateLimitElements = data.getAllChildAsFormat("rate-limit");
		if (!WAFCommonUtil.isValid(rateLimitElements)) {
			LOGGER.log(Level.SEVERE,
					"'rate-limit-protection' rule must have at least one 'rateLimit' rule configured. The <rate-limit-protection> rule info: \"{0}\"",
					new Object[] { this.toString() });
			throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION);
		}

		if (windowType == WindowType.LIVE && rateLimitElements.size() > 1) {
			LOGGER.log(Level.SEVERE,
					"If rate-limit-protection 'window' is 'LIVE', then shouldn't configure more than one 'rate-limit' rule");
			throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_LIVE_WINDOW_MISCONFIGURATION);
		}

		for (DataFormat rateLimitEle : rateLimitElements) {
			RateLimitRule throttle = RateLimitRule.createThrottleRule(rateLimitEle, this.getWindow());
			this.addThrottle(throttle);
		}
	}

	/**
	 * A null rule is ignored. Otherwise the rule is rejected on a duplicate duration or a window
	 * different from this rule's. For example, ROLLING children with durations 1000 and 60000 give
	 * a map {1000, 60000} and maxDuration 60000, while another child of 1000 throws APIException.
	 * Returns this so calls can be chained.
	 */
	public RateLimitProtectionRule addThrottle(RateLimitRule rateLimitRule) throws APIException {
		if (rateLimitRule == null) {
			return this;
		}
		if (this.rateLimitRuleMap == null) {
			this.rateLimitRuleMap = new TreeMap<Integer, RateLimitRule>();
		}
		// The duration is used as identifier to avoid adding same throttle
		// again and again..
		if (this.rateLimitRuleMap.containsKey(rateLimitRule.getDuration())) {
			LOGGER.log(Level.SEVERE,
					"The throttle with the duration \"" + rateLimitRule.getDuration() + "\"is already exist.");
			throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION);
		}
		if (this.windowType != rateLimitRule.getWindow()) {
			LOGGER.log(Level.SEVERE, "Should not add different throttle window rule");
			throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION);
		}
		// The size check counts entries already in the map, before this rule is put.
		if (this.windowType == WindowType.LIVE && this.rateLimitRuleMap.size() > 1) {
			LOGGER.log(Level.SEVERE,
					"If throttles 'window' is 'LIVE', then shouldn't configure more than one throttle element.");
			throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION);
		}
		if (this.windowType == WindowType.ROLLING) {
			updateMaxDuration(rateLimitRule.getDuration());
		}
		this.rateLimitRuleMap.put(rateLimitRule.getDuration(), rateLimitRule);

		return this;
	}

	/**
	 * Builds once, lazily, the concatenation of each child's getRuleAsList in ascending duration
	 * order and caches it; later calls return the cached list. The constructor guarantees a
	 * non-null map by requiring at least one child.
	 */
	public List<String> getServiceScopeRateLimitRulesAsList() {
		if (this.serviceScopeRateLimitRulesAsList == null) {
			synchronized (this) {
				List<String> rateLimitRulesAsList = new ArrayList<String>();
				for (RateLimitRule rateLimitRule : this.rateLimitRuleMap.values()) {
					rateLimitRulesAsList.addAll(rateLimitRule.getRuleAsList());
				}
				this.serviceScopeRateLimitRulesAsList = rateLimitRulesAsList;
			}
		}

		return this.serviceScopeRateLimitRulesAsList;
	}

	public WindowType getWindow() {
		return this.windowType;
	}

	public Scope getScope() {
		return this.scope;
	}

	public TreeMap<Integer, RateLimitRule> getRateLimitRuleMap() {
		return this.rateLimitRuleMap;
	}

	/**
	 * An exact duration match is needed (the int is boxed to an Integer key); any other value
	 * returns null.
	 */
	public RateLimitRule getThrottleRule(int throttleDuration) {
		return this.rateLimitRuleMap.get(throttleDuration);
	}

	public boolean isCreditBasedRateLimitingEnabled() {
		return this.creditBasedRateLimit;
	}

	public int getRateLimitCreditScore() {
		return this.rateLimitCreditScore;
	}

	public boolean isLiveWindow() {
		return this.isLiveWindow;
	}

	/**
	 * Keeps the largest duration seen so far, so the order in which children are added does not
	 * matter.
	 */
	private void updateMaxDuration(long maxDuration) {
		if (maxDuration > this.maxDuration) {
			this.maxDuration = maxDuration;
		}
	}

	private void setTimeLogIntervalDuration(long timeLogIntervalDuration) {
		this.timeLogIntervalDuration = timeLogIntervalDuration;
	}

	public long getMaxDuration() {
		return this.maxDuration;
	}

	public long getTimeLogIntervalDuration() {
		return this.timeLogIntervalDuration;
	}

	/**
	 * Example: key "user.remoteip+param.id" splits into "user.remoteip" and "param.id". That gives
	 * keyMap {USER: [REMOTEIP], PARAM: [id]}, and the parameter name keeps its case.
	 */
	private void parseKey() throws APIException {
		for (String keys : Splitter.on('+').split(this.key)) {

			// limit(2) splits only at the first '.', so "header.x.y" gives type "header" and name
			// "x.y".
			List<String> splittedKey = Splitter.on('.').limit(2).splitToList(keys);
			try {
				KeyType type = KeyType.valueOf(splittedKey.get(0).toUpperCase());
				String name = splittedKey.get(1);
				try {
					// URL names are only uppercased. USER and PROXY names are uppercased and must
					// match their enums. HEADER, PARAM and DYNAMIC_KEY names keep their configured
					// case.
					switch (type) {

						case URL :
							name = name.toUpperCase();
							break;

						case USER :
							name = name.toUpperCase();
							UserKeysName.valueOf(name);
							break;

						case PROXY :
							name = name.toUpperCase();
							ProxyKeysName.valueOf(name);
							break;

						default :
							break;
					}
					this.addKeyToMap(type, name);
				} catch (IllegalArgumentException e) {
					LOGGER.log(Level.SEVERE,
							"The rate-limit-protection \"key\" has a key-name \""
									+ name
									+ "\" is invalid. If the rate-limit-protection key-type is \"user\", then the key-name should be any of \"remoteip\" or \"zuid\" or \"authtoken\" or \"oauthtoken\".");
					throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION); // No I18N
				}

			} catch (IllegalArgumentException e) {
				LOGGER.log(Level.SEVERE,
						"The rate-limit-protection \"key\" has a key-type \""
								+ splittedKey.get(0)
								+ "\"' is invalid. The key-type should be any of the \"url\" or \"param"
								+ "\" or \"header\" or \"user\"."); // No I18N
				throw new APIException(APIErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION);
			}

		}
	}

	/**
	 * Appends in configuration order and keeps duplicates, so a name listed twice adds two
	 * segments to the request key.
	 */
	private void addKeyToMap(KeyType type, String name) {
		if (this.keyMap == null) {
			this.keyMap = new HashMap<KeyType, List<String>>();
		}
		List<String> keyList = keyMap.get(type);
		if (keyList == null) {
			keyList = new ArrayList<String>();
		}
		keyList.add(name);
		keyMap.put(type, keyList);
	}

	/**
	 * Package-private; the validator walks this map to assemble request keys.
	 */
	Map<KeyType, List<String>> getKeyMap() {
		return this.keyMap;
	}

	/**
	 * The validator embeds these short aliases in request keys; the default branch covers USER.
	 */
	public static enum KeyType {
		URL, HEADER, PARAM, USER, DYNAMIC_KEY, PROXY;

		public String getAliasName() {
			switch (this) {
				case URL :
					return "ul";
				case PROXY :
					return "py";
				case HEADER :
					return "hr";
				case PARAM :
					return "pm";
				case DYNAMIC_KEY :
					return "dk";
				default :
					return "ur"; // for User
			}
		}
	}

	public static enum URLKeysName {
		PATH, DYNAMIC_KEY;

		public String getAliasName() {
			switch (this) {
				case PATH :
					return "ph";
				default :
					return "dk";
			}
		}
	}

	public static enum UserKeysName {
		ZUID, AUTHTOKEN, OAUTHTOKEN, REMOTEIP;

		public String getAliasName() {
			switch (this) {
				case ZUID :
					return "zd";
				case AUTHTOKEN :
					return "ak";
				case OAUTHTOKEN :
					return "ok";
				default :// REMOTEIP
					return "rp";
			}
		}
	}

	public static enum ProxyKeysName {
		IP, NAME;

		public String getAliasName() {
			switch (this) {
				case IP :
					return "ip";
				default :
					return "name";
			}
		}
	}

	/**
	 * Each constant maps to the hyphenated field name through getHeader, for example
	 * remaining_count to "remaining-count".
	 */
	public static enum ApiRateLimitResponseHeaderValueFields {
		duration("duration"), remaining_count("remaining-count"), retry_after("retry-after"); // No I18N

		private final String header;

		ApiRateLimitResponseHeaderValueFields(String header) {
			this.header = header;
		}

		public String getHeader() {
			return this.header;
		}
	}

	/**
	 * The validator and initRateLimitRule put this text into their error logs; scope.name()
	 * assumes scope is set, which the constructor does early on.
	 */
	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("Key: \""); // No I18N
		strBuilder.append(this.key);
		strBuilder.append("\", "); // No I18N
		strBuilder.append("window: \""); // No I18N
		strBuilder.append(this.windowType);
		strBuilder.append("\", "); // No I18N
		strBuilder.append("scope: \""); // No I18N
		strBuilder.append(this.scope.name());
		strBuilder.append("\""); // No I18N
		strBuilder.append(".");
		return strBuilder.toString();
	}
	/**
	 * These names are the configuration attribute names the constructor reads from the DataFormat.
	 */
	public static enum Attributes {
		WINDOW("window"), SCOPE("scope"), KEY("key"), NAME("name"), CREDIT_BASED_RATE_LIMIT(
				"credit-based-rate-limit"), RATE_LIMIT_CREDIT_SCORE(
						"rate-limit-credit-score"), TIMELOGINTERVALDURATION("time-log-interval-duration");

		private String attributeName = null;

		private Attributes(String atttibuteName) {
			this.attributeName = atttibuteName;
		}

		public String getAttributeName() {
			return attributeName;
		}
	}
	@Override
	public DataFormat getData(FormatFactory formatter) {
		return null;
	}
}
