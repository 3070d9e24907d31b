package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.StringDefinition;

/**
 * Validates a user agent string, parsed with the user agent parser of the rule engine.
 */
public class UserAgentValidator extends ValueValidator {

	private StringDefinition userAgent;

	public UserAgentValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected void parse() throws ParseException {
		if (input instanceof StringDefinition) {
			this.userAgent = (StringDefinition) input;
		} else if (input != null) {
			try {
				Parser parser = rule.getRuleEngineManager().getParserInstance(valueRule.getAssociatedType(), input.toString());
				this.userAgent = (StringDefinition) parser.parse();
			} catch (ParseException e) {
				throw e;
			} catch (Exception e) {
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
			}
		}
	}

	@Override
	public Object getParsedObject() throws ParseException {
		if (userAgent == null) {
			parse();
		}
		return userAgent;
	}
}
