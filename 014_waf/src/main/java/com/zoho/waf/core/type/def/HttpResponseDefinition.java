package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.validator.ParsedObject;

/**
 * The HTTP response of a request, as seen by the response rules and protections (headers, status, content type).
 */
public interface HttpResponseDefinition extends TypeDefinition {

	int getStatus();

	String getContentType();

	void addHeader(String name, String value);

	void setHeader(String name, String value);

	boolean isCommitted();

	@Override
	default Object getValue() {
		return this;
	}

	@Override
	default void setParsedComponentValue(Component component, ParsedObject componentValue) {
	}
}
