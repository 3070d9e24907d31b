package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.BooleanType;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.WAFCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validator Class for Boolean Type.
 */
public class BooleanValidator extends ValueValidator {

	private static final Logger LOGGER = Logger.getLogger(BooleanValidator.class.getName());
	
	private BooleanType bool;
	
	/**
	 * @param rule Value Rule
	 * @param input input
	 */
	public BooleanValidator(ValueRule rule, Object input) {
		super(rule,input);
	}
	
	/**
	 * parse the boolean value
	 * @throws ParseException
	 */
	@Override
	protected void parse() throws ParseException {
		// A Boolean is used as is. Any other input must first pass WAFCommonUtil.isBoolean. If it
		// fails, the input is logged and a ParseException is thrown.
		if(input instanceof Boolean) {
			this.bool = new BooleanType((Boolean) input);
		}else if(WAFCommonUtil.isBoolean(input)) {
			this.bool = new BooleanType(Boolean.parseBoolean(input.toString()));
		} else {
			LOGGER.log(Level.SEVERE, "The input:{0} is not boolean", input);
			throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
		}
	}

	/**
	 * Get Parsed object of boolean value
	 * @return Object Parsed boolean object
	 */
	@Override
	public Object getParsedObject() throws ParseException {
		// Parsing runs only once, and later calls reuse the stored value.
		if(this.bool == null) {
			parse();
		}
		return this.bool;
	}

	/**
	 * Compare boolean value based on rule and reference
	 * @return true if validated successfully, else return false
	 */
	@Override
	public boolean compare() throws ValidationException, ParseException, RuleException {
		// Without an operator, a configured reference is checked for equality with the boolean value.
		if(this.rule.getOperator() == null && this.rule.getReference() != null) { 
			// This reads the stored value directly, so parse must already have run.
			return this.rule.getReference().equals(this.bool.getValue());
		}
		return super.compare();
	}
}
