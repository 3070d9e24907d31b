/*
 * Validates a JSON array element by element through integer indexes. Parsing is lazy: the input is
 * either used directly as a JSONArray or deserialized from a String through JSONFactory. The
 * result is cached in jsonArray and reused by the size and element lookups.
 */
package com.zoho.waf.core.template;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.util.json.JSONFactory;

import java.io.IOException;

import org.json.JSONArray;

public class JSONArrayTemplateValidator extends IndexValueTemplateValidator {


	public JSONArrayTemplateValidator(ValueRule rule,Object input) {
		super(rule,input);
	}
	
	
	JSONArray jsonArray;
	
	
	@Override
	protected void parse() throws ParseException {
		// Input that is neither a JSONArray nor a String leaves jsonArray null.
		if(input instanceof JSONArray) {
			jsonArray = (JSONArray) input;
		}else if(input instanceof String) {
			try {
				jsonArray = JSONFactory.library().desJSONArray((String)input);
			} catch (IOException e) {
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
			}
		}
	}

	@Override
	public Object getParsedObject() throws ParseException {
		if(jsonArray == null) {
			parse();
		}
		return jsonArray;
	}

	@Override
	protected int computeCollectionSize() throws ParseException {
		if(jsonArray == null) {
			parse();
		}
		return jsonArray.length();
	}


	@Override
	protected Object getObject(Object index) {
		// Assumes parse has already run; the index is cast to int, so it must be an Integer.
		return jsonArray.get((int)index);
	}
}
