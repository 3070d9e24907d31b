package com.zoho.waf.core.event.resource;

import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * Event of a file access made while serving an API.
 */
public class FileResourceAccessEvent extends ResourceAccessEvent {

	private static final String RESOURCE_TYPE = "FILE";

	private final String path;

	public FileResourceAccessEvent(String name, Attack attack, String path, RESOURCE_ACCESS_STATUS status) {
		super(name, attack, RESOURCE_TYPE, status);
		this.path = path;
	}

	public FileResourceAccessEvent(String name, Attack attack, String path, String errorMessage) {
		super(name, attack, RESOURCE_TYPE, errorMessage);
		this.path = path;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (path != null) {
			data.put(EventField.FILE_PATH.getName(), path);
		}
		return data;
	}
}
