/*
 * Validates text in Java properties format as key-value pairs. Only String input is parsed: it is
 * loaded into a Properties object on the first call that needs it, and the result is cached for
 * key, value and size lookups.
 */
package com.zoho.waf.core.template;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.Set;

public class PropertiesTemplateValidator extends KeyValueTemplateValidator {

	


	public PropertiesTemplateValidator(ValueRule rule,Object input) {
		super(rule,input);
	}
	
	
	private Properties properties;

	@Override
	protected void parse() throws ParseException {
		try {
			// Non-String input leaves properties null, so getKeys and getObject would have nothing
			// to read.
			if(input instanceof String) {
				properties = new Properties();
				properties.load(new StringReader((String) input));
			}
		} catch (IOException e) {
			// The IOException comes from Properties.load reading the StringReader and is attached
			// as the cause.
			throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED).setCause(e);
		}
	}

	@Override
	public Object getParsedObject() throws ParseException {
		if(properties == null) {
			parse();
		}
		return properties;
	}

	
	@Override
	protected Set<String> getKeys() {
		// Every entry loaded from a String has String keys and values, so this set matches the
		// count from size().
		return properties.stringPropertyNames();
	}


	@Override
	protected Object getObject(Object key) {
		return properties.getProperty((String) key);
	}

	@Override
	protected int computeCollectionSize() throws ParseException {
		if(properties == null) {
			parse();
		}
		return properties.size();
	}

}
