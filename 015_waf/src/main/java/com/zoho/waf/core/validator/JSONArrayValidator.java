package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Validates a JSON array, given as an array or as JSON text: each element is validated with the item rule, as an
 * index value pair.
 */
public class JSONArrayValidator extends ArrayValidator {

	public JSONArrayValidator(CollectionInputRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected List<?> toList(Object input) throws ParseException {
		try {
			if (input instanceof JSONArray) {
				return ((JSONArray) input).toList();
			} else if (input instanceof String) {
				return new JSONArray((String) input).toList();
			}
		} catch (JSONException e) {
			throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
		}
		return super.toList(input);
	}
}
