/*
 * Converts the input into a geo-IP definition, either taking one given directly or parsing a
 * string key through the rule engine's GEO_IP parser, and caches it. compare reads that cached
 * field and does not parse, so getParsedObject must run before it.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.parser.geoip.ZohoGeoIPParser;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.GeoIP;
import com.zoho.waf.core.type.def.GeoIPDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains geoIP validation.
 */
public class GeoIPValidator extends ValueValidator {

	private static final Logger LOGGER = Logger.getLogger(GeoIPValidator.class.getName());
	private GeoIPDefinition geoIp;
	
	public GeoIPValidator(ValueRule rule, Object input) {
		super(rule, input) ;
	}
	
	/**
	 * parse the geoip value
	 */
	@Override
	protected void parse() throws ParseException {
		// Any other input type leaves geoIp null, and getParsedObject then returns null.
		if(input instanceof GeoIPDefinition) {
			this.geoIp = (GeoIPDefinition)input;
		} else if(input instanceof String) {
			String key = (String)input;
			try {
				Parser parser = this.valueRule.getRuleEngineManager().getParserInstance(TypeDefinition.TYPE.GEO_IP, key);
				// Any failure here, including the cast of the parser, is logged with the key and
				// rethrown as ERROR_INPUT_PARSING_FAILED.
				this.geoIp = ((ZohoGeoIPParser)parser.parse()).getGeoIP();
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE,"Exception while parsing the ip : {0}, message : {1}", new Object []{key, ex.getMessage()});
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, ex);
			}
		}
	}

	/**
	 * Get GeoIP Object
	 */
	@Override
	public Object getParsedObject() throws ParseException {
		// Because only a null field triggers parsing, a parse that yields nothing is retried on
		// every call.
		if(this.geoIp == null) {
			parse();
		}
		return this.geoIp;
	}

	/**
	 * Compare the GeoIP Object
	 * @return true if comparison is validated successfully else return false.
	 */
	@Override
	protected boolean compare() throws ValidationException, ParseException{
		OPERATOR operator = this.rule.getOperator();
		if(operator != null) {
			GeoIP inputValue = (GeoIP)this.geoIp;
			GeoIP referenceValue = (GeoIP)this.rule.getReference();
			
			// Only EQUAL_TO and NOT_EQUAL test the value; any other operator, like no operator,
			// counts as a match.
			switch(operator) {
				case EQUAL_TO:
					return inputValue.equals(referenceValue);
				case NOT_EQUAL:
					return !(inputValue.equals(referenceValue));
				default:
					return true;
			}
		} else {
			return true;
		}
	}

}
