/*
 * Decides whether a parsed IP address satisfies an IP rule, either by exact match against a single
 * IPv4 value or by membership in an IP group held by the rule engine manager. The input is parsed
 * lazily and cached: it is taken as-is when it is already an IP, or else built by the engine's
 * parser for the rule's associated type. validateInput first runs the inherited operator and
 * property-rule checks when any exist, then applies the address or group test and records a match
 * in the shared result. Range checks see the address as a number, and reference values that are
 * not lists are treated as group ids.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.IPParser;
import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.IPRule;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.def.IPDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.MapUtil;
import com.zoho.waf.util.WAFCommonUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>IPValidator</code> - Validate the IP using given rules. Rules define the from range. {@link IPRule#getIP()}
 *
 */
public class IPValidator extends ValueValidator {
   
    private static final Logger LOGGER = Logger.getLogger(IPValidator.class.getName());
    
    /**
     * Cached parse result; it stays null until parse runs, which is how getParsedObject parses
     * only once.
     */
    private IPDefinition  ip;
    private IPRule ipRule;
    private Object rangeinput;
    
    public IPValidator(ValueRule rule, Object input) {
        super(rule,input);
        // The cast lets the IP-specific fields (single IP, group id) be read; a rule of any other
        // type fails here with ClassCastException.
        ipRule = (IPRule)rule;
    }
    
    /**
     * Parse the IP from given Input.
     *
     * @throws ParseException
     */
    @Override
	protected void parse() throws ParseException
    {
    	if(input instanceof IP){
    		ip = (IP)input;
    	}else {
    		if(null == input) {
    			LOGGER.log(Level.WARNING, "IP is null : {0}", input);
    			throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED);
    		}
    	    // Any parser failure, or a parser result that is not an IP, is rethrown as an input
    	    // parsing error that carries the cause.
    	    try {
	    		Parser ipParser=rule.getRuleEngineManager().getParserInstance(valueRule.getAssociatedType(), input.toString());
	    		ip=(IP)ipParser.parse();
    	    }
    	    catch(Exception e) {
    	    	throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED).setCause(e);
    	    }
	    	
    	}
    }
    
    @Override
	public IPDefinition getParsedObject() throws ParseException {
        if(ip==null) {
        	parse();
        }
        return ip;
    }
    
    /**
     * Action Handler of this Validator. Validates the IP with the given Rule. 
     *
     * @return True if the Rule matches with the input (and it's property rule if any). False otherwise.
     * @throws ValidationException
     * @throws ParseException
     * @throws RuleException
     */
    @Override
    public boolean validateInput() throws ValidationException, ParseException, RuleException
        {
        Boolean isMatched = null;
        IP inputIPAsObj = null;
        long inputIPAsLong = -1;
        // With neither property rules nor an operator, the inherited check is skipped and a fresh
        // unmatched result is made, and isMatched stays null, so a rule with neither IP nor group
        // id ends in INVALID_RULE below. Otherwise isMatched starts as the inherited outcome, so
        // such a rule just returns that outcome.
        if(!MapUtil.isNotEmpty(valueRule.getPropertyRules()) && valueRule.getOperator() == null ){
        	result = new ValidationResult(this, false);
        }else {
        	isMatched = super.validateInput();
        	
        	if(!isMatched) {
        		return isMatched;
        	}
		}
    	inputIPAsObj = (IP)getParsedObject();
        inputIPAsLong = inputIPAsObj.getIPv4AsLong();
        // -1 means unset, so the single IP takes precedence over the group id when both are set.
        if (ipRule.getIP() != -1)
        {       
            isMatched = ipRule.getIP() == inputIPAsLong;
        }
        else if( ipRule.getIPGroupID() != -1)
        {
            isMatched = rule.getRuleEngineManager().ipGroupContains( ipRule.getIPGroupID(), inputIPAsObj );
        }
        if(isMatched == null )
        {
            LOGGER.log(Level.WARNING, "Invalid Ip Rule. Ip Rule:{0} ", valueRule);
            throw new RuleException(RuleErrorCode.INVALID_RULE);
        }
        
        if(isMatched) {
            // An object already set by the inherited check is kept.
            if(result.getValidatedObject() == null) {
            	result.setValidatedObject(getParsedObject());
            }
            result.setMatched(true);
        }
        return isMatched;
    }

    @SuppressWarnings("rawtypes")
	@Override
	protected Comparable getInputForRangeCheck() throws ParseException {
		if(getParsedObject() instanceof IP){
			IP agentIP = (IP)getParsedObject();
			InetAddress inetAddress = agentIP.getInetAddress();
			// IPv4 becomes a long and IPv6 a big integer, both built from the raw address bytes,
			// so ranges compare numerically; any other address yields null.
			if(inetAddress instanceof Inet4Address){
				rangeinput = IPUtil.ipv4ToLong(inetAddress.getAddress());
				return (Comparable)rangeinput;
			}else if(inetAddress instanceof Inet6Address){
				rangeinput = IPUtil.ipv6ToBigint(inetAddress.getAddress());
				return (Comparable)rangeinput;
			}
		} 
		return null;
	}

	@Override
	protected boolean valueInReferenceList(Object referenceList, String input) throws RuleException
	{
		boolean isContains =false;
		if(referenceList instanceof List)
		{
			return super.valueInReferenceList(referenceList,input);
		}
		else
		{
			// A reference that is not a list is read as an IP group id; the input string is parsed
			// as an IP, and any failure in the parse or the group lookup becomes a PARSE_FAILED
			// rule error.
			long refId = WAFCommonUtil.toLong(referenceList);
			try
			{
			   IPParser parser= (IPParser) ((IPRule)rule).getRuleEngineManager().getParserInstance(TypeDefinition.TYPE.IP, input); 
			   isContains =  (boolean) rule.getRuleEngineManager().ipGroupContains(refId, (IP)parser.parse());
			}
			catch(Exception exp)
			{
			  throw new RuleException(RuleErrorCode.PARSE_FAILED,exp);
			}
			return isContains;
		}
		
	}
	
}
