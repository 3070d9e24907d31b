package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.IndexValuePairRule;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.IndexValuePair;
import com.zoho.waf.core.type.def.IndexValuePairDefinition;

import java.util.Map;

/**
 * Validates an element of an array with its index: the index must be in the rule's index range, and the value
 * must match the rule's VALUE component rule.
 */
public class IndexValuePairValidator extends ValueValidator {

	private IndexValuePairDefinition indexValuePair;

	public IndexValuePairValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected void parse() throws ParseException {
		if (input instanceof IndexValuePairDefinition) {
			this.indexValuePair = (IndexValuePairDefinition) input;
		} else if (input instanceof Map.Entry && ((Map.Entry<?, ?>) input).getKey() instanceof Integer) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) input;
			this.indexValuePair = new IndexValuePair((Integer) entry.getKey(), entry.getValue());
		} else {
			throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
		}
	}

	@Override
	public IndexValuePairDefinition getParsedObject() throws ParseException {
		if (indexValuePair == null) {
			parse();
		}
		return indexValuePair;
	}

	@Override
	protected boolean compare() throws ParseException {
		if (rule instanceof IndexValuePairRule && ((IndexValuePairRule) rule).getIndex() != null) {
			return ((IndexValuePairRule) rule).getIndex().contains(getParsedObject().getIndex());
		}
		return true;
	}
}
