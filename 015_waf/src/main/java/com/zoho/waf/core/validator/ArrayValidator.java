package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;
import com.zoho.waf.core.type.IndexValuePair;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Validates an array (object or primitive array, or a list): each element is validated with the item rule, as an
 * index value pair.
 */
public class ArrayValidator extends CollectionInputValidator {

	private List<IndexValuePair> elements;

	public ArrayValidator(CollectionInputRule rule, Object input) {
		super(rule, input);
	}

	/**
	 * @return the elements of the input in order, or null if it is not an array.
	 */
	protected List<?> toList(Object input) throws ParseException {
		if (input != null && input.getClass().isArray()) {
			int length = Array.getLength(input);
			List<Object> list = new ArrayList<>(length);
			for (int i = 0; i < length; i++) {
				list.add(Array.get(input, i));
			}
			return list;
		}
		if (input instanceof List) {
			return (List<?>) input;
		}
		return null;
	}

	@Override
	public Collection<?> getCollectionObject() throws ParseException {
		if (elements == null) {
			List<?> list = toList(input);
			if (list == null) {
				return null;
			}
			elements = new ArrayList<>(list.size());
			for (int i = 0; i < list.size(); i++) {
				elements.add(new IndexValuePair(i, list.get(i)));
			}
		}
		return elements;
	}
}
