package com.zoho.waf.core.event.resource;

import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.event.CallEvent;
import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * Event of an access to a resource (database, file, remote API) made while serving an API, with the attack found
 * in it and whether the access succeeded.
 */
public abstract class ResourceAccessEvent extends CallEvent {

	public enum RESOURCE_ACCESS_STATUS {
		SUCCESS, ERROR
	}

	private final String resourceType;
	private final RESOURCE_ACCESS_STATUS resourceAccessStatus;
	private String resourceAccessError;

	protected ResourceAccessEvent(String name, Attack attack, String resourceType, RESOURCE_ACCESS_STATUS resourceAccessStatus) {
		super(EVENT_TYPE.API_RESOURCE_ACCESS, name, attack, (CALL_STATUS) null);
		this.resourceType = resourceType;
		this.resourceAccessStatus = resourceAccessStatus;
	}

	protected ResourceAccessEvent(String name, Attack attack, String resourceType, String resourceAccessError) {
		this(name, attack, resourceType, RESOURCE_ACCESS_STATUS.ERROR);
		this.resourceAccessError = resourceAccessError;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put(EventField.RESOURCE_TYPE.getName(), resourceType);
		if (resourceAccessStatus != null) {
			data.put(EventField.RESOURCE_ACCESS_STATUS.getName(), resourceAccessStatus.name());
		}
		if (resourceAccessError != null) {
			data.put(EventField.RESOURCE_ACCESS_ERROR.getName(), resourceAccessError);
		}
		return data;
	}
}
