package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.KeyValuePairDefinition;

/**
 * A key and its value (a map entry, a header, a parameter...).
 */
public class KeyValuePair extends ValuePair<Object> implements KeyValuePairDefinition {

	public KeyValuePair(Object key, Object value) {
		super(key, value);
	}

	@Override
	public Object getKey() {
		return getName();
	}
}
