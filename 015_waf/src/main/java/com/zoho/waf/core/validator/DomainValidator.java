package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.DomainDefinition;

/**
 * Validates a domain name: parsed with the domain parser of the rule engine, then matched on its value, its levels
 * (TLD, SLD, LLD) and its properties.
 */
public class DomainValidator extends ValueValidator {

	private DomainDefinition domain;

	public DomainValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected void parse() throws ParseException {
		if (input instanceof DomainDefinition) {
			this.domain = (DomainDefinition) input;
		} else if (input != null) {
			try {
				Parser domainParser = rule.getRuleEngineManager().getParserInstance(valueRule.getAssociatedType(), input.toString());
				this.domain = (DomainDefinition) domainParser.parse();
			} catch (ParseException e) {
				throw e;
			} catch (Exception e) {
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
			}
		}
	}

	@Override
	public Object getParsedObject() throws ParseException {
		if (domain == null) {
			parse();
		}
		return domain;
	}
}
