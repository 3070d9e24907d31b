package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates a JSON object, given as an object or as JSON text: each member is validated with the item rule, as a
 * key value pair.
 */
public class JSONObjectValidator extends CollectionInputValidator {

	private Collection<?> members;

	public JSONObjectValidator(CollectionInputRule rule, Object input) {
		super(rule, input);
	}

	@Override
	public Collection<?> getCollectionObject() throws ParseException {
		if (members == null) {
			JSONObject jsonObject;
			try {
				if (input instanceof JSONObject) {
					jsonObject = (JSONObject) input;
				} else if (input instanceof String) {
					jsonObject = new JSONObject((String) input);
				} else {
					return super.getCollectionObject();
				}
			} catch (JSONException e) {
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
			}
			Map<String, Object> memberMap = new LinkedHashMap<>();
			for (String key : jsonObject.keySet()) {
				memberMap.put(key, jsonObject.get(key));
			}
			members = memberMap.entrySet();
		}
		return members;
	}
}
