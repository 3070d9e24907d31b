package com.zoho.waf.core.rule.transformer;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * Transforms an input before validation (e.g. splits a string into a collection).
 */
public abstract class Transformer {

	protected static final String TRANSFORMER_TYPE_KEY = "TRANSFORMER_TYPE";

	public enum TRANSFORMER_TYPE {
		SPLIT
	}

	public abstract TRANSFORMER_TYPE getTransformerType();

	public abstract Object transform(Object input);

	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(TRANSFORMER_TYPE_KEY, getTransformerType().name());
		return data;
	}
}
