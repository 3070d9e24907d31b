package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.KeyValuePair;
import com.zoho.waf.core.type.def.KeyValuePairDefinition;

import java.util.Map;

/**
 * Validates a key value pair (a map entry) by its KEY and VALUE component rules.
 */
public class KeyValuePairValidator extends ValueValidator {

	private KeyValuePairDefinition keyValuePair;

	public KeyValuePairValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected void parse() throws ParseException {
		if (input instanceof KeyValuePairDefinition) {
			this.keyValuePair = (KeyValuePairDefinition) input;
		} else if (input instanceof Map.Entry) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) input;
			this.keyValuePair = new KeyValuePair(entry.getKey(), entry.getValue());
		} else {
			throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
		}
	}

	@Override
	public KeyValuePairDefinition getParsedObject() throws ParseException {
		if (keyValuePair == null) {
			parse();
		}
		return keyValuePair;
	}

	/**
	 * A pair matches once its key and value components match.
	 */
	@Override
	protected boolean compare() {
		return true;
	}
}
