package com.zoho.waf.core.event.resource;

import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * Event of an outgoing HTTP call made while serving an API.
 */
public class APIResourceAccessEvent extends ResourceAccessEvent {

	private static final String RESOURCE_TYPE = "API";

	private final String url;

	public APIResourceAccessEvent(String name, Attack attack, HttpRequestDefinition apiResource, RESOURCE_ACCESS_STATUS status) {
		super(name, attack, RESOURCE_TYPE, status);
		this.url = apiResource != null ? apiResource.getURL() : null;
	}

	public APIResourceAccessEvent(String name, Attack attack, HttpRequestDefinition apiResource, String errorMessage) {
		super(name, attack, RESOURCE_TYPE, errorMessage);
		this.url = apiResource != null ? apiResource.getURL() : null;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (url != null) {
			data.put(EventField.API_URL.getName(), url);
		}
		return data;
	}
}
