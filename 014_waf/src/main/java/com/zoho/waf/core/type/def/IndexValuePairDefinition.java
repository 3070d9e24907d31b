package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.Map;

/**
 * An element of an array with its index.
 */
public interface IndexValuePairDefinition extends TypeDefinition {

	enum INDEX_VALUE_PAIR_COMPONENT implements Component {
		INDEX, VALUE;

		@Override
		public boolean isAllowedForLearn() {
			return this == VALUE;
		}
	}

	Integer getIndex();

	@Override
	Object getValue();

	@Override
	default Map<Integer, Component> getComponents() {
		return TypeDefinition.toComponentMap(INDEX_VALUE_PAIR_COMPONENT.values());
	}

	@Override
	default ParsedObject getParsedComponentValue(Component component) {
		if (component == INDEX_VALUE_PAIR_COMPONENT.INDEX) {
			return new ParsedObject(getIndex());
		} else if (component == INDEX_VALUE_PAIR_COMPONENT.VALUE) {
			return new ParsedObject(getValue());
		}
		return new ParsedObject(null);
	}
}
