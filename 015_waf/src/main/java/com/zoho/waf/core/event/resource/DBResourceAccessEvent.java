package com.zoho.waf.core.event.resource;

import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * Event of a database query made while serving an API.
 */
public class DBResourceAccessEvent extends ResourceAccessEvent {

	private static final String RESOURCE_TYPE = "DB";

	private final String query;
	private String errorCode;

	public DBResourceAccessEvent(String name, Attack attack, String query, RESOURCE_ACCESS_STATUS status) {
		super(name, attack, RESOURCE_TYPE, status);
		this.query = query;
	}

	public DBResourceAccessEvent(String name, Attack attack, String query, String errorCode, String errorMessage) {
		super(name, attack, RESOURCE_TYPE, errorMessage);
		this.query = query;
		this.errorCode = errorCode;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (query != null) {
			data.put(EventField.DB_QUERY.getName(), query);
		}
		if (errorCode != null) {
			data.put(EventField.DB_ERROR_CODE.getName(), errorCode);
		}
		return data;
	}
}
