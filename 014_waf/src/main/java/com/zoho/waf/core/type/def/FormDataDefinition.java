package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.validator.ParsedObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

/**
 * A part of a multipart/form-data body: field name, part headers, file name and content.
 */
public interface FormDataDefinition extends TypeDefinition {

	enum FORM_DATA_COMPONENT implements Component {
		FIELD_NAME, HEADER, FILE_NAME, CONTENT(false);

		private final boolean allowedForLearn;

		FORM_DATA_COMPONENT() {
			this(true);
		}

		FORM_DATA_COMPONENT(boolean allowedForLearn) {
			this.allowedForLearn = allowedForLearn;
		}

		@Override
		public boolean isAllowedForLearn() {
			return allowedForLearn;
		}
	}

	String getFieldName();

	String getFileName();

	String getHeader(String name);

	Collection<String> getHeaders(String name);

	Collection<String> getHeaderNames();

	@Override
	Object getValue();

	String getContentType();

	Object getContent();

	InputStream getInputStream() throws IOException;

	@Override
	void setParsedComponentValue(Component component, ParsedObject componentValue);

	@Override
	ParsedObject getParsedComponentValue(Component component);

	@Override
	void setValidatedComponentValue(Component component, Object value);

	@Override
	Object getValidatedComponentValue(Component component);

	@Override
	default Map<Integer, Component> getComponents() {
		return TypeDefinition.toComponentMap(FORM_DATA_COMPONENT.values());
	}
}
