package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.IPGroup;
import com.zoho.waf.core.type.def.IPDefinition;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.WAFCommonUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;

/**
 * This class contains ip address validation.
 */
public class IPValidator extends ValueValidator {

	private Object rangeinput;
	private IPDefinition ip;
	
	public IPValidator(ValueRule rule, Object input) {
		super(rule, input) ;
	}
	
	/**
	 * parse the ip value
	 */
	@Override
	protected void parse() throws ParseException {
		// An IP is used as is. Everything else is parsed from its toString by the parser for the
		// rule's associated type. Any failure, including a null input, becomes a ParseException.
		if(input instanceof IP) {
			this.ip = (IP)input;
		} else {
			try {
				Parser ipParser = this.rule.getRuleEngineManager().getParserInstance(this.valueRule.getAssociatedType(), this.input.toString());
				this.ip = (IP)ipParser.parse();
			} catch (Exception e) {
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED).setCause(e);
			}
		}
	}

	/**
	 * Get parsed ip object
	 */
	@Override
	public IPDefinition getParsedObject() throws ParseException {
		if(this.ip == null) {
			parse();
		}
		return this.ip;
	}

	/**
	 * returns the parsed ip address as a comparable number (long for IPv4, big integer for IPv6) for the range check
	 * @return Comparable Object, or null if the input is not an IPv4 or IPv6 address
	 * @throws ParseException
	 */
	@Override
	protected Comparable getInputForRangeCheck() throws ParseException {
		// IPv4 gives a long and IPv6 gives a value from ipv6ToBigint. Any other IPDefinition
		// returns null.
		if(getParsedObject() instanceof IP) {
			IP agentIP = (IP)getParsedObject();
			InetAddress inetAddress=agentIP.getInetAddress();
			if(inetAddress instanceof Inet4Address) {
				// This is recomputed on every call, and the field only keeps the latest value.
				this.rangeinput=IPUtil.ipv4ToLong(inetAddress.getAddress());
				return (Comparable)this.rangeinput;
			} else if ((inetAddress instanceof Inet6Address)) {
				this.rangeinput=IPUtil.ipv6ToBigint(inetAddress.getAddress());
				return (Comparable)this.rangeinput;
			}
		}
		return null;
	}

	/**
	 * Validate the input in reference
	 * @return true if input is available in reference otherwise return false
	 */
	@Override
	protected boolean valueInReferenceList(Object reference, String inputAsString) throws RuleException {
		// A List reference uses the generic membership check. Any other reference is read as an IP
		// group id.
		if(reference instanceof List) {
			return super.valueInReferenceList(reference, inputAsString);
		}
		long refId = WAFCommonUtil.toLong(reference);
		// An unknown group id raises a RuleException instead of returning false.
		if(!this.rule.getRuleEngineManager().hasIPGroup(refId)) {
			throw new RuleException(RuleErrorCode.ERROR_RULE_IP_CONFIGURATION_NOT_FOUND);
		}
		return this.rule.getRuleEngineManager().ipGroupContains(refId, new IP(inputAsString));
	}

}
