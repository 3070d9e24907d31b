package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates an input given only as a type definition (a form part, an HTTP request or response) by the rules of its
 * components and properties.
 */
public abstract class StructuredDefinitionValidator<T> extends DefinitionValidator<T> {

	protected StructuredDefinitionValidator(ValueRule rule, Object input, Class<T> definition) {
		super(rule, input, definition);
	}

	@Override
	protected T parseInput() throws ParseException {
		Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Input is not a " + definition.getSimpleName() + ": {0}", input != null ? input.getClass().getName() : null);
		throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
	}

	/**
	 * The input has no value of its own to compare: it matches once its components and properties match.
	 */
	@Override
	protected boolean compare() {
		return true;
	}
}
