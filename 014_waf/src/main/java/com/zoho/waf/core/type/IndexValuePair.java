package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.IndexValuePairDefinition;

/**
 * An array element with its index.
 */
public class IndexValuePair extends ValuePair<Integer> implements IndexValuePairDefinition {

	public IndexValuePair(Integer index, Object value) {
		super(index, value);
	}

	@Override
	public Integer getIndex() {
		return getName();
	}
}
