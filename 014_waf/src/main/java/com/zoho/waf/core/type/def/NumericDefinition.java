package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.ReferenceFormat;
import com.zoho.waf.core.validator.ParsedObject;

/**
 * A numeric value (short, int, long, float, double).
 */
public interface NumericDefinition extends TypeDefinition {

	/**
	 * Formats of a numeric rule's reference: a range "min-max".
	 */
	enum NUMERIC_REFERENCE_FORMAT implements ReferenceFormat {
		RANGE("range");

		private final String format;

		NUMERIC_REFERENCE_FORMAT(String format) {
			this.format = format;
		}

		public String getFormat() {
			return format;
		}
	}

	@Override
	default void setParsedComponentValue(Component component, ParsedObject componentValue) {
	}
}
