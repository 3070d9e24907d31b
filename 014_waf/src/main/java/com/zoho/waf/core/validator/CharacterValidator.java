package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;

/**
 * Validator class for Character Type
 *
 */

public class CharacterValidator extends ValueValidator {

	private Character character;
	
	/**
	 * 
	 * @param rule Value rule
	 * @param input input
	 */
	public CharacterValidator(ValueRule rule, Object input) {
		super(rule,input);
	}

	/**
	 * Parse the character value
	 */
	@Override
	protected void parse() throws ParseException {
		// Only a one-character String is accepted. Anything else leaves the value null and throws
		// nothing.
		if(input instanceof String && input.toString().length()==1) {
			this.character = input.toString().charAt(0);
		}
	}

	/**
	 * Get character object
	 */
	@Override
	public Object getParsedObject() throws ParseException{ 
		// This does not call parse and only returns what an earlier parse stored.
		return this.character;
	}
	
}
