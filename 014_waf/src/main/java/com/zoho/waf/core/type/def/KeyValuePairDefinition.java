package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.Map;

/**
 * A key and its value (a map entry, a header, a parameter...).
 */
public interface KeyValuePairDefinition extends TypeDefinition {

	enum KEY_VALUE_PAIR_COMPONENT implements Component {
		KEY, VALUE;
	}

	Object getKey();

	@Override
	Object getValue();

	@Override
	default Map<Integer, Component> getComponents() {
		return TypeDefinition.toComponentMap(KEY_VALUE_PAIR_COMPONENT.values());
	}

	@Override
	default ParsedObject getParsedComponentValue(Component component) {
		if (component == KEY_VALUE_PAIR_COMPONENT.KEY) {
			return new ParsedObject(getKey());
		} else if (component == KEY_VALUE_PAIR_COMPONENT.VALUE) {
			return new ParsedObject(getValue());
		}
		return new ParsedObject(null);
	}
}
