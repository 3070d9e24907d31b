package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/**
 * Validates properties, given as a map or as properties text: each entry is validated with the item rule.
 */
public class PropertiesValidator extends CollectionInputValidator {

	private Collection<?> entries;

	public PropertiesValidator(CollectionInputRule rule, Object input) {
		super(rule, input);
	}

	@Override
	public Collection<?> getCollectionObject() throws ParseException {
		if (entries == null) {
			if (input instanceof Map) {
				entries = ((Map<?, ?>) input).entrySet();
			} else if (input instanceof String) {
				Properties properties = new Properties();
				try {
					properties.load(new StringReader((String) input));
				} catch (IOException e) {
					throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
				}
				entries = properties.entrySet();
			} else {
				entries = super.getCollectionObject();
			}
		}
		return entries;
	}
}
