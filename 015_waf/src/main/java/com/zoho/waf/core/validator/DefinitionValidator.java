package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;

/**
 * Validates an input given as a type definition or as text, parsed with the parser the rule engine has for the
 * rule's type (domain, user agent), then matched as a value rule does.
 */
public abstract class DefinitionValidator<T> extends ValueValidator {

	protected final Class<T> definition;

	private T parsedInput;

	protected DefinitionValidator(ValueRule rule, Object input, Class<T> definition) {
		super(rule, input);
		this.definition = definition;
	}

	@Override
	protected void parse() throws ParseException {
		if (definition.isInstance(input)) {
			this.parsedInput = definition.cast(input);
		} else {
			this.parsedInput = parseInput();
		}
	}

	/**
	 * Parses an input that is not given as the definition.
	 */
	protected T parseInput() throws ParseException {
		if (input == null) {
			return null;
		}
		try {
			Parser parser = rule.getRuleEngineManager().getParserInstance(valueRule.getAssociatedType(), input.toString());
			return definition.cast(parser.parse());
		} catch (ParseException e) {
			throw e;
		} catch (Exception e) {
			throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
		}
	}

	@Override
	public Object getParsedObject() throws ParseException {
		if (parsedInput == null) {
			parse();
		}
		return parsedInput;
	}
}
