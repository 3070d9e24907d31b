/*
 * Holds an IP-typed rule. On top of the value matching it inherits from ValueRule, it carries
 * seven optional boolean property rules, an optional single IPv4 address stored as a long, and an
 * optional IP group id. initialize reads all of these from a DataFormat, and getData writes back
 * only the ones that are set, under the same keys. setRange turns a comma-separated list of
 * address ranges into numeric Range bounds. getPropertyRule exposes each boolean rule by its
 * IP_PROPERTY, and the nested builders set the same boolean rules on a rule built in code.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.OperatorInterface;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.def.IPDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class IPRule extends ValueRule {

	/**
	 * A null property rule means the property is unset; isTrue treats it as false and getData
	 * skips it.
	 */
	private BooleanRule malicious;
	private BooleanRule tor;
	private BooleanRule proxy;
	private BooleanRule anonymous;
	private BooleanRule bot;
	private BooleanRule internal;
	private BooleanRule trusted;
	/**
	 * These are boxed so that null can mark "not given"; the getters map null to -1 and
	 * isEmptyRule checks both.
	 */
	private Long ip;
	private Long ipGroupID;

	private static final String IP = "IP";
	private static final String IP_GROUP_ID = "IP_GROUP_ID";

	public IPRule(RuleEngineManager ruleEngineManager) throws RuleException {
		super(ruleEngineManager);
	}

	public IPRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException {
		super(ruleEngineManager, parent, name, object);
	}

	public IPRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
		super(ruleEngineManager, parent, object);
	}

	@Override
	protected void initialize(DataFormat object) throws RuleException {
		super.initialize(object);
		this.malicious = getBooleanPropertyRule(IPDefinition.IP_PROPERTY.MALICIOUS, object);
		this.proxy = getBooleanPropertyRule(IPDefinition.IP_PROPERTY.PROXY, object);
		this.tor = getBooleanPropertyRule(IPDefinition.IP_PROPERTY.TOR, object);
		this.anonymous = getBooleanPropertyRule(IPDefinition.IP_PROPERTY.ANONYMOUS, object);
		this.internal = getBooleanPropertyRule(IPDefinition.IP_PROPERTY.INTERNAL, object);
		this.trusted = getBooleanPropertyRule(IPDefinition.IP_PROPERTY.TRUSTED, object);
		this.bot = getBooleanPropertyRule(IPDefinition.IP_PROPERTY.BOT, object);
		String ipStr = object.getString(IP);
		if (ipStr != null) {
			this.ip = IPUtil.ipToLong(ipStr);
		}
		// The group id is converted only when isValid accepts the raw value; otherwise ipGroupID
		// stays null.
		if (WAFCommonUtil.isValid(object.get(IP_GROUP_ID))) {
			this.ipGroupID = WAFCommonUtil.toLong(object.get(IP_GROUP_ID));
		}
	}

	/**
	 * @return the IPv4 address (as a number) the rule matches, or -1 if the rule gives none.
	 */
	public long getIP() {
		return ip != null ? ip : -1;
	}

	/**
	 * @return the id of the IP group the rule matches, or -1 if the rule gives none.
	 */
	public long getIPGroupID() {
		return ipGroupID != null ? ipGroupID : -1;
	}

	@Override
	public boolean isEmptyRule() {
		// Empty only when the inherited parts are empty and neither an address nor a group id is
		// set; the boolean properties play no part here.
		return super.isEmptyRule() && ip == null && ipGroupID == null;
	}

	public boolean isTOR() {
		return isTrue(tor);
	}

	public boolean isMalicious() {
		return isTrue(malicious);
	}

	public boolean isProxy() {
		return isTrue(proxy);
	}

	public boolean isBot() {
		return isTrue(bot);
	}

	public boolean isAnonymous() {
		return isTrue(anonymous);
	}

	public boolean isInternal() {
		return isTrue(internal);
	}

	/**
	 * True only when the rule exists and its reference equals Boolean.TRUE; a null rule, a null
	 * reference or a non-Boolean reference all give false.
	 */
	private static boolean isTrue(BooleanRule propertyRule) {
		return propertyRule != null && Boolean.TRUE.equals(propertyRule.getReference());
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		return TypeDefinition.TYPE.IP;
	}

	public BooleanRule internal() {
		return internal;
	}

	public BooleanRule trusted() {
		return trusted;
	}

	public BooleanRule bot() {
		return bot;
	}

	public BooleanRule tor() {
		return tor;
	}

	public BooleanRule malicious() {
		return malicious;
	}

	public BooleanRule proxy() {
		return proxy;
	}

	@Override
	protected void setReferenceList(OperatorInterface opr, String refAsString) {
		// Runs after the parent has built the reference from refAsString, so the check below sees
		// its parsed form; lists of two or more entries stay as lists.
		super.setReferenceList(opr, refAsString);
		// a single-element list is kept as the plain string
		if (this.reference instanceof List && ((List) this.reference).size() == 1) {
			this.reference = refAsString;
		}
	}

	@Override
	public void setRange(String range) {
		if (WAFCommonUtil.isValid(range)) {
			// comma separated "start-end" entries; IPv4 bounds become longs, IPv6 bounds big integers
			String[] rangeVal = range.split(",");
			// Each call replaces any earlier ranges, so only the last string given takes effect.
			this.ranges = new ArrayList<>();
			for (int i = 0; i < rangeVal.length; i++) {
				InetAddress endAddress = IPUtil.parseAddress(rangeVal[i].substring(rangeVal[i].indexOf('-') + 1).trim());
				InetAddress startAddress = IPUtil
						.parseAddress(rangeVal[i].substring(0, rangeVal[i].indexOf("-")).trim());

				// Both ends must be the same family; a mixed pair, or an address that is neither
				// Inet4Address nor Inet6Address, adds no range and raises no error.
				if (startAddress instanceof Inet4Address && endAddress instanceof Inet4Address) {
					this.ranges.add(new Range(IPUtil.ipv4ToLong(startAddress.getAddress()),
							IPUtil.ipv4ToLong(endAddress.getAddress()), null));
				} else if (startAddress instanceof Inet6Address && endAddress instanceof Inet6Address) {
					this.ranges.add(new Range(IPUtil.ipv6ToBigint(startAddress.getAddress()),
							IPUtil.ipv6ToBigint(endAddress.getAddress()), null));
				}
			}
		}
	}

	@Override
	public Rule getPropertyRule(Property property) {
		// Only the seven IP properties are answered here; any other Property, and any IP_PROPERTY
		// value not in the switch, falls through to the parent lookup.
		if (property instanceof IPDefinition.IP_PROPERTY) {
			IPDefinition.IP_PROPERTY ipProperty = (IPDefinition.IP_PROPERTY) property;
			switch (ipProperty) {
			case ANONYMOUS:
				return anonymous;
			case BOT:
				return bot;
			case INTERNAL:
				return internal;
			case MALICIOUS:
				return malicious;
			case PROXY:
				return proxy;
			case TOR:
				return tor;
			case TRUSTED:
				return trusted;
			default:
				break;
			}
		}
		return super.getPropertyRule(property);
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (malicious != null) {
			putBooleanProperty(IPDefinition.IP_PROPERTY.MALICIOUS, malicious, data);
		}

		if (proxy != null) {
			putBooleanProperty(IPDefinition.IP_PROPERTY.PROXY, proxy, data);
		}

		if (tor != null) {
			putBooleanProperty(IPDefinition.IP_PROPERTY.TOR, tor, data);
		}

		if (anonymous != null) {
			putBooleanProperty(IPDefinition.IP_PROPERTY.ANONYMOUS, anonymous, data);
		}

		if (internal != null) {
			putBooleanProperty(IPDefinition.IP_PROPERTY.INTERNAL, internal, data);
		}

		if (trusted != null) {
			putBooleanProperty(IPDefinition.IP_PROPERTY.TRUSTED, trusted, data);
		}

		if (bot != null) {
			putBooleanProperty(IPDefinition.IP_PROPERTY.BOT, bot, data);
		}
		// The stored long is turned back into a four-byte array so that the IP key is written as
		// an address string. If getByAddress rejects the bytes, the raw number is written instead.
		if (ip != null) {
			try {
				data.put(IP, InetAddress.getByAddress(IPUtil.ipv4LongToByteArray(ip)).getHostAddress());
			} catch (java.net.UnknownHostException e) {
				data.put(IP, String.valueOf(ip));
			}
		}
		if (ipGroupID != null) {
			data.put(IP_GROUP_ID, ipGroupID);
		}
		return data;
	}

	/**
	 * Concrete builder that starts from an IPRule made with only the manager; its boolean setters
	 * come from AbstractBuilder.
	 */
	public static final class Builder extends AbstractBuilder<IPRule, Builder> {

		public Builder(RuleEngineManager ruleEngineManager) throws RuleException {
			super(new IPRule(ruleEngineManager));
		}
	}

	/**
	 * Generic so that subclasses of IPRule can reuse the setters and still get their own builder
	 * type back from self() for chaining.
	 */
	protected static class AbstractBuilder<R extends IPRule, B extends AbstractBuilder<R, B>>
			extends ValueRule.AbstractBuilder<R, B> {

		protected AbstractBuilder(R rule) throws RuleException {
			super(rule);
		}

		/**
		 * Each setter replaces the property rule with one built from the given boolean, so when a
		 * setter is called twice the last value is kept.
		 */
		public B malicious(boolean booleanValue) throws RuleException {
			getRule().malicious = getBooleanPropertyRule(IPDefinition.IP_PROPERTY.MALICIOUS, booleanValue);
			return self();
		}

		public B tor(boolean booleanValue) throws RuleException {
			getRule().tor = getBooleanPropertyRule(IPDefinition.IP_PROPERTY.TOR, booleanValue);
			return self();
		}

		public B proxy(boolean booleanValue) throws RuleException {
			getRule().proxy = getBooleanPropertyRule(IPDefinition.IP_PROPERTY.PROXY, booleanValue);
			return self();
		}

		public B bot(boolean booleanValue) throws RuleException {
			getRule().bot = getBooleanPropertyRule(IPDefinition.IP_PROPERTY.BOT, booleanValue);
			return self();
		}

		public B anonymous(boolean booleanValue) throws RuleException {
			getRule().anonymous = getBooleanPropertyRule(IPDefinition.IP_PROPERTY.ANONYMOUS, booleanValue);
			return self();
		}

		public B trusted(boolean booleanValue) throws RuleException {
			getRule().trusted = getBooleanPropertyRule(IPDefinition.IP_PROPERTY.TRUSTED, booleanValue);
			return self();
		}

		public B internal(boolean booleanValue) throws RuleException {
			getRule().internal = getBooleanPropertyRule(IPDefinition.IP_PROPERTY.INTERNAL, booleanValue);
			return self();
		}

		/**
		 * Casts the inherited rule to IPRule so the setters can write its private fields; R is
		 * bounded by IPRule.
		 */
		protected IPRule getRule() {
			return (IPRule) rule;
		}
	}
}
