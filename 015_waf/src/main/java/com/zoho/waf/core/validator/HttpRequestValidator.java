package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.HttpRequestDefinition;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates an HTTP request by the rules of its components and properties.
 */
public class HttpRequestValidator extends ValueValidator {

	private static final Logger LOGGER = Logger.getLogger(HttpRequestValidator.class.getName());

	private HttpRequestDefinition parsedInput;

	public HttpRequestValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected void parse() throws ParseException {
		if (input instanceof HttpRequestDefinition) {
			this.parsedInput = (HttpRequestDefinition) input;
		} else {
			LOGGER.log(Level.SEVERE, "Input is not a HttpRequestDefinition: {0}", input != null ? input.getClass().getName() : null);
			throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
		}
	}

	@Override
	public Object getParsedObject() throws ParseException {
		if (parsedInput == null) {
			parse();
		}
		return parsedInput;
	}

	/**
	 * The input has no value of its own to compare: it matches once its components and properties match.
	 */
	@Override
	protected boolean compare() {
		return true;
	}
}
