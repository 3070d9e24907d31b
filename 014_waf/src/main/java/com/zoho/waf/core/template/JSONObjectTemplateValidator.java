/*
 * Validates a JSON object by its keys, parsing lazily from either a JSONObject or a String
 * deserialized through JSONFactory. The parsed object is cached in jsonObject and shared by the
 * key, value and size lookups.
 */
package com.zoho.waf.core.template;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.util.json.JSONFactory;

import java.io.IOException;
import java.util.Set;

import org.json.JSONObject;

public class JSONObjectTemplateValidator extends KeyValueTemplateValidator{

	
	public JSONObjectTemplateValidator(ValueRule rule,Object input) {
		super(rule,input);
	}
	
	
	JSONObject jsonObject;



	

	@Override
	protected Set<String> getKeys() {
		// No lazy parse happens here, so getParsedObject or computeCollectionSize must run first
		// or jsonObject is still null.
		return jsonObject.keySet();
	}

	@Override
	public Object getParsedObject() throws ParseException {
		if(jsonObject == null) {
			parse();
		}
		return jsonObject;
	}
	
	
	@Override
	protected void parse() throws ParseException {
		// Any input other than a JSONObject or a String leaves jsonObject null.
		if(input instanceof JSONObject) {
			jsonObject = (JSONObject) input;
		}else if(input instanceof String) {
			try {
				jsonObject = JSONFactory.library().desJSONObject((String)input);
			} catch (IOException e) {
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
			}
		}
	}


	@Override
	protected Object getObject(Object key) {
		// The key must be a String; the cast fails for any other type.
		return jsonObject.get((String) key);
	}


	@Override
	protected int computeCollectionSize() throws ParseException {
		if(jsonObject == null) {
			parse();
		}
		return jsonObject.length();
	}
	

}
