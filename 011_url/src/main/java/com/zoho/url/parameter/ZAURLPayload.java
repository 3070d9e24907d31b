/*
 * Pairs a payload string with the content type looked up from its numeric payload type.
 */
package com.zoho.url.parameter;

import com.zoho.url.constants.ZAURLConstants;

import java.util.logging.Logger;

public class ZAURLPayload
{
	public String payloadValue;

	public String contentType;
	
	public static final Logger LOGGER = Logger.getLogger(ZAURLPayload.class.getName());
	
	public  ZAURLPayload(Integer payloadType, String payloadValue) 
	{
		this.payloadValue = payloadValue;
		// Unboxes payloadType to index the array, so a null type or one outside the array's bounds
		// throws.
		contentType = ZAURLConstants.CONTENT_TYPE_MAP[payloadType];
	}
}
