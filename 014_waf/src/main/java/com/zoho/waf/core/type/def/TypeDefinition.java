package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every structured value the rule engine validates.
 * A type names its components (parts validated by their own rules) and its properties (derived facts),
 * and keeps the parsed and validated value of each component.
 */
public interface TypeDefinition {

	/**
	 * All value types known to the rule engine.
	 * The numeric types SHORT..DOUBLE are in widening order (rules widen a learned type by ordinal).
	 */
	enum TYPE {
		BLOB, COLLECTION, MAP, CSV, PROPERTIES, ARRAY, JSONOBJECT, JSONARRAY, IP, STRING, CHAR, HTTP_REQUEST, HTTP_RESPONSE,
		KEY_VALUE_PAIR, INDEX_VALUE_PAIR, BOOLEAN, SHORT, INT, LONG, FLOAT, DOUBLE, BIGINT, DOMAIN, FORM_DATA, FILE,
		DISK_FILE, UPLOADED_FILE, GEO_IP, GPS_COORDINATE, USERAGENT, URL, RULESET, KEY_VALUE_PAIR_SET,
		INDEX_VALUE_PAIR_SET, RULE_COMPONENT_SET;

		private final String name;

		TYPE() {
			this.name = name().toLowerCase();
		}

		public String getName() {
			return name;
		}
	}

	Object getValue();

	/**
	 * @return the properties of this type by name; empty if it has none.
	 */
	default Map<String, Property> getProperties() {
		return Collections.emptyMap();
	}

	/**
	 * @return the value of the given property for this value, or null if the type has no such property.
	 */
	default Object getProperty(Property property) {
		return null;
	}

	/**
	 * @return the components of this type in their order; empty if it has none.
	 */
	default Map<Integer, Component> getComponents() {
		return Collections.emptyMap();
	}

	default ParsedObject getParsedComponentValue(Component component) {
		return new ParsedObject(null);
	}

	void setParsedComponentValue(Component component, ParsedObject componentValue);

	default void setValidatedComponentValue(Component component, Object value) {
	}

	default Object getValidatedComponentValue(Component component) {
		return null;
	}

	/**
	 * Orders the given components as the map getComponents() returns.
	 */
	static Map<Integer, Component> toComponentMap(Component... components) {
		Map<Integer, Component> map = new LinkedHashMap<>();
		for (int i = 0; i < components.length; i++) {
			map.put(i, components[i]);
		}
		return map;
	}

	/**
	 * Names the given properties as the map getProperties() returns.
	 */
	static Map<String, Property> toPropertyMap(Property... properties) {
		Map<String, Property> map = new LinkedHashMap<>();
		for (Property property : properties) {
			map.put(property.getName(), property);
		}
		return map;
	}
}
