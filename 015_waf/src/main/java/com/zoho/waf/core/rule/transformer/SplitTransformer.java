package com.zoho.waf.core.rule.transformer;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Splits a string input into a list at the configured delimiter.
 * <pre>
 * "TRANSFORMER_TYPE":"SPLIT",
 * "DELIMITER":","	// optional; comma by default
 * </pre>
 */
public class SplitTransformer extends Transformer {

	private static final String DELIMITER = "DELIMITER";
	private static final String DEFAULT_DELIMITER = ",";

	private final String delimiter;

	public SplitTransformer(DataFormat data) {
		String delimiterStr = data.getString(DELIMITER);
		this.delimiter = delimiterStr != null ? delimiterStr : DEFAULT_DELIMITER;
	}

	@Override
	public TRANSFORMER_TYPE getTransformerType() {
		return TRANSFORMER_TYPE.SPLIT;
	}

	@Override
	public Object transform(Object input) {
		if (input == null) {
			return null;
		}
		return Arrays.asList(input.toString().split(Pattern.quote(delimiter), -1));
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (!DEFAULT_DELIMITER.equals(delimiter)) {
			data.put(DELIMITER, delimiter);
		}
		return data;
	}
}
