package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.FormDataDefinition;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates a part of a multipart form by the rules of its components and properties.
 */
public class FormDataValidator extends ValueValidator {

	private static final Logger LOGGER = Logger.getLogger(FormDataValidator.class.getName());

	private FormDataDefinition parsedInput;

	public FormDataValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected void parse() throws ParseException {
		if (input instanceof FormDataDefinition) {
			this.parsedInput = (FormDataDefinition) input;
		} else {
			LOGGER.log(Level.SEVERE, "Input is not a FormDataDefinition: {0}", input != null ? input.getClass().getName() : null);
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
