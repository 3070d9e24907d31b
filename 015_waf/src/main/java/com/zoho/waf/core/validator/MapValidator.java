package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;

import java.util.Collection;
import java.util.Map;

/**
 * Validates a map (e.g. request parameters or headers): each entry is validated with the item rule, as a key value pair.
 */
public class MapValidator extends CollectionInputValidator {

	private Collection<?> entries;

	public MapValidator(CollectionInputRule rule, Object input) {
		super(rule, input);
	}

	@Override
	public Collection<?> getCollectionObject() throws ParseException {
		if (entries == null) {
			entries = input instanceof Map ? ((Map<?, ?>) input).entrySet() : super.getCollectionObject();
		}
		return entries;
	}
}
