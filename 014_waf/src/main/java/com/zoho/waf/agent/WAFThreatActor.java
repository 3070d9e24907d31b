/*
 * Base class for threat actor records: the constructor copies the shared fields (threat ID and
 * type, status, expiry time, action) out of a DataFormat, and getData writes those five back under
 * the same keys. WAFUserThreatActor calls super(data) and then adds its own user fields to the
 * record this getData returns.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

public abstract class WAFThreatActor implements DataFormattable
{
	//Metadata
	public static final String THREAT_TYPE = "THREAT_TYPE"; 				
	public static final String STATUS = "STATUS"; 							
	public static final String ACTION = "ACTION"; 							
	public static final String SOURCE = "SOURCE"; 							
	public static final String EXPIRY_TIME = "EXPIRY_TIME"; 				
	public static final String REASON = "REASON"; 							
	public static final String THREAT_ID = "THREAT_ID"; 					

	//Variables
	private long threatId; 										
	private String threatType; 									
	/**
	 * WAFUserThreatActorMap indexes an actor for lookups only when this is true; inactive actors
	 * are stored but never matched.
	 */
	private boolean status; 									
	private long expiryTime; 									
	private String action; 										
	
	public WAFThreatActor(DataFormat data)
	{
		this.threatType = data.getString(THREAT_TYPE);
		this.status = WAFCommonUtil.toBoolean(data.get(STATUS));
		this.expiryTime = WAFCommonUtil.toLong(data.get(EXPIRY_TIME));
		this.threatId = WAFCommonUtil.toLong(data.get(THREAT_ID));
		this.action = data.getString(ACTION);
	}

	//Getters
	public long getThreatId()
	{
		return this.threatId;
	}

	public String getThreatType()
	{
		return this.threatType;
	}

	public boolean getStatus()
	{
		return this.status;
	}

	public long getExpiryTime()
	{
		return this.expiryTime;
	}

	public String getAction()
	{
		return this.action;
	}
	
	//Operations
	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		// All five fields are written unconditionally, unlike the user fields in
		// WAFUserThreatActor, which are left out when -1.
		DataFormat data = formatter.newInstance();

		data.put(THREAT_ID, getThreatId());
		data.put(THREAT_TYPE, getThreatType());
		data.put(STATUS, getStatus());
		data.put(EXPIRY_TIME, getExpiryTime());
		data.put(ACTION, getAction());

		return data;
	}
}
