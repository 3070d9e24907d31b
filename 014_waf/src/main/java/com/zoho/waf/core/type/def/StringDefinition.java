package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.ReferenceFormat;
import com.zoho.waf.core.validator.ParsedObject;

/**
 * A value compared as a string by value rules. Structured values (IP, domain...) are strings with components.
 */
public interface StringDefinition extends TypeDefinition {

	/**
	 * Formats of a string rule's reference: a comma separated (or named) list, a regex, or a template name.
	 */
	enum STRING_REFERENCE_FORMAT implements ReferenceFormat {
		LIST("list"), REGEX("regex"), TEMPLATE("template");

		private final String format;

		STRING_REFERENCE_FORMAT(String format) {
			this.format = format;
		}

		public String getFormat() {
			return format;
		}
	}

	/**
	 * @return the value of a component not defined by the type (custom component), or null.
	 */
	default Object getCustomComponent(String name) {
		return null;
	}

	@Override
	default void setParsedComponentValue(Component component, ParsedObject componentValue) {
	}
}
